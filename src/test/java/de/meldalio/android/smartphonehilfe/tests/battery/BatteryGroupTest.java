/*
 * Runs the battery diagnostics group end to end under Robolectric, with DeviceActivityManager
 * configured as a shadow whose killed list records the packages that get closed. A @Before method
 * gives every test a healthy device, and each test changes only the inputs it needs before running
 * the group. The tests then check each test's evaluation and shown text, the fix screens, the
 * fixes summary and the final report question. The screen field holds the diagnostics screen
 * opened last and is read by assertResult, fixesResults and reportQuestion, so openGroup or
 * runGroup must run before those helpers. Waiting is done either by idling for a fixed time with
 * Flow.idle or by polling with waitFor.
 */
package de.meldalio.android.smartphonehilfe.tests.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import de.meldalio.android.smartphonehilfe.AppLauncher;
import de.meldalio.android.smartphonehilfe.Flow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.DeviceActivityManager;
import de.meldalio.android.smartphonehilfe.control.StateSelectingTests;
import de.meldalio.android.smartphonehilfe.control.StateShowingTestsResults;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.engine.Fix;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestResult.Evaluation;
import de.meldalio.android.smartphonehilfe.gui.TestResultDetailsActivity;
import de.meldalio.android.smartphonehilfe.utils.gfx.GFXUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The battery group as a user runs it from the group selection, each job computed from the device
 * state the test sets, with the fixes its results propose and the report question at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceActivityManager.class)
public class BatteryGroupTest {

	/**
	 * The Robolectric application; all device state below is set through its system services and
	 * their shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Assigned by runGroup or directly by a test, and read by the result, summary and report
	 * helpers.
	 */
	private DiagnosticsActivity screen;

	/** A device that needs nothing: a good battery, no connections on, automatic brightness. */
	@Before
	public void healthyDevice() {
		// killed is static and shared by all tests, so it is emptied before each one.
		DeviceActivityManager.killed.clear();
		// 75 of 100, charging, good health, and 300 tenths, which is 30.0 °C: values that every
		// battery test rates OK.
		battery(75, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 300);
		connections(false, false, false);
		// A light sensor is added so automatic brightness counts as supported; one test removes it
		// later to get the impossible result.
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		setting(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		setting(Settings.System.SCREEN_OFF_TIMEOUT, 30000);
	}

	@org.junit.Test
	public void healthyDeviceEndsWithTheReportQuestion() throws Exception {
		screen = Flow.openGroup(R.string.TEST_GROUP_BATTERY_TITLE);
		// Tapping a test's title before the run shows its description popup, whose text ends with
		// the OK button.
		Flow.tap(root(screen), "Battery temperature");
		assertEquals("Battery temperature\nChecks whether the battery is neither too cold nor too hot.\nOK\n", Flow.popupTexts());
		// Once laid out, the popup is fitted to the screen within its margins.
		Flow.idle(100);
		// After layout, the dialog root's top must equal 12 dp converted to pixels, the margin the
		// popup keeps.
		assertEquals(GFXUtils.convertDpToPixels(12), GUIUtils.getPopup().findViewById(R.id.dialog_root_layout).getTop());
		Flow.tapPopup(R.string.OK);
		Flow.runTests(screen, 60000);

		// Each shown text follows from healthyDevice's inputs: 300 / 10 gives 30.0 °C, 30000 ms
		// gives 30 seconds, and no running processes give 0 apps.
		assertResult("TestBattery", Evaluation.OK, "Battery condition: Good");
		assertResult("TestBatteryCapacity", Evaluation.OK, "Battery charge: 75% (charging)");
		assertResult("TestBatteryTemperature", Evaluation.OK, "Battery temperature: 30.0 °C");
		assertResult("TestBatteryEnergySavingMode", Evaluation.OK, "Everything is OK.");
		assertResult("TestBatteryActiveConnection", Evaluation.OK, "No unneeded connections are active.");
		assertResult("TestBatteryScreenBrightness", Evaluation.OK, "Automatic brightness is on.");
		assertResult("TestBatteryScreenTimeout", Evaluation.OK, "Screen timeout: 30 seconds");
		assertResult("TestBatteryRunningApps", Evaluation.OK, "0 apps running");

		Flow.tap(root(screen), "Battery charge");
		// Tapping the charge row opens its details screen.
		Activity details = AppLauncher.follow(screen);
		assertTrue(details instanceof TestResultDetailsActivity);
		assertEquals("Battery charge\nBattery charge: 75% (charging)\nCharge left\nCharge used\nShows how much charge is left in the battery.\nOK\n",
				AppLauncher.screenTexts(details));
		// The graphical area holds exactly one child view, beside the two legend texts.
		assertEquals(1, ((ViewGroup) details.findViewById(R.id.graphical_view)).getChildCount());
		Flow.tap(root(details), "OK");
		// OK on the details screen only finishes it, and the diagnostics screen below is
		// unchanged.
		assertTrue(details.isFinishing());

		// No fix was proposed, so Continue on the results goes straight to the report question.
		assertEquals("Test report\nGreat!\nNo problems found. Your smartphone is already optimally set up.\nDo not save\nSave report\n", reportQuestion());
		Flow.tap(root(screen), "Do not save");
		// Do not save returns the controller to test selection.
		assertTrue(DiagnosticsController.get().isInState(StateSelectingTests.class));
	}

	@org.junit.Test
	public void batteryReadingsOutsideTheirRangeAreReported() throws Exception {
		// 5% discharging, so no charging suffix, with overheat health and 500 tenths, which is
		// 50.0 °C.
		battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT, 500);
		runGroup();

		assertResult("TestBattery", Evaluation.PROBLEM, "Battery condition: Overheated");
		// The temperature only warns, while the low charge and the overheat health are problems.
		assertResult("TestBatteryCapacity", Evaluation.PROBLEM, "Battery charge: 5%");
		assertResult("TestBatteryTemperature", Evaluation.WARNING, "Battery temperature: 50.0 °C. The battery is too hot.");
		// These results propose no fix, so the report question follows at once.
		assertEquals("Test report\nSome settings could not be optimised, but nothing is broken.\nDo not save\nSave report\n", reportQuestion());
	}

	@org.junit.Test
	public void activeConnectionsFixSwitchesBluetoothAndWifiOffAndOffersLocationSettings() throws Exception {
		connections(true, true, true);
		// Network location is turned on after connections(), which always switches it off.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		runGroup();
		// The names follow the order Bluetooth, Wi-Fi, GPS, Network location, with a trailing
		// space after each location name.
		assertResult("TestBatteryActiveConnection", Evaluation.PROBLEM, "Active connections: Bluetooth, Wi-Fi, GPS , Network location ");

		Activity fix = startFixes();
		// The fix screen lists one row for each active connection.
		assertEquals("Bluetooth\nWi-Fi\nGPS\nNetwork location\n", AppLauncher.texts(fix.findViewById(R.id.list_fixes_results)));
		Flow.tap(root(fix), "Optimise");
		// Bluetooth and Wi-Fi are switched by the app, while GPS needs the location settings, so
		// the popup asks first and OK starts that settings action.
		assertEquals("GPS can only be turned off in the location settings. Open the settings now?\nCancel\nOK\n", Flow.popupTexts());
		Flow.tapPopup(R.string.OK);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		// Waits until both radios report off before checking the redrawn list.
		waitFor(() -> !BluetoothAdapter.getDefaultAdapter().isEnabled() && !app.getSystemService(WifiManager.class).isWifiEnabled());
		// The list is redrawn when the wait for the switches ends: 4 s for each location row.
		Flow.idle(9000);
		// The user comes back from the location settings with location still on.
		assertEquals("GPS\nNetwork location\n", AppLauncher.texts(fix.findViewById(R.id.list_fixes_results)));
		Flow.tap(root(fix), "Skip");

		// Partial success: some of the connections were turned off, but not all.
		assertEquals(Solution.PARTIAL_SUCCESS, solutionResult("TestBatteryActiveConnection"));
		assertEquals("Battery\n1 problem could not be solved.\nActive connections\nTurn off the connections you do not need.\nContinue\n", fixesResults());
		assertEquals("Test report\nYour smartphone was optimised.\nDo not save\nSave report\n", reportQuestion());
	}

	@org.junit.Test
	public void activeConnectionsFixLeftBeforeItsWaitEndsReportsOnce() throws Exception {
		// Only Bluetooth and Wi-Fi are on, both of which the app can switch, so Optimise turns
		// everything off and no location row appears.
		connections(true, true, false);
		runGroup();
		Activity fix = startFixes();
		Flow.tap(root(fix), "Optimise");
		// Both are off: Skip turns into Continue, and the user leaves before the list is redrawn.
		waitFor(() -> Flow.find(root(fix), "Continue") != null);
		Flow.tap(root(fix), "Continue");
		// The message is read right after leaving and compared after 2000 ms of idling, so the
		// late end of the wait must change neither the message nor the result.
		String sMessage = ((Fix) Flow.test("TestBatteryActiveConnection").getProposedSolution()).getFixMessage();
		Flow.idle(2000);

		assertEquals(Solution.SUCCESS, solutionResult("TestBatteryActiveConnection"));
		assertEquals(sMessage, ((Fix) Flow.test("TestBatteryActiveConnection").getProposedSolution()).getFixMessage());
		// The fix counts as made, and it appears only once in the summary.
		assertEquals("Battery\nThe following optimisations were made:\nActive connections\nTurn off the connections you do not need.\nContinue\n", fixesResults());
	}

	@org.junit.Test
	public void screenBrightnessFixTurnsOnAutomaticMode() throws Exception {
		setting(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		runGroup();
		// Manual mode gives a warning, not a problem.
		assertResult("TestBatteryScreenBrightness", Evaluation.WARNING, "Automatic brightness is off.");

		Activity fix = startFixes();
		assertTrue(AppLauncher.screenTexts(fix).contains("Automatic brightness is currently off."));
		Flow.tap(root(fix), "Optimise");
		// Optimise writes automatic mode straight into the system setting.
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(Solution.SUCCESS, solutionResult("TestBatteryScreenBrightness"));
		assertEquals("Battery\nThe following optimisations were made:\nScreen brightness\nTurn on automatic screen brightness.\nContinue\n", fixesResults());
		assertEquals("Test report\nGreat!\nAll optimisations were successful. Your smartphone is now optimally set up.\nDo not save\nSave report\n",
				reportQuestion());

		// The same user runs the group again on a device without a light sensor.
		Flow.tap(root(screen), "Do not save");
		// The light sensor is removed before the group is run again from the selection screen it
		// returned to.
		shadowOf(app.getSystemService(SensorManager.class)).removeSensor(app.getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_LIGHT));
		Flow.tap(root(screen), screen.getString(R.string.TEST_GROUP_BATTERY_TITLE));
		Flow.runTests(screen, 60000);
		// Without the sensor the result is impossible and no fix is proposed, so nothing is
		// offered to fix.
		assertResult("TestBatteryScreenBrightness", Evaluation.RESULT_IMPOSSIBLE, "Automatic brightness is not supported on this device.");
		assertNull(Flow.test("TestBatteryScreenBrightness").getProposedSolution());
	}

	@org.junit.Test
	public void screenTimeoutFixWritesTheChosenTimeout() throws Exception {
		// 600000 ms is 10 minutes and rated a problem; 120000 ms, 2 minutes, only warns in
		// skippedFixesAreReportedAsNotSolved.
		setting(Settings.System.SCREEN_OFF_TIMEOUT, 600000);
		runGroup();
		assertResult("TestBatteryScreenTimeout", Evaluation.PROBLEM, "Screen timeout: 10 minutes");

		Activity fix = startFixes();
		// The fix screen shows the current timeout and then the choices, starting with 15 seconds
		// and 30 seconds.
		assertTrue(AppLauncher.screenTexts(fix).contains("Screen timeout: 10 minutes\nChoose a new screen timeout:\n15 seconds\n30 seconds\n"));
		Flow.tap(root(fix), "30 seconds");
		Flow.tap(root(fix), "Optimise");
		// Choosing 30 seconds writes 30000 ms.
		assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(Solution.SUCCESS, solutionResult("TestBatteryScreenTimeout"));
	}

	@org.junit.Test
	public void screenTimeoutFixWritesTheTimeoutTickedAfterATappedRow() throws Exception {
		setting(Settings.System.SCREEN_OFF_TIMEOUT, 600000);
		runGroup();
		Activity fix = startFixes();
		Flow.tap(root(fix), "30 seconds");
		// The user then ticks the box of another row.
		View row = Flow.find(root(fix), "15 seconds");
		while (row.findViewById(R.id.fix_list_checkbox) == null) row = (View) row.getParent();
		// The climb from the 15 seconds text to the row that holds the checkbox lets its box be
		// clicked directly; this later tick overrides the earlier row tap.
		row.findViewById(R.id.fix_list_checkbox).performClick();
		Flow.tap(root(fix), "Optimise");
		// 15 seconds is written as 15000 ms, so the last choice made is the one applied.
		assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@org.junit.Test
	public void skippedFixesAreReportedAsNotSolved() throws Exception {
		setting(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// Both brightness and timeout propose fixes, so two fix screens follow in turn.
		setting(Settings.System.SCREEN_OFF_TIMEOUT, 120000);
		runGroup();
		assertResult("TestBatteryScreenTimeout", Evaluation.WARNING, "Screen timeout: 2 minutes");

		Flow.tap(root(startFixes()), "Skip");
		Flow.idle(100);
		// The idle lets the second fix screen start before it is followed and skipped.
		Flow.tap(root(AppLauncher.follow(screen)), "Skip");
		assertEquals(Solution.SKIPPED, solutionResult("TestBatteryScreenBrightness"));
		assertEquals(Solution.SKIPPED, solutionResult("TestBatteryScreenTimeout"));
		// Skipping leaves the timeout setting untouched.
		assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		// Two skipped fixes count as two problems that were not solved.
		assertTrue(fixesResults().startsWith("Battery\n2 problems could not be solved.\n"));
		assertEquals("Test report\nYou skipped all suggested optimisations. You can run the diagnostics again at any time.\nDo not save\nSave report\n",
				reportQuestion());
	}

	@org.junit.Test
	public void runningAppsFixKillsTheChosenBackgroundApps() throws Exception {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		// Each of the five packages gets a label, an icon and a source dir, and a running process
		// whose pid equals i.
		for (int i = 1; i <= 5; i++) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.example.app" + i;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.sourceDir = "/data/app/" + info.packageName + "/base.apk";
			info.applicationInfo.nonLocalizedLabel = "App " + i;
			shadowOf(app.getPackageManager()).installPackage(info);
			shadowOf(app.getPackageManager()).setApplicationIcon(info.packageName, new ColorDrawable());
			processes.add(new ActivityManager.RunningAppProcessInfo(info.packageName, i, null));
		}
		// The shadow's process list is what the running-apps test reads.
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(processes);
		runGroup();
		assertResult("TestBatteryRunningApps", Evaluation.WARNING, "5 apps running");
		// The result message numbers the apps in process order.
		assertEquals("1. App 1\n2. App 2\n3. App 3\n4. App 4\n5. App 5\n", Flow.test("TestBatteryRunningApps").getResultMessage());

		Activity fix = startFixes();
		// The biggest first; every app is chosen, as the test found a problem.
		String texts = AppLauncher.screenTexts(fix);
		// App i shows i.0 MB, so the list order 5 to 1 is by size, largest first.
		assertTrue(texts, texts.contains("App 5\n5.0 MB\nApp 4\n4.0 MB\nApp 3\n3.0 MB\nApp 2\n2.0 MB\nApp 1\n1.0 MB\n"));
		View row = Flow.find(fix.findViewById(R.id.list_running_apps), "App 2");
		while (row.findViewById(R.id.check_app_select) == null) row = (View) row.getParent();
		row.findViewById(R.id.check_app_select).performClick();
		// Unticking one app clears the select-all box.
		assertFalse(((CheckBox) fix.findViewById(R.id.check_ram_load_select_all)).isChecked());
		Flow.tap(root(fix), "Close apps");
		assertEquals("Close the selected apps?\nNo\nYes\n", Flow.popupTexts());
		Flow.tapPopup(R.string.YES);
		// The idle gives the kill step time to finish before the recorded list is read.
		Flow.idle(600);

		// The four apps still ticked are killed in list order, largest first, and App 2 is left
		// alone.
		assertEquals(List.of("com.example.app5", "com.example.app4", "com.example.app3", "com.example.app1"), DeviceActivityManager.killed);
		assertEquals(Solution.SUCCESS, solutionResult("TestBatteryRunningApps"));
		assertTrue(fixesResults().startsWith("Battery\nThe following optimisations were made:\nRunning apps\n"));
	}

	@org.junit.Test
	public void skipOneTestThenAbortWithItsQuestion() throws Exception {
		screen = Flow.openGroup(R.string.TEST_GROUP_BATTERY_TITLE);
		// 0 is passed here instead of 60000, and the first test is still showing its progress
		// afterwards.
		Flow.runTests(screen, 0);
		// The first test shows its progress; the user skips it.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.list_running_tests).findViewById(R.id.progress_test).getVisibility());
		// Skip marks the running test as skipped, and Abort then asks for confirmation.
		Flow.tap(root(screen), "Skip");
		Flow.tap(root(screen), "Abort");
		assertEquals("Do you really want to abort the diagnostics?\nNo\nYes\n", Flow.popupTexts());
		Flow.tapPopup(R.string.NO);
		// No lets the run go on, and the long idle lets the remaining tests finish.
		Flow.idle(60000);

		assertResult("TestBattery", Evaluation.SKIPPED, "Test skipped.");
		assertResult("TestBatteryCapacity", Evaluation.OK, "Battery charge: 75% (charging)");
		// The header back button asks the abort question again, and Yes ends the run.
		screen.findViewById(R.id.header_btn_back).performClick();
		Flow.tapPopup(R.string.YES);
		assertTrue(DiagnosticsController.get().isInState(StateSelectingTests.class));
		// The selection screen lists the groups again, Battery followed by Network.
		assertTrue(AppLauncher.screenTexts(screen).contains("Battery\nNetwork\n"));
	}

	// ---- device state, the test's input

	private void battery(int level, int status, int health, int tenthsOfDegree) {
		// The scale is fixed at 100 so level reads as a percentage, and the temperature is in
		// tenths of a degree.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
	}

	private void connections(boolean bluetooth, boolean wifi, boolean gps) {
		// Network location is always switched off here; a test that needs it turns it on after
		// calling this.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
		app.getSystemService(WifiManager.class).setWifiEnabled(wifi);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	private void setting(String name, int value) {
		// Writes through the app's resolver, which the tests read back through
		// Settings.System.getInt.
		Settings.System.putInt(app.getContentResolver(), name, value);
	}

	// ---- the screens

	private static View root(Activity activity) {
		// The decor view is the root for text searches, so it includes every view in the window.
		return activity.getWindow().getDecorView();
	}

	private void runGroup() throws Exception {
		screen = Flow.openGroup(R.string.TEST_GROUP_BATTERY_TITLE);
		Flow.runTests(screen, 60000);
		// The run must end in the results state before any helper reads the results.
		assertTrue(DiagnosticsController.get().isInState(StateShowingTestsResults.class));
	}

	/** The test's evaluation, and its row in the results list: its title and the result shown. */
	private void assertResult(String testName, int evaluation, String shown) {
		Test test = Flow.test(testName);
		// testName is the message, so a failing check names the test.
		assertEquals(testName, evaluation, test.getResultEvaluation());
		View row = Flow.find(screen.findViewById(R.id.list_tests_results), test.getTitle());
		while (row.findViewById(R.id.img_test_status) == null) row = (View) row.getParent();
		// The text compared is the whole row: the title, then the result shown.
		assertEquals(test.getTitle() + "\n" + shown + "\n", AppLauncher.texts(row));
	}

	/** Taps continue on the results and returns the screen of the first fix. */
	private Activity startFixes() throws Exception {
		// Continue on the results opens the first proposed fix, and assertNotNull fails if none
		// was started.
		Flow.tap(root(screen), "Continue");
		Activity fix = AppLauncher.follow(screen);
		assertNotNull(fix);
		return fix;
	}

	private int solutionResult(String testName) {
		// Reads the result that the proposed solution recorded after its fix screen.
		return Flow.test(testName).getProposedSolution().getSolutionResult();
	}

	private String fixesResults() {
		Flow.idle(100);
		// The screen's header line is stripped, so only the summary is returned.
		return AppLauncher.screenTexts(screen).replaceFirst("^Battery check\n", "");
	}

	/** Continues to the last screen and returns what it asks. */
	private String reportQuestion() {
		Flow.tap(root(screen), "Continue");
		// The 1000 ms idle lets the last screen appear before its texts are read.
		Flow.idle(1000);
		return AppLauncher.screenTexts(screen);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of a 10 ms sleep plus a main looper idle, about 5 s in all.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The condition is checked once more, so a timeout fails the test instead of passing
		// silently.
		assertTrue(condition.getAsBoolean());
	}
}
