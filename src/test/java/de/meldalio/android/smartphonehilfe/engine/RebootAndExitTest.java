/*
 * Robolectric tests that a diagnostics run cut off by a device restart resumes when the boot is
 * announced, that a restart too long after the saved state starts nothing, and that leaving the
 * app closes every screen and kills the process. reboot mimics the restart by purging the
 * controller and model singletons, draining started activities and sending BOOT_COMPLETED.
 * runWithoutSim drives the network group up to the restart request, so tests call it before
 * reboot. The tests share the Application, its preferences, the shadowed telephony state and
 * ShadowProcess's kill record, so the exit test clears that record between its two cases.
 */
package de.meldalio.android.smartphonehilfe.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import de.meldalio.android.smartphonehilfe.AppLauncher;
import de.meldalio.android.smartphonehilfe.Flow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.SideMenuTest;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Resuming a run after the device restarted during a test, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class RebootAndExitTest {

	/** The device restarts: the app's process and its objects are gone, then the boot is announced. */
	static Activity reboot(Activity current) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Purging both singletons stands for the lost process, so anything the resumed run knows
		// must come from what was persisted before the restart.
		DiagnosticsController.purge();
		DiagnosticsModel.purge();
		while (shadowOf(app).getNextStartedActivity() != null);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Flow.idle(0);
		return AppLauncher.follow(current);
	}

	/** Runs the network group with no SIM found; the user says one is inserted and is asked to restart. */
	static DiagnosticsActivity runWithoutSim() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_NETWORK_TITLE);
		// With the SIM absent the SIM test asks whether one is inserted; answering YES is what
		// leads to the restart request asserted below.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Flow.runTests(screen, 1000);
		Flow.tapPopup(R.string.YES);
		assertTrue(Flow.popupTexts().contains(screen.getString(R.string.SIM_REINSERT_MESSAGE)));
		return screen;
	}

	@org.junit.Test
	public void aRunStoppedByARestartContinuesWhereItStopped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The SIM is still missing after the restart: the test reports it broken.
		DiagnosticsActivity screen = runWithoutSim();
		// The reboot comes right after the restart request, so the saved state is recent, unlike
		// the sixteen-minute-old state in the next test.
		Activity resumed = reboot(screen);
		assertTrue(resumed instanceof DiagnosticsActivity);
		assertEquals(screen.getString(R.string.DIAGNOSTICS_RESUMING), ShadowToast.getTextOfLatestToast());
		assertTrue(Flow.popupTexts().contains(screen.getString(R.string.SIM_STILL_ABSENT_MESSAGE)));
		Flow.tapPopup(R.string.OK);
		assertEquals(screen.getString(R.string.SIM_BROKEN), Flow.test("TestSimFunctional").getResultMessage());

		// The SIM works after the restart: the test passes and the run goes on with the next test.
		screen = runWithoutSim();
		// The SIM is made ready before the reboot, so the resumed SIM test finds it and passes.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
		resumed = reboot(screen);
		// The long idle gives the resumed run time to finish the SIM test and go on to TestIMSI.
		Flow.idle(5000);
		assertEquals(4, Flow.test("TestSimFunctional").getResultEvaluation());
		assertEquals(4, Flow.test("TestIMSI").getResultEvaluation());
		String texts = AppLauncher.screenTexts(resumed);
		// The IMSI row directly after the SIM result in the screen text shows that the run went on
		// with the next test.
		assertTrue(texts, texts.contains(screen.getString(R.string.SIM_FUNCTIONAL) + "\n" + screen.getString(R.string.TEST_IMSI_TITLE) + "\n" + AppLauncher.IMSI));
	}

	@org.junit.Test
	public void aRestartLaterThanFifteenMinutesStartsNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The saved timestamp is moved back by 16 * 60 * 1000 = 960000 ms, making the state
		// sixteen minutes old, one minute past the limit the test name gives.
		App.get().prepareToDeviceReboot();
		SharedPreferences prefs = app.getSharedPreferences(App.PREFS, 0);
		prefs.edit().putLong(App.PrefKey.TIMESTAMP_STATE_SAVE, prefs.getLong(App.PrefKey.TIMESTAMP_STATE_SAVE, 0) - 16 * 60 * 1000).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Flow.idle(0);
		assertNull(shadowOf(app).getNextStartedActivity());
		// With default true this only passes if the flag is actually stored as false, so a missing
		// key fails the test.
		assertFalse(prefs.getBoolean(App.PrefKey.REBOOT_DURING_TEST, true));
	}

	@org.junit.Test
	public void leavingTheAppClosesEveryScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A device lets the closing app stop a method trace that never started; the stand-in here
		// wants one started.
		Debug.startMethodTracing();
		// Airplane mode at the start, with no settings screen for it: the user cancels and the app ends.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		Activity start = AppLauncher.launch();
		Flow.tapPopup(R.string.CANCEL);
		assertTrue(start.isFinishing());
		Activity close = AppLauncher.follow(start);
		assertTrue(close instanceof CloseAppActivity);
		// ShadowProcess only records the kill; clearing the record and restarting tracing lets the
		// second case check its own kill.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
		Debug.startMethodTracing();

		// A screen above the diagnostics gets the exit result: it passes it down, and the
		// diagnostics screen ends the run and the app.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		DiagnosticsActivity screen = (DiagnosticsActivity) AppLauncher.launch();
		SideMenuTest.menu(screen, R.string.ABOUT);
		// The intent is only peeked, not consumed, so it can later carry the about screen's result
		// back to the diagnostics screen.
		Intent aboutIntent = shadowOf(screen).peekNextStartedActivityForResult().intent;
		Activity about = AppLauncher.follow(screen);
		// Marking the about screen as not the task root makes it behave as a screen above another,
		// which passes the exit result down.
		shadowOf(about).setIsTaskRoot(false);
		SideMenuTest.menu(about, R.string.CONTACT);
		Intent mailIntent = shadowOf(about).peekNextStartedActivityForResult().intent;
		// Consumes the pending mail start, so the later next() returning null proves that the
		// result starts nothing new.
		SideMenuTest.next();
		// The mail request's result arrives with code 911, and the about screen must finish in
		// response.
		shadowOf(about).receiveResult(mailIntent, 911, null);
		assertTrue(about.isFinishing());
		assertNull(SideMenuTest.next());
		// Hands the about screen's own result code to the diagnostics screen, as the platform
		// would when the about screen finishes.
		shadowOf(screen).receiveResult(aboutIntent, shadowOf(about).getResultCode(), null);
		assertTrue(screen.isFinishing());
		// A null controller shows that the run was ended, not just the screen closed.
		assertNull(DiagnosticsController.get());
		assertTrue(AppLauncher.follow(screen) instanceof CloseAppActivity);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
