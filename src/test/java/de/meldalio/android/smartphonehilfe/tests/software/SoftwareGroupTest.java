/*
 * Robolectric tests that fake a device, run the software test group through the app's screens, and
 * check each test's evaluation, shown text and proposed fix. device() writes the build time, RAM
 * figures and storage stats into Build, the ActivityManager shadow and ShadowStatFs; each test
 * does this before runGroup() opens the group. runTests() then answers popups until the controller
 * reaches the results state. The crash test runs only under onApi15(), and it reads a log that
 * crashLog() writes to the path named by LOGCAT_OUTPUT. The tests share static Build fields and
 * the controller and model singletons.
 */
package de.meldalio.android.smartphonehilfe.tests.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.os.Build;
import android.os.Environment;

import de.meldalio.android.smartphonehilfe.AppLauncher;
import de.meldalio.android.smartphonehilfe.Flow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.control.StateShowingTestsResults;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestResult.Evaluation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The software group run from the group selection on three devices: each test's evaluation and the
 * text its row shows come from the build date, the RAM, the internal storage and the memory card.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareGroupTest {

	/**
	 * 256 blocks of 4096 bytes make 1 MiB, so device() multiplies its MB counts by this to get
	 * block counts; 32768 MB becomes 8388608 blocks.
	 */
	static final int MB = 256; // blocks of ShadowStatFs.BLOCK_SIZE (4096 bytes)

	/** The device: its build's age, the free share of its RAM, its internal storage and card in MB (card null: none). */
	static void device(int nBuildAgeDays, double fRamFree, int nInternalMb, int nInternalFreeMb, Integer nCardMb, int nCardFreeMb) throws Exception {
		// The 86400000L literal keeps the product in long, because 200 days in ms overflows int.
		// The extra hour puts the build age past the whole-day mark: 200 days gives 17,283,600,000
		// ms before now.
		ReflectionHelpers.setStaticField(Build.class, "TIME", System.currentTimeMillis() - nBuildAgeDays * 86400000L - 3600000L);
		// The total RAM is the kernel's first /proc/meminfo line, as the app reads it; the free part comes from the ActivityManager.
		String sLine;
		// Robolectric runs on the JVM, so this reads the host's own /proc/meminfo. The test
		// machine must have that file, or the FileReader throws.
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			sLine = reader.readLine();
		}
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// A line such as "MemTotal:   16384 kB" splits into the label, the number and the unit.
		// The number is in kB, and the shift by 10 turns it into bytes: 16384 kB gives 16777216.
		memory.totalMem = Long.parseLong(sLine.split("[ ]+")[1]) << 10;
		// The free share is a plain fraction of the total: 0.15 shows as "15% free", and 0.05 as
		// "5% free".
		memory.availMem = (long) (memory.totalMem * fRamFree);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		// Free and available blocks are given the same count. With 65536 MB total and 1000 MB
		// free, the app reports 1000/65536 = 1.53%, shown as "1.5% free".
		ShadowStatFs.registerStats(Environment.getDataDirectory(), nInternalMb * MB, nInternalFreeMb * MB, nInternalFreeMb * MB);
		// A null card unmounts external storage and registers no stats for it. The software test
		// then reports that no card was found.
		ShadowEnvironment.setExternalStorageState(nCardMb == null ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED);
		if (nCardMb != null) ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), nCardMb * MB, nCardFreeMb * MB, nCardFreeMb * MB);
	}

	/** Opens the software group, starts the tests and answers each popup (its texts go to popups) until the results show. */
	static DiagnosticsActivity runGroup(StringBuilder popups) throws Exception {
		return runTests(Flow.openGroup(R.string.TEST_GROUP_SOFTWARE_TITLE), popups);
	}

	/**
	 * Answers at most 200 rounds of popups or 50 ms sleeps. It returns the screen even if the
	 * results state never comes, so a hang shows up as failed assertions rather than as a stuck
	 * test.
	 */
	static DiagnosticsActivity runTests(DiagnosticsActivity screen, StringBuilder popups) throws Exception {
		Flow.runTests(screen, 10000);
		// The crash test reads the log on a background thread: its result comes after a wait.
		for (int i = 0; i < 200 && !DiagnosticsController.get().isInState(StateShowingTestsResults.class); i++) {
			// A popup that has been tapped is no longer showing, so the same dialog is not
			// answered twice.
			Dialog popup = ShadowDialog.getLatestDialog();
			if (popup != null && popup.isShowing()) {
				String sTexts = Flow.popupTexts();
				popups.append(sTexts);
				// Notes carry a Continue button and other popups an OK button; the popup's own
				// text decides which one is tapped.
				Flow.tapPopup(sTexts.contains(screen.getString(R.string.CONTINUE)) ? R.string.CONTINUE : R.string.OK);
			} else {
				Thread.sleep(50);
			}
			// Runs the posted work after each tap or sleep, so the next test can start and show
			// its popup.
			Flow.idle(10000);
		}
		return screen;
	}

	/**
	 * The screen check needs the title, the shown text and a line break after each, so the row
	 * must show them as two separate lines in that order.
	 */
	static void assertResult(String sScreen, String sTest, int nEvaluation, String sShown) {
		Test test = Flow.test(sTest);
		assertEquals(sTest + ": " + test.getReadableResult(), nEvaluation, test.getResultEvaluation());
		assertEquals(sTest, sShown, test.getReadableResult());
		assertTrue(sScreen, sScreen.contains(test.getTitle() + "\n" + sShown + "\n"));
	}

	/**
	 * Gives null when the test proposes no solution; otherwise it gives that solution's
	 * description.
	 */
	static String fix(String sTest) {
		return Flow.test(sTest).getProposedSolution() == null ? null : Flow.test(sTest).getProposedSolution().getDesription();
	}

	@org.junit.Test
	public void healthyDevice() throws Exception {
		// Internal storage has 8192 of 32768 MB free and the card 4096 of 16384 MB, which both
		// give 25.0%.
		device(30, 0.5, 32768, 8192, 16384, 4096);
		StringBuilder popups = new StringBuilder();
		DiagnosticsActivity screen = runGroup(popups);
		String sScreen = AppLauncher.screenTexts(screen);

		// A healthy device raises no popup at all.
		assertEquals("", popups.toString());
		assertResult(sScreen, "TestOSVersion", Evaluation.OK, "Installed Android version: " + Build.VERSION.RELEASE);
		assertResult(sScreen, "TestRAMLoad", Evaluation.OK, "50% free");
		assertResult(sScreen, "TestInternalMemory", Evaluation.OK, "25.0% free");
		assertResult(sScreen, "TestSDMemory", Evaluation.OK, "25.0% free");
		assertResult(sScreen, "TestRootedDevice", Evaluation.OK, "Everything is OK.");
		assertTrue(DiagnosticsModel.get().findTestsWithSolutions().isEmpty());
		// From API 16 on the model drops the crash test: it is neither listed nor run.
		assertNull(Flow.test("TestAppsCrashes"));
		assertFalse(sScreen, sScreen.contains(screen.getString(R.string.TEST_APPS_CRASHES_TITLE)));
	}

	@org.junit.Test
	public void strainedDevice() throws Exception {
		// Internal: 1000 MB free meets the 500 MB minimum, but 1.5% misses the 10%.
		device(200, 0.15, 65536, 1000, null, 0);
		StringBuilder popups = new StringBuilder();
		DiagnosticsActivity screen = runGroup(popups);
		String sScreen = AppLauncher.screenTexts(screen);

		String sOld = "Your system software was last updated 200 days ago. Please check for updates.";
		// The popups come in test order: the OS warning is closed with OK, then the missing-card
		// note with Continue.
		assertEquals("Android version\n" + sOld + "\nOK\n" + "Note\nNo memory card found.\nContinue\n", popups.toString());
		assertResult(sScreen, "TestOSVersion", Evaluation.WARNING, sOld);
		assertResult(sScreen, "TestRAMLoad", Evaluation.WARNING, "15% free");
		assertResult(sScreen, "TestInternalMemory", Evaluation.PROBLEM, "1.5% free");
		// Without a card the test cannot give a result, so it reports RESULT_IMPOSSIBLE rather
		// than a problem.
		assertResult(sScreen, "TestSDMemory", Evaluation.RESULT_IMPOSSIBLE, "No memory card found.");
		assertEquals(screen.getString(R.string.FIX_RAM_LOAD_DESC), fix("TestRAMLoad"));
		assertEquals(screen.getString(R.string.FIX_INTERNAL_MEMORY_DESC), fix("TestInternalMemory"));
		// An outdated system is only warned about and carries no fix, unlike the RAM and
		// internal-memory results.
		assertNull(fix("TestOSVersion"));
	}

	@org.junit.Test
	public void deviceShortOfMemory() throws Exception {
		// Internal: 40% free, but 400 MB misses the 500 MB minimum; card: 1000 MB free, but 3% of it.
		device(179, 0.05, 1000, 400, 32768, 1000);
		DiagnosticsActivity screen = runGroup(new StringBuilder());
		String sScreen = AppLauncher.screenTexts(screen);

		// A build 179 days old still passes, while one 200 days old gets a warning, so the age
		// limit lies between the two.
		assertEquals(Evaluation.OK, Flow.test("TestOSVersion").getResultEvaluation());
		assertResult(sScreen, "TestRAMLoad", Evaluation.PROBLEM, "5% free");
		assertResult(sScreen, "TestInternalMemory", Evaluation.PROBLEM, "40.0% free");
		// The card has 1000 of 32768 MB free, which is 3.05%, shown as "3.1% free".
		assertResult(sScreen, "TestSDMemory", Evaluation.PROBLEM, "3.1% free");
		assertEquals(screen.getString(R.string.FIX_SD_MEMORY_DESC), fix("TestSDMemory"));
	}

	/**
	 * The device's log as `logcat -d` prints it on API 15 (src/test/bin/logcat prints the file): each app's
	 * process started once more than it crashed, with pids from 1201 on.
	 */
	static void crashLog(Object... packagesAndCrashes) throws Exception {
		// The first line is a launcher entry that belongs to no tested app.
		StringBuilder log = new StringBuilder("I/ActivityManager(  160): Displayed com.android.launcher/com.android.launcher2.Launcher: +850ms\n");
		int nPid = 1201;
		for (int i = 0; i < packagesAndCrashes.length; i += 2) {
			String sPackage = (String) packagesAndCrashes[i];
			// For c crashes this writes c+1 starts, and each start takes the next pid.
			// ("com.example.notes", 2) crashes pids 1201 and 1202, starts 1203, and the next
			// package begins at 1204.
			for (int n = 0; n <= (Integer) packagesAndCrashes[i + 1]; n++, nPid++) {
				log.append("I/ActivityManager(  160): Start proc " + sPackage + " for activity " + sPackage + "/.Main: pid=" + nPid + " uid=10051 gids={3003}\n");
				// The last start of each app is not followed by a crash, so a count of 0 writes a
				// single start line.
				if (n == (Integer) packagesAndCrashes[i + 1]) continue;
				log.append("E/AndroidRuntime( " + nPid + "): FATAL EXCEPTION: main\nE/AndroidRuntime( " + nPid + "): java.lang.NullPointerException\n");
				log.append("I/ActivityManager(  160): Process " + sPackage + " (pid " + nPid + ") has died.\n");
			}
		}
		// LOGCAT_OUTPUT must be set; without it Path.of gets null and throws NullPointerException.
		Files.writeString(Path.of(System.getenv("LOGCAT_OUTPUT")), log);
	}

	/** Runs the app on API 15, where the model keeps the crash test (it drops it from API 16 on). */
	static <T> T onApi15(Callable<T> run) throws Exception {
		// The old value is restored in finally, so a failing run cannot leave SDK_INT at 15 for
		// later tests.
		int nSdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
		try {
			return run.call();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", nSdk);
		}
	}

	@org.junit.Test
	public void crashTestOnAnAndroidBeforeApi16() throws Exception {
		device(30, 0.5, 32768, 8192, 16384, 4096);
		// Crashed: the white-listed store, a system app, an app no longer installed and this app itself; the notes only started.
		SoftwareFixesTest.app("com.android.vending", "Store", "/data/app/com.android.vending/base.apk", false);
		SoftwareFixesTest.app("com.example.settings", "Settings", "/system/app/Settings.apk", true);
		SoftwareFixesTest.app("com.example.notes", "Notes", "/data/app/com.example.notes/base.apk", false);
		// Every crash here is expected to be ignored, and the notes app only started, so the
		// result must be OK.
		crashLog("com.android.vending", 3, "com.example.settings", 1, "com.example.gone", 2, RuntimeEnvironment.getApplication().getPackageName(), 1,
				"com.example.notes", 0);
		// Opening the group happens inside onApi15 as well, so the model is built while SDK_INT is
		// 15 and keeps the crash test.
		String sScreen = AppLauncher.screenTexts(onApi15(() -> {
			DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_SOFTWARE_TITLE);
			// This is set after the group opens and before the tests run, so the store's crashes
			// are weighed against the white list.
			App.get().useWhiteList = true;
			return runTests(screen, new StringBuilder());
		}));
		assertResult(sScreen, "TestAppsCrashes", Evaluation.OK, "No app crashes found.");
		assertNull(fix("TestAppsCrashes"));
	}

	@org.junit.Test
	public void crashTestReadsTheDefaultThreadtimeLog() throws Exception {
		device(30, 0.5, 32768, 8192, 16384, 4096);
		SoftwareFixesTest.app("com.example.notes", "Notes", "/data/app/com.example.notes/base.apk", false);
		crashLog("com.example.notes", 2);
		// `logcat -d` prints the threadtime format by default: date, time, pid, tid, level, tag.
		Path log = Path.of(System.getenv("LOGCAT_OUTPUT"));
		// (?m) lets ^ match at each line. A prefix such as "E/AndroidRuntime( 1201): " becomes a
		// threadtime prefix with a fixed time, the pid written as both pid and tid, then the level
		// and the tag.
		Files.writeString(log, Files.readString(log).replaceAll("(?m)^(\\w)/(\\w+)\\( *(\\d+)\\): ", "12-14 22:41:03.123  $3  $3 $1 $2: "));
		String sScreen = AppLauncher.screenTexts(onApi15(() -> runGroup(new StringBuilder())));
		// Notes crashed twice, in pids 1201 and 1202, which makes one crashing app and a warning.
		assertResult(sScreen, "TestAppsCrashes", Evaluation.WARNING, "1 apps crashed");
		// The list names the app by its label from app(), not by its package.
		assertEquals("These apps crashed most often:\n1. Notes\n", Flow.test("TestAppsCrashes").getResultMessage());
	}
}
