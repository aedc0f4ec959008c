/*
 * Checks the HTML report saved at the end of a battery run, the list of saved reports, and a
 * single report's page, driving the screens as a user would under Robolectric. runBatteryGroup
 * sets the battery broadcast, the screen timeout and the connections, runs the group, and steps
 * past any fix; saveReport taps save and polls until the saved popup appears. Reports are found on
 * disk by their Report_ prefix in the app's files folder, and label rebuilds a list row from a
 * file's modification time and the group part of its name. The list test writes its own report
 * files with chosen times, which fixes the order in which they are listed.
 */
package de.meldalio.android.smartphonehilfe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import de.meldalio.android.smartphonehilfe.AppLauncher;
import de.meldalio.android.smartphonehilfe.Flow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.control.StateSelectingTests;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The report written at the end of a run, the list of reports and a report's page. */
@RunWith(RobolectricTestRunner.class)
public class TestReportsTest {

	/** Runs the battery group on a device with this battery and these connections, up to the report screen. */
	static DiagnosticsActivity runBatteryGroup(boolean bConnectionsOn) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Level 80 on a scale of 100 gives the 80% charge the report row expects, and the
		// temperature is in tenths of a degree, so 300 means 30.0 °C.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 300).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
		// 30000 ms is a 30-second timeout, the value that passes in the healthy battery run.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		// Wi-Fi and GPS follow the flag while network location is always off, so with the flag on
		// the connections read Wi-Fi and GPS and produce a warning with a fix, and with it off
		// none are active.
		app.getSystemService(WifiManager.class).setWifiEnabled(bConnectionsOn);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, bConnectionsOn);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_BATTERY_TITLE);
		Flow.runTests(screen, 60000);
		// The first Continue leaves the results; when a fix was proposed it opens that fix's
		// screen instead of the report question.
		Flow.tap(screen.getWindow().getDecorView(), screen.getString(R.string.CONTINUE));
		if (bConnectionsOn) {
			// The fix for the connections opens its screen; the user skips it.
			Activity fix = AppLauncher.follow(screen);
			Flow.tap(fix.getWindow().getDecorView(), screen.getString(R.string.SKIP));
			// After the fix is skipped, a second Continue on the diagnostics screen moves past the
			// fixes summary.
			Flow.tap(screen.getWindow().getDecorView(), screen.getString(R.string.CONTINUE));
		}
		// The idle lets the report question finish appearing before the caller taps on it.
		Flow.idle(1000);
		return screen;
	}

	static void saveReport(DiagnosticsActivity screen) throws Exception {
		Flow.tap(screen.getWindow().getDecorView(), screen.getString(R.string.RESULT_SAVE_REPORT_YES));
		// Polls up to 200 rounds of 25 ms sleep plus idling until the saved message is among the
		// popup texts; on timeout it returns silently and leaves the caller's next check to fail.
		for (int i = 0; i < 200 && !Flow.popupTexts().contains(screen.getString(R.string.REPORT_SAVED_MESSAGE)); i++) {
			Thread.sleep(25);
			Flow.idle(25);
		}
	}

	static File[] reports() {
		// Only names that start with Report_ are kept, and listFiles gives no defined order, which
		// is why the second report is later told apart by comparing it with the first.
		return RuntimeEnvironment.getApplication().getFilesDir().listFiles((dir, name) -> name.startsWith("Report_"));
	}

	/** What a report's row shows: the time of its file and the group. */
	static String label(File report) {
		// The name is split on a literal dot, so Report_1000.Battery check.html gives Battery
		// check at index 1; the time uses the default locale's date-time format.
		return DateFormat.getDateTimeInstance().format(new Date(report.lastModified())) + "\n" + report.getName().split("[.]")[1] + "\n";
	}

	@Test
	public void aRunEndsInASavedReport() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device id set here is the value the report's IMEI cell must show.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");

		// Connections on: a warning whose fix the user skips.
		DiagnosticsActivity screen = runBatteryGroup(true);
		assertTrue(AppLauncher.screenTexts(screen).contains(screen.getString(R.string.RESULT_ALL_OPTIMISATIONS_SKIPPED)));
		// The run can still be saved, as it is for a restart.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(DiagnosticsController.get());
		saveReport(screen);
		Flow.tapPopup(R.string.CLOSE);
		// Closing the saved popup returns the controller to test selection.
		assertTrue(DiagnosticsController.get().isInState(StateSelectingTests.class));
		File first = reports()[0];
		// The file name must be Report_, digits, a dot, the group title, then .html.
		assertTrue(first.getName(), first.getName().matches("Report_\\d+\\.Battery check\\.html"));
		String report = new String(Files.readAllBytes(first.toPath()), "UTF-8");
		// Each fragment must appear verbatim, including its attributes and spacing, so any change
		// to the report's markup breaks these checks.
		for (String part : new String[] {"<span style='color:#A6A6A6'>Battery check</span>", "IMEI</td><td width=\"50%\" colspan=3 valign=top style='width:50%'>356938035643809<",
				"Model</td><td width=\"50%\" colspan=3 valign=top style='width:50%'>" + Build.MODEL + "<", "<h2>Test results: Battery</h2>",
				"<tr class=\"diagnostics_ok\"><td>Battery charge</td><td>Battery charge: 80%</td><td>OK</td><td></td><td></td></tr>",
				"<tr class=\"diagnostics_warning\"><td>Active connections</td><td>Active connections: Wi-Fi, GPS </td><td>Warning</td>"
						+ "<td class=\"diagnostics_problem\">Turn off the connections you do not need.</td><td class=\"diagnostics_problem\">Skipped</td></tr>",
				"<tr class=\"diagnostics_result_impossible\"><td>Screen brightness</td>", "</body>\n</html>"}) {
			assertTrue(part, report.contains(part));
		}
		// Only the battery group ran, so no network section is written.
		assertFalse(report.contains("Test results: Network"));

		// Connections off: every row without a fix; the saved popup leads to the list, newest first.
		screen = runBatteryGroup(false);
		assertTrue(AppLauncher.screenTexts(screen).contains(screen.getString(R.string.RESULT_SOME_TESTS_SKIPPED_REST_OK)));
		saveReport(screen);
		Flow.tapPopup(R.string.TEST_HISTORY);
		Activity list = AppLauncher.follow(screen);
		// The idle lets the list load its entries before its texts are read.
		Flow.idle(200);
		assertTrue(DiagnosticsController.get().isInState(StateSelectingTests.class));
		File second = reports()[0].equals(first) ? reports()[1] : reports()[0];
		assertTrue(new String(Files.readAllBytes(second.toPath()), "UTF-8").contains(
				"<tr class=\"diagnostics_ok\"><td>Active connections</td><td>No unneeded connections are active.</td><td>OK</td><td></td><td></td></tr>"));
		// Newest first: the second report's row comes before the first's, each row as label builds
		// it.
		assertEquals(screen.getString(R.string.MY_TEST_REPORTS) + "\n" + label(second) + label(first), AppLauncher.screenTexts(list));
	}

	static File report(String sName, long nModified) throws Exception {
		File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), sName);
		// The file's content does not matter to the list; it only has to exist with a Report_
		// name.
		Files.write(report.toPath(), "<html><body>report</body></html>".getBytes("UTF-8"));
		// The modification time is set after writing, because writing would replace it, and label
		// later shows exactly this time.
		report.setLastModified(nModified);
		return report;
	}

	@Test
	public void theListOpensSendsAndDeletesReports() throws Exception {
		DiagnosticsActivity screen = (DiagnosticsActivity) AppLauncher.launch();
		// Every list screen begins with its title line, which each expected text below starts
		// with.
		String title = screen.getString(R.string.MY_TEST_REPORTS) + "\n";
		SideMenuTest.menu(screen, R.string.TEST_REPORTS_LISTS_TITLE);
		assertEquals(title + "No test reports saved yet.\n", AppLauncher.screenTexts(AppLauncher.follow(screen)));

		long now = System.currentTimeMillis();
		// Battery is an hour old and network a minute old, so network is listed first.
		File battery = report("Report_1000.Battery check.html", now - 3600000);
		File network = report("Report_2000.Network check.html", now - 60000);
		SideMenuTest.menu(screen, R.string.TEST_REPORTS_LISTS_TITLE);
		Activity list = AppLauncher.follow(screen);
		assertEquals(title + label(network) + label(battery), AppLauncher.screenTexts(list));

		// trim drops the final newline, so the text tapped is the row's time and group with the
		// newline between them.
		Flow.tap(list.getWindow().getDecorView(), label(network).trim());
		// The page is started for a result, and its request intent is kept so the result can be
		// handed back to the list after the delete.
		Intent opened = shadowOf(list).peekNextStartedActivityForResult().intent;
		Activity page = AppLauncher.follow(list);
		// The page loads the report through a file URI built from the report's absolute path.
		assertEquals("file://" + network.getPath(), shadowOf((WebView) page.findViewById(R.id.webview_test_report)).getLastLoadedUrl());

		// Sending offers the mail apps the file; without a memory card it cannot be sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Flow.tap(page.getWindow().getDecorView(), page.getString(R.string.SEND));
		// The chooser's EXTRA_INTENT holds the actual send intent, as with the menu's mail items.
		Intent mail = SideMenuTest.next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(page.getString(R.string.MAIL_TESTREPORT_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The mail app may read the report, which lies in the app's private files, for this mail.
		assertEquals(ContentResolver.SCHEME_CONTENT, file.getScheme());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The shared URI must resolve through the resolver to the report's own name and byte
		// length.
		try (Cursor c = page.getContentResolver().query(file, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(network.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(network.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Flow.tap(page.getWindow().getDecorView(), page.getString(R.string.SEND));
		assertNull(SideMenuTest.next());
		// With storage removed, Send starts nothing and shows the no-memory-card popup.
		assertTrue(Flow.popupTexts().contains(page.getString(R.string.CANT_SEND_NO_SD)));

		// Deleting closes the page, and the list shows the other report.
		Flow.tap(page.getWindow().getDecorView(), page.getString(R.string.DELETE_REPORT));
		assertTrue(page.isFinishing());
		assertFalse(network.exists());
		// The result is passed back by hand with receiveResult, using the kept request intent and
		// the page's result code, and the list then shows what is left on disk.
		shadowOf(list).receiveResult(opened, shadowOf(page).getResultCode(), null);
		Flow.idle(100);
		// Only the battery report remains after the network file was deleted.
		assertEquals(title + label(battery), AppLauncher.screenTexts(list));

		// A name that leaves the files folder is not shown.
		Intent outside = new Intent(list, TestReportActivity.class).putExtra("file_name", "../shared_prefs/PREFS.xml");
		// A name with .. that resolves outside the files folder makes the page fail during setup
		// with a RuntimeException instead of showing the file.
		assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(TestReportActivity.class, outside).setup());
	}
}
