/*
 * Reaches each software fix as a user would: device sets the shortage, app installs packages,
 * openFix runs the group and follows Continue to the fix screen. tick toggles an app's checkbox,
 * and uninstallAll plays the system's uninstall dialogs one by one, removing each package and
 * returning RESULT_OK. Before the last result it runs a hook that sets the storage figures the fix
 * measures when finishing. assertFixResult then reads the status icon and message the fix left on
 * the fixes results. The static helpers are shared with other tests and keep their state in the
 * Robolectric package manager and activity shadows.
 */
package de.meldalio.android.smartphonehilfe.tests.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import de.meldalio.android.smartphonehilfe.AppLauncher;
import de.meldalio.android.smartphonehilfe.DeviceActivityManager;
import de.meldalio.android.smartphonehilfe.Flow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.Fix;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestResult.Evaluation;
import de.meldalio.android.smartphonehilfe.fixes.software.AppsCrashesFixActivity;
import de.meldalio.android.smartphonehilfe.fixes.software.InternalMemoryFixActivity;
import de.meldalio.android.smartphonehilfe.fixes.software.RAMLoadFixActivity;
import de.meldalio.android.smartphonehilfe.fixes.software.SDMemoryFixActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The software fixes, reached as a person does: the group runs on a device short of one resource,
 * Continue on the results starts the proposed fix, which lists the apps, removes the chosen ones and
 * reports back to the fixes results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceActivityManager.class)
public class SoftwareFixesTest {

	/** Installs a user app (or a system one) whose package file is at sSourceDir. */
	static void app(String sPackage, String sLabel, String sSourceDir, boolean bSystem) {
		// The source directory decides where the app counts as installed: a path under external
		// storage makes it a card app, a /data/app path an internal one.
		PackageInfo info = new PackageInfo();
		info.packageName = sPackage;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = sPackage;
		info.applicationInfo.nonLocalizedLabel = sLabel;
		info.applicationInfo.sourceDir = sSourceDir;
		// FLAG_SYSTEM marks system apps, which the fix lists leave out.
		info.applicationInfo.flags = bSystem ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		// Robolectric has an app's icon only when given one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(sPackage, new ColorDrawable(Color.BLUE));
	}

	/** Runs the group, taps Continue on the results and returns the fix screen the app opens. */
	static <T extends Activity> T openFix(Class<T> fixClass, boolean bWhiteList) throws Exception {
		DiagnosticsActivity screen = SoftwareGroupTest.runGroup(new StringBuilder());
		// Set after the group has run but before Continue, so the fix screen started from it sees
		// the chosen white-list setting.
		App.get().useWhiteList = bWhiteList;
		Flow.tap(screen.getWindow().getDecorView(), screen.getString(R.string.CONTINUE));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Continue only records an intent; the test checks its target and builds the fix activity
		// from it with create, start and resume.
		assertEquals(fixClass.getName(), intent.getComponent().getClassName());
		T fixScreen = Robolectric.buildActivity(fixClass, intent).setup().get();
		// Robolectric also lists the start of the fix screen among the starts for a result.
		while (shadowOf(fixScreen).getNextStartedActivityForResult() != null) continue;
		return fixScreen;
	}

	static void tick(Activity fixScreen, String sAppName) {
		Flow.idle(100); // lets the list lay out its rows anew
		// Climbs from the label up through its parents until it reaches the row that holds the
		// checkbox; the name must sit inside such a row.
		View row = Flow.find(fixScreen.getWindow().getDecorView(), sAppName);
		while (row.findViewById(R.id.check_app_select) == null) row = (View) row.getParent();
		row.findViewById(R.id.check_app_select).performClick();
	}

	/** Answers each uninstall dialog the fix opens as the user confirming it; returns the packages asked for. */
	static String uninstallAll(Activity fixScreen, Runnable afterLast) {
		StringBuilder asked = new StringBuilder();
		ShadowActivity.IntentForResult request;
		// Each recorded start must be a delete request; the package is the scheme-specific part of
		// its data, so "package:com.example.game" gives "com.example.game".
		while ((request = shadowOf(fixScreen).getNextStartedActivityForResult()) != null) {
			assertEquals(request.intent.toString(), Intent.ACTION_DELETE, request.intent.getAction());
			String sPackage = request.intent.getData().getSchemeSpecificPart();
			asked.append(sPackage).append(' ');
			// The package is removed before the result arrives, so the fix sees it gone when
			// handling RESULT_OK.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(sPackage);
			// Runs before the last result is delivered, letting the caller set the figures the fix
			// measures once all uninstalls are done.
			if (shadowOf(fixScreen).peekNextStartedActivityForResult() == null) afterLast.run();
			shadowOf(fixScreen).receiveResult(request.intent, Activity.RESULT_OK, null);
			Flow.idle(0);
		}
		// Packages in the order asked, separated by single spaces.
		return asked.toString().trim();
	}

	/** The fix's row on the fixes results shows its status icon; the fix's message holds the details it reported. */
	static void assertFixResult(String sTest, int nIconResId, String sMessage) {
		// The fix proposed by the named test carries the description that labels its row and the
		// message it reported.
		Fix fix = (Fix) Flow.test(sTest).getProposedSolution();
		View row = Flow.find(DiagnosticsActivity.get().findViewById(R.id.list_fixes_results), fix.getDesription());
		while (row.findViewById(R.id.img_test_status) == null) row = (View) row.getParent();
		ImageView icon = row.findViewById(R.id.img_test_status);
		assertEquals(nIconResId, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(sMessage, fix.getFixMessage());
	}

	@org.junit.Test
	public void internalMemoryFixUninstallsTheChosenApps() throws Exception {
		SoftwareGroupTest.device(30, 0.5, 65536, 1000, 16384, 4096);
		app("com.example.game", "Game", "/data/app/com.example.game/base.apk", false);
		app("com.example.notes", "Notes", "/data/app/com.example.notes/base.apk", false);
		app("com.android.vending", "Store", "/data/app/com.android.vending/base.apk", false);
		app("com.example.settings", "Settings", "/system/app/Settings.apk", true);
		// An app whose package file lies on the card, which the internal memory fix leaves out.
		app("com.example.oncard", "Card app", Environment.getExternalStorageDirectory() + "/app/oncard.apk", false);

		InternalMemoryFixActivity fixScreen = openFix(InternalMemoryFixActivity.class, false);
		String sTexts = AppLauncher.screenTexts(fixScreen);
		assertTrue(sTexts, sTexts.contains("1.5% of memory free\n"));
		// The white list is off in app_config, so the store is listed too; system apps and apps on the card are not.
		for (String sApp : new String[] {"Game", "Notes", "Store"}) assertTrue(sTexts, sTexts.contains(sApp + "\n"));
		assertTrue(sTexts, !sTexts.contains("Settings") && !sTexts.contains("Card app"));

		// Apps start selected here, so ticking Notes deselects it and leaves Game and Store to
		// uninstall.
		tick(fixScreen, "Notes");
		Flow.tap(fixScreen.getWindow().getDecorView(), fixScreen.getString(R.string.OPTIMIZE));
		assertTrue(Flow.popupTexts(), Flow.popupTexts().contains(fixScreen.getString(R.string.FIX_MEMORY_LOAD_UNINSTALL_APPS_CONFIRM)));
		Flow.tapPopup(R.string.YES);
		// After the last uninstall the data directory reports 8192 of 65536 blocks free, which is
		// 12.5%, the figure the result message must show.
		String sAsked = uninstallAll(fixScreen, () -> ShadowStatFs.registerStats(Environment.getDataDirectory(), 65536 * 256, 8192 * 256, 8192 * 256));

		// The order of the requests is not fixed, so only their count and members are checked.
		assertEquals(2, sAsked.split(" ").length);
		assertTrue(sAsked, sAsked.contains("com.example.game") && sAsked.contains("com.android.vending"));
		assertTrue(fixScreen.isFinishing());
		Flow.idle(1000);
		assertFixResult("TestInternalMemory", R.drawable.status_ok, "Space in the internal storage was freed. 12.5% free after optimisation");
	}

	@org.junit.Test
	public void memoryFixListDropsAnAppRemovedWhileTheListIsFull() throws Exception {
		SoftwareGroupTest.device(30, 0.5, 65536, 1000, 16384, 4096);
		// One app more than the list shows (50).
		for (int i = 0; i <= 50; i++) app(String.format("com.example.app%02d", i), String.format("App %02d", i), "/data/app/app" + i + "/base.apk", false);
		InternalMemoryFixActivity fixScreen = openFix(InternalMemoryFixActivity.class, false);
		Flow.idle(100);
		ListView list = fixScreen.findViewById(R.id.list_installed_apps);
		// The first row's text, for instance "App 07"; substring(4) gives "07" and thus the
		// package com.example.app07.
		String sFirst = AppLauncher.texts(list).split("\n")[0];

		// The user removes the first app listed in the settings and comes back.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.app" + sFirst.substring(4));
		// Pausing and resuming makes the fix list the apps anew, and the removed app must be gone
		// from it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(fixScreen);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(fixScreen);
		Flow.idle(100);
		assertFalse(AppLauncher.texts(list), AppLauncher.texts(list).contains(sFirst + "\n"));
	}

	@org.junit.Test
	public void sdMemoryFixListsTheCardAppsBySize() throws Exception {
		// Here the internal storage is ample and the card short, so the group proposes the SD
		// memory fix.
		SoftwareGroupTest.device(30, 0.5, 32768, 8192, 32768, 1000);
		File card = Environment.getExternalStorageDirectory();
		String[][] apps = {{"com.example.radio", "Radio", "1"}, {"com.example.maps", "Maps", "3"}, {"com.google.android.gms", "Services", "5"},
				{"com.example.photos", "Photos", "2"}};
		for (String[] a : apps) {
			File apk = new File(card, a[0] + ".apk");
			try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
				// A shift by 20 gives the size in MiB: 3 << 20 is 3145728 bytes, listed as "3.0
				// MB".
				file.setLength(Integer.parseInt(a[2]) << 20);
			}
			app(a[0], a[1], apk.getPath(), false);
		}
		app("com.example.notes", "Notes", "/data/app/com.example.notes/base.apk", false);

		// White list on, so the services package is excluded from the list.
		SDMemoryFixActivity fixScreen = openFix(SDMemoryFixActivity.class, true);

		String sTexts = AppLauncher.screenTexts(fixScreen);
		// Largest first; the white-listed services and the app in internal storage are not listed.
		assertTrue(sTexts, sTexts.contains("Maps\n3.0 MB\nPhotos\n2.0 MB\nRadio\n1.0 MB\n"));
		assertTrue(sTexts, !sTexts.contains("Services") && !sTexts.contains("Notes"));
		assertTrue(sTexts, sTexts.contains(fixScreen.getString(R.string.FIX_SD_MEMORY_INFO)));

		((CheckBox) fixScreen.findViewById(R.id.check_memory_select_all)).performClick();
		tick(fixScreen, "Radio");
		Flow.tap(fixScreen.getWindow().getDecorView(), fixScreen.getString(R.string.OPTIMIZE));
		Flow.tapPopup(R.string.YES);
		// After the uninstall the card reports 1256 of 32768 blocks free, about 3.83%, shown as
		// "3.8%".
		String sAsked = uninstallAll(fixScreen, () -> ShadowStatFs.registerStats(card, 32768 * 256, 1256 * 256, 1256 * 256));

		assertEquals("com.example.radio", sAsked);
		Flow.idle(1000);
		assertFixResult("TestSDMemory", R.drawable.status_ok, "Space on the memory card was freed. 3.8% free after optimisation");
	}

	@org.junit.Test
	public void ramLoadFixClosesTheChosenApps() throws Exception {
		// The killed list is static and kept across tests, so it is cleared first.
		DeviceActivityManager.killed.clear();
		SoftwareGroupTest.device(30, 0.15, 32768, 8192, 16384, 4096);
		ActivityManager activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		String[][] apps = {{"com.example.chat", "Chat"}, {"com.example.music", "Music"}, {"com.android.vending", "Store"}, {"com.example.game", "Game"},
				{"com.example.settings", "Settings"}};
		for (String[] a : apps) {
			app(a[0], a[1], (a[1].equals("Settings") ? "/system/app/" : "/data/app/") + a[0] + "/base.apk", a[1].equals("Settings"));
			// Process ids grow by ten in list order: Chat 10, Music 20, Store 30, Game 40,
			// Settings 50.
			processes.add(new ActivityManager.RunningAppProcessInfo(a[0], 10 * (processes.size() + 1), new String[] {a[0]}));
		}
		shadowOf(activityManager).setProcesses(processes);
		// A service running in Music's process keeps that app off the list.
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.example.music", "com.example.music.PlayerService");
		service.process = "com.example.music";
		shadowOf(activityManager).setServices(Collections.singletonList(service));

		RAMLoadFixActivity fixScreen = openFix(RAMLoadFixActivity.class, true);
		String sTexts = AppLauncher.screenTexts(fixScreen);
		// Not listed: the app with a running service, the white-listed store and the system app.
		assertTrue(sTexts, sTexts.contains("Game\n40.0 MB\nChat\n10.0 MB\n"));
		assertTrue(sTexts, !sTexts.contains("Music") && !sTexts.contains("Store") && !sTexts.contains("Settings"));

		// Ticking Chat deselects it, so only Game is closed.
		tick(fixScreen, "Chat");
		Flow.tap(fixScreen.getWindow().getDecorView(), fixScreen.getString(R.string.FIX_RAM_LOAD_KILL_APPS));
		Flow.tapPopup(R.string.YES);
		assertEquals(List.of("com.example.game"), DeviceActivityManager.killed);
		// Set again before the idle so the fix measures the changed device when it reports, giving
		// the 30% RAM free in the message.
		SoftwareGroupTest.device(30, 0.3, 32768, 8192, 16384, 4096);
		Flow.idle(1000);

		assertTrue(fixScreen.isFinishing());
		assertFixResult("TestRAMLoad", R.drawable.status_ok, "Apps running in the background were closed. 30% RAM free after optimisation");
	}

	@org.junit.Test
	public void appsCrashesFixUninstallsTheChosenApps() throws Exception {
		SoftwareGroupTest.device(30, 0.5, 32768, 8192, 16384, 4096);
		for (String[] a : new String[][] {{"com.example.chat", "Chat"}, {"com.example.game", "Game"}, {"com.android.vending", "Store"}}) {
			app(a[0], a[1], "/data/app/" + a[0] + "/base.apk", false);
		}
		SoftwareGroupTest.crashLog("com.example.game", 1, "com.example.chat", 3, "com.android.vending", 1);
		// The white list is off in app_config: the store's crash counts too.
		AppsCrashesFixActivity fixScreen = SoftwareGroupTest.onApi15(() -> openFix(AppsCrashesFixActivity.class, false));
		Test test = Flow.test("TestAppsCrashes");
		assertEquals(Evaluation.PROBLEM, test.getResultEvaluation());
		assertEquals("3 apps crashed", test.getReadableResult());
		// Chat, with the highest count passed to crashLog, comes first.
		assertEquals("These apps crashed most often:\n1. Chat\n2. Store\n3. Game\n", test.getResultMessage());

		String sTexts = AppLauncher.screenTexts(fixScreen);
		assertTrue(sTexts, sTexts.contains(fixScreen.getString(R.string.FIX_APPS_CRASHES_INFO) + "\nChat\nStore\nGame\n"));
		// Ticking Store deselects it, so the uninstall is asked for Game, then Chat.
		tick(fixScreen, "Store");
		Flow.tap(fixScreen.getWindow().getDecorView(), "Uninstall");
		assertEquals("com.example.game com.example.chat", uninstallAll(fixScreen, () -> {}));

		// The list now shows the store alone; the user leaves it.
		assertEquals("Store\n", AppLauncher.texts(fixScreen.findViewById(R.id.list_apps_crashes)));
		// Skip closes the fix, which leaves it with the skipped icon and message even though two
		// apps were removed.
		Flow.tap(fixScreen.getWindow().getDecorView(), "Skip");
		assertTrue(fixScreen.isFinishing());
		Flow.idle(1000);
		assertFixResult("TestAppsCrashes", R.drawable.skipped, fixScreen.getString(R.string.FIX_SKIPPED));
	}
}
