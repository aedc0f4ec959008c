/*
 * Runs the network group end to end through the UI and checks each of the thirteen tests'
 * evaluations and the texts on the results screen. Each case sets the shadowed device state before
 * tapping start, then answers the app's popups in order. It waits for each popup with until, which
 * pumps the main looper while the HTTP server's threads run for real. Some cases then continue
 * into the fixes and check both their outcome and the device state they leave behind.
 */
package de.meldalio.android.smartphonehilfe.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import de.meldalio.android.smartphonehilfe.AppLauncher;
import de.meldalio.android.smartphonehilfe.Flow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.control.StateRunningTests;
import de.meldalio.android.smartphonehilfe.control.StateShowingFixesResults;
import de.meldalio.android.smartphonehilfe.gui.SideMenuTest;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The network group run from the group selection, with the device state as input: the SIM, the
 * mobile network and data, Wi-Fi, the APN database and SMS of the device, and HTTP servers on
 * 127.0.0.1 that the test's tests_config points the procedures at.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkGroupTest {

	/**
	 * Flow order of the group's tests; the arrays given to assertResults are indexed by these
	 * positions, so index 9 is TestMobileDataIP.
	 */
	static final String[] TESTS = {"TestSimFunctional", "TestIMSI", "TestMobileNetworkService", "TestMobileNetworkSignal", "TestMobileNetworkType",
			"TestMobileNetworkRoaming", "TestMobileDataEnabled", "TestAPN", "TestMobileDataConnected", "TestMobileDataIP", "TestMobileDataLatency",
			"TestMobileDataPacketLoss", "TestMobileInternetSurfing"};
	/**
	 * Short aliases for the evaluation constants, so that each expected array fits on one line.
	 */
	static final int OK = TestResult.Evaluation.OK, WARNING = TestResult.Evaluation.WARNING, PROBLEM = TestResult.Evaluation.PROBLEM,
			IMPOSSIBLE = TestResult.Evaluation.RESULT_IMPOSSIBLE, SKIPPED = TestResult.Evaluation.SKIPPED, MISSING = TestResult.Evaluation.PREREQS_MISSING;

	/**
	 * The IP test reads the addresses of this machine's network interfaces, which Robolectric
	 * cannot set: it is ok where the machine has an address besides loopback.
	 */
	static final boolean MACHINE_HAS_IP = hasAddress();
	/**
	 * The expected evaluation at index 9, which depends on the machine rather than on the shadowed
	 * device.
	 */
	static final int IP = MACHINE_HAS_IP ? OK : PROBLEM;

	static boolean hasAddress() {
		try {
			// Any non-loopback address on any interface counts, and a SocketException while
			// listing interfaces counts as no address.
			return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
					.anyMatch(i -> Collections.list(i.getInetAddresses()).stream().anyMatch(a -> !a.isLoopbackAddress()));
		} catch (SocketException e) {
			return false;
		}
	}

	HttpServer server;
	String url;
	/**
	 * Counts only requests to "/half", across the whole test, because the && stops before
	 * incrementing for every other path; the warm-up request to "/" is not counted.
	 */
	final AtomicInteger requests = new AtomicInteger();
	TelephonyManager tm;
	WifiManager wifi;
	DiagnosticsActivity screen;

	@Before
	public void setUp() throws Exception {
		// "/" answers, "/fail" answers every request with an error, "/half" every second one.
		// "/slow" answers after 2.5 s; the server answers requests in parallel.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without a thread pool, requests would be served one at a time, and a "/slow" request
		// would hold up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/slow")) {
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// For "/half", the first request counts 1 and gets 200, the second counts 2 and gets
			// 500, and so on.
			int status = path.equals("/fail") || (path.equals("/half") && requests.incrementAndGet() % 2 == 0) ? 500 : 200;
			// A length of -1 sends no body, so the status code alone is the answer.
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		// Opening the group runs launch, whose prepareDevice sets the SIM state, IMSI and
		// permissions; each test then changes the state it needs before tapping start.
		screen = Flow.openGroup(R.string.TEST_GROUP_NETWORK_TITLE);
		// The provider is set up anew for each test, so onCreate gives it a fresh in-memory
		// database and sets bWritable back to true.
		Robolectric.setupContentProvider(Carriers.class, "telephony");
	}

	@After
	public void stopServer() {
		// stop(0) closes the server at once without waiting for open exchanges.
		server.stop(0);
	}

	// ---------------------------------------------------------------- device state

	void service(int nState) {
		ServiceState state = new ServiceState();
		// Only the state is set; all other ServiceState fields keep their defaults.
		state.setState(nState);
		shadowOf(tm).setServiceState(state);
	}

	static CellInfo lte(int nRsrp) {
		// A registered LTE cell with the given RSRP; the RSSI stays fixed, so only the RSRP
		// differs between cases.
		return CellInfoLteBuilder.newBuilder().setRegistered(true)
				.setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(nRsrp).setRssi(-60).build()).build();
	}

	/** Mobile data switched on in the settings, and whether its connection is up. */
	void mobileData(boolean bEnabled, boolean bConnected) {
		// Maps the default data subscription to this same TelephonyManager, so a per-subscription
		// lookup sees the data setting made below.
		shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		shadowOf(tm).setDataEnabled(bEnabled);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The mobile NetworkInfo is marked available in both cases; only its state tells connected
		// from disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true,
				bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** A usable device: SIM ready, in service with a strong LTE cell, data on and connected. */
	void goodDevice(String sPreferredApn) {
		service(ServiceState.STATE_IN_SERVICE);
		// A single registered LTE cell with an RSRP of -85.
		shadowOf(tm).setAllCellInfo(Arrays.asList(lte(-85)));
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		mobileData(true, true);
		// Each call adds one carriers row and one preferapn entry and clears nothing, so calling
		// it twice gives two preferred rows.
		Carriers.setPreferred(sPreferredApn);
	}

	/** The test's tests_config: the network procedures ask the server on 127.0.0.1. */
	void configure(String sLatencyPath, String sPacketLossPath) throws Exception {
		configure(sLatencyPath, sPacketLossPath, "2");
	}

	/** A comma in the latency path starts a further URL; the loss series waits sLossTimeoutSec. */
	void configure(String sLatencyPath, String sPacketLossPath, String sLossTimeoutSec) throws Exception {
		for (String sName : new String[] {"TestMobileDataLatency", "TestMobileDataPacketLoss", "TestMobileInternetSurfing"}) {
			de.meldalio.android.smartphonehilfe.engine.Test test = Flow.test(sName);
			// Each of the three tests gets a newly made procedure, linked back to the test, before
			// the configuration below is parsed into the model.
			test.procedure = test.procedureClass.newInstance();
			test.procedure.test = test;
		}
		// Attributes shared by both ping series; %s is the timeout in seconds, and the url element
		// is left open so the path can follow.
		String sSeries = "packet_count='4' packet_size='64' timeout_sec='%s' min_successful_ping_urls='1' wait_between_pings_sec='0.1'><url value='";
		// For example, the latency path "slow,half" becomes two url elements, url + "slow" and url
		// + "half"; an empty path asks for the server root.
		String sXml = "<tests_config><test name='TestMobileInternetSurfing' url='" + url + "page'/>"
				+ "<test name='TestMobileDataLatency' " + String.format(sSeries, "2") + url + sLatencyPath.replace(",", "'/><url value='" + url) + "'/></test>"
				+ "<test name='TestMobileDataPacketLoss' " + String.format(sSeries, sLossTimeoutSec) + url + sPacketLossPath + "'/></test></tests_config>";
		// Parsed into the current model, which points these three tests at the local server.
		XMLUtils.parseXML(new ByteArrayInputStream(sXml.getBytes("UTF-8")), new ProcedureConfigurationParser(DiagnosticsModel.get()));
		// The first request loads the HTTP client's classes, which would count as latency.
		new DefaultHttpClient().execute(new HttpGet(url), new BasicResponseHandler());
	}

	// ---------------------------------------------------------------- driving

	/** Lets the app run (the main looper and the real threads) until the condition holds. */
	static void until(String sWhat, BooleanSupplier condition) throws Exception {
		// If the condition is not met within 90 s of wall time, the test fails and the message
		// shows the last popup's texts.
		long nEnd = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < nEnd && !condition.getAsBoolean()) {
			// Each round advances the looper clock by 100 ms but sleeps only 10 ms of real time,
			// so the app's scheduled work can run well ahead of the real threads it is waiting
			// for.
			Flow.idle(100);
			Thread.sleep(10);
		}
		assertTrue("waited in vain for " + sWhat + "; popup: " + Flow.popupTexts(), condition.getAsBoolean());
	}

	/** Whether a popup with this text shows. */
	static boolean shows(int nTextResId) {
		// True only while the last recorded dialog is still showing; a popup with the text that
		// has already been dismissed does not count.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& Flow.popupTexts().contains(RuntimeEnvironment.getApplication().getString(nTextResId));
	}

	static void untilPopup(int nTextResId) throws Exception {
		String sText = RuntimeEnvironment.getApplication().getString(nTextResId);
		// The same check as shows, with the string resolved once before polling starts.
		until(sText, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && Flow.popupTexts().contains(sText));
	}

	void untilTestsDone() throws Exception {
		// The run counts as done once the controller leaves the running state, whichever state it
		// moves to.
		until("the end of the tests", () -> !DiagnosticsController.get().isInState(StateRunningTests.class));
	}

	/** Taps the popup's button once the popup with this text shows. */
	static void answer(int nTextResId, int nButtonResId) throws Exception {
		untilPopup(nTextResId);
		Flow.tapPopup(nButtonResId);
	}

	void assertShows(String... asTexts) {
		String sScreen = AppLauncher.screenTexts(screen);
		// Each text only has to appear somewhere on the screen as a substring, in any order.
		for (String sText : asTexts) assertTrue(sText + " not in\n" + sScreen, sScreen.contains(sText));
	}

	/** Asserts each test's evaluation, in flow order, and that the results list shows the texts. */
	void assertResults(int[] anEvaluations, String... asTexts) {
		for (int i = 0; i < TESTS.length; i++) {
			de.meldalio.android.smartphonehilfe.engine.Test test = Flow.test(TESTS[i]);
			// The evaluations are compared as attribute names rather than ints, so a failure
			// prints readable names along with the test's readable result.
			assertEquals(TESTS[i] + ": " + test.getReadableResult(), TestResult.Evaluation.STR_ATT_VALUE[anEvaluations[i]],
					TestResult.Evaluation.STR_ATT_VALUE[test.getResultEvaluation()]);
		}
		assertShows(asTexts);
	}

	/** Taps continue on the results and waits for the fixes' results. */
	void runFixes() throws Exception {
		screen.findViewById(R.id.btn_tests_results_continue).performClick();
		untilFixesDone();
	}

	void untilFixesDone() throws Exception {
		until("the fixes' results", () -> DiagnosticsController.get().isInState(StateShowingFixesResults.class));
	}

	/** The fix of the test gave this result, and the fixes' results say so. */
	void assertFix(String sTestName, int nSolutionResult) {
		assertEquals(nSolutionResult, Flow.test(sTestName).getProposedSolution().getSolutionResult());
		// A successful fix is listed under the following-fixes heading and a failed one under the
		// one-problem heading; in either case its description must show.
		assertShows(screen.getString(nSolutionResult == Solution.SUCCESS ? R.string.FIXES_RESULTS_FOLLOWING_FIXES : R.string.FIXES_RESULTS_1_PROBLEM),
				Flow.test(sTestName).getProposedSolution().getDesription());
	}

	// ---------------------------------------------------------------- the device's part

	/** The device's APN database: content://telephony/carriers and its preferapn. */
	public static class Carriers extends ContentProvider {
		/**
		 * Shared by the static helpers and the provider instance, and replaced each time onCreate
		 * runs.
		 */
		static SQLiteDatabase db;
		/** Whether the device lets the app write APNs (newer ones do not). */
		static boolean bWritable;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Columns other than _id have no declared type, which SQLite allows; their names match
			// the platform's carriers columns.
			db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name, apn, proxy, port, user, password, server, mmsc, mmsproxy, mmsport,"
					+ " numeric, mcc, mnc, authtype, type, current)");
			// Holds the _id of the preferred carriers row.
			db.execSQL("CREATE TABLE preferapn (apn_id INTEGER)");
			bWritable = true;
			return true;
		}

		static void setPreferred(String sApn) {
			ContentValues values = new ContentValues();
			values.put("name", "Internet");
			values.put("apn", sApn);
			values.put("numeric", "26201");
			values.put("mcc", "262");
			values.put("mnc", "01");
			ContentValues preferred = new ContentValues();
			// insert returns the new row's _id, which becomes the preferred entry.
			preferred.put("apn_id", db.insert("carriers", null, values));
			db.insert("preferapn", null, preferred);
		}

		static boolean preferred(String sApn) {
			try (Cursor c = db.rawQuery("SELECT apn FROM carriers WHERE _id IN (SELECT apn_id FROM preferapn)", null)) {
				// True only when exactly one row is preferred and it carries sApn, so two
				// preferred rows fail even when one of them matches.
				return c.getCount() == 1 && c.moveToFirst() && sApn.equals(c.getString(0));
			}
		}

		static boolean isPreferApn(Uri uri) {
			// Any URI whose path ends in /preferapn selects the preferred view; any other path,
			// such as .../carriers, means the whole table.
			return uri.getPath().endsWith("/preferapn");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// "1" matches every row, and a caller's selection is ANDed in brackets; for example,
			// "apn=?" on preferapn gives "_id IN (SELECT apn_id FROM preferapn) AND (apn=?)".
			String sWhere = isPreferApn(uri) ? "_id IN (SELECT apn_id FROM preferapn)" : "1";
			return db.query("carriers", projection, sWhere + (selection == null ? "" : " AND (" + selection + ")"), args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// When bWritable is false, every insert throws, whether it targets preferapn or
			// carriers; update and delete are not affected by the flag.
			if (!bWritable) throw new SecurityException("No permission to write APN settings");
			if (isPreferApn(uri)) {
				ContentValues preferred = new ContentValues();
				// Only apn_id is copied; any other values sent with the preferapn URI are dropped.
				preferred.put("apn_id", values.getAsLong("apn_id"));
				db.insert("preferapn", null, preferred);
				return uri;
			}
			// Returns the given URI with the new _id appended, for example .../carriers/3.
			return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Always acts on carriers, whichever URI is given.
			return db.update("carriers", values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(isPreferApn(uri) ? "preferapn" : "carriers", selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** An SMS as the device delivers it: SMS_RECEIVED with a GSM SMS-DELIVER pdu (UCS-2 text). */
	static void receiveSms(String sFrom, String sText) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The length byte is the digit count before padding, for example 4 for "2330".
		pdu.write(new byte[] {0x00, 0x04, (byte) sFrom.length(), (byte) 0x81});
		// The digits are packed two per byte, so an odd count is padded with F.
		String sDigits = sFrom.length() % 2 == 0 ? sFrom : sFrom + "F";
		// Each pair is written with its second digit first: "2330" gives the bytes 0x32 and 0x03,
		// and "123F" gives 0x21 and 0xF3.
		for (int i = 0; i < sDigits.length(); i += 2) pdu.write(Integer.parseInt("" + sDigits.charAt(i + 1) + sDigits.charAt(i), 16));
		pdu.write(new byte[] {0x00, 0x08, 0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00});
		byte[] text = sText.getBytes("UTF-16BE");
		// One length byte holding the UTF-16 byte count, two bytes per character; for example, the
		// 36-character text used below gives 72.
		pdu.write(text.length);
		pdu.write(text);
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void usableDeviceGivesOkForEveryTestAndWiFiIsOfferedBack() throws Exception {
		goodDevice("internet.example");
		configure("", "");
		// A wait of 0 ms means this only taps start; the rest of the run is driven by answer and
		// until.
		Flow.runTests(screen, 0);

		// Wi-Fi is on: the data test offers to switch it off and takes a snapshot first.
		answer(R.string.MOBILE_DISABLE_WIFI_MESSAGE, R.string.OK);
		// Confirming the popup must actually switch Wi-Fi off on the shadowed WifiManager.
		assertTrue(!wifi.isWifiEnabled());

		answer(R.string.TEST_MOBILE_INTERNET_SURFING_Q, R.string.OK);
		// Confirming the surfing question starts the web page activity, which follow then starts
		// by hand.
		Activity surfing = AppLauncher.follow(screen);
		WebView page = surfing.findViewById(R.id.webview_help);
		// The page must be exactly the one configure set, url + "page".
		assertEquals(url + "page", shadowOf(page).getLastLoadedUrl());
		// Robolectric's WebView loads nothing, so the page-finished callbacks are fired by hand.
		shadowOf(page).performSuccessfulPageLoadClientCallbacks();
		Flow.tap(surfing.getWindow().getDecorView(), surfing.getString(R.string.CONTINUE));
		// Continue must finish the surfing screen and return the user to the run.
		assertTrue(surfing.isFinishing());

		// Only when every test is ok does the group's message come first.
		if (MACHINE_HAS_IP) answer(R.string.TEST_GROUP_NETWORK_ALL_OK_MESSAGE, R.string.OK);
		answer(R.string.REENABLE_WIFI_Q, R.string.YES);
		assertTrue(wifi.isWifiEnabled());
		untilTestsDone();
		int[] all = new int[TESTS.length];
		Arrays.fill(all, OK);
		// Every test is OK except index 9, TestMobileDataIP, which follows the machine's own
		// addresses.
		all[9] = IP;
		// The texts are matched as substrings of the results screen; the signal row must show
		// -77.0 for the cell that goodDevice set.
		assertResults(all, screen.getString(R.string.SIM_FUNCTIONAL), AppLauncher.IMSI, screen.getString(R.string.MOBILE_NETWORK_SERVICE_OK),
				"-77.0 " + screen.getString(R.string.MOBILE_NETWORK_SIGNAL_OK), screen.getString(R.string.MOBILE_NETWORK_TYPE_IS) + " "
						+ screen.getString(R.string.MOBILE_NETWORK_TYPE_LTE), screen.getString(R.string.MOBILE_HOMENETWORK),
				screen.getString(R.string.MOBILE_DATA_SUCCESS), screen.getString(R.string.MOBILE_LATENCY_PERFECT),
				screen.getString(R.string.MOBILE_PACKETLOSS_QUALITY_PERFECT));
	}

	@Test
	public void weakNetworkGivesWarningsAndProblems() throws Exception {
		// The preferred APN is not the configured one, but mobile data works with it.
		goodDevice("wap.example");
		// The registered cell is weak, a neighbour strong.
		shadowOf(tm).setAllCellInfo(Arrays.asList(lte(-112), CellInfoGsmBuilder.newBuilder()
				.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-60).build()).build()));
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		shadowOf(tm).setIsNetworkRoaming(true);
		// Wi-Fi is already off, so unlike the first case no Wi-Fi popups come up to be answered.
		wifi.setWifiEnabled(false);
		// No request of the response time series is answered, every second one of the loss series.
		configure("fail", "half");
		// configure("fail", "half") is not answered, so the latency series gets no reply at all
		// and every second packet of the loss series fails.
		Flow.runTests(screen, 0);

		answer(R.string.TEST_MOBILE_INTERNET_SURFING_Q, R.string.OK);
		Activity surfing = AppLauncher.follow(screen);
		WebView page = surfing.findViewById(R.id.webview_help);
		// A failed load is simulated through the activity's own WebViewClient with a host lookup
		// error; the description and URL must later appear in the results.
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url + "page");
		assertTrue(surfing.isFinishing());
		untilTestsDone();
		// By TESTS index: signal PROBLEM, network type and roaming WARNING, latency IMPOSSIBLE
		// because no request was answered, and packet loss and surfing PROBLEM.
		assertResults(new int[] {OK, OK, OK, PROBLEM, WARNING, WARNING, OK, OK, OK, IP, IMPOSSIBLE, PROBLEM, PROBLEM},
				"-111.0 " + screen.getString(R.string.MOBILE_NETWORK_SIGNAL_WEAK), screen.getString(R.string.MOBILE_NETWORK_TYPE_EDGE),
				screen.getString(R.string.MOBILE_INROAMINGNETWORK),
				screen.getString(R.string.MOBILE_LATENCY_NORESPONSE), screen.getString(R.string.MOBILE_PACKETLOSS_QUALITY_LOW),
				"net::ERR_NAME_NOT_RESOLVED\n" + url + "page");
		// The loss series sends 4 requests to "/half", counted 1 to 4, and the even ones fail, so
		// 2 of 4 are lost, which gives exactly 0.5.
		assertEquals(0.5, (Double) Flow.test("TestMobileDataPacketLoss").getResult().data, 0);
	}

	@Test
	public void absentSimAsksForARebootAndTheRunResumesAfterBoot() throws Exception {
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Flow.runTests(screen, 0);
		answer(R.string.SIM_ABSENT_MESSAGE, R.string.YES);
		untilPopup(R.string.SIM_REINSERT_MESSAGE);

		// The phone is switched off, the SIM (of another network) put in again and the phone
		// switched on: the app's process starts anew, and the device sends BOOT_COMPLETED.
		DiagnosticsController.purge();
		DiagnosticsModel.purge();
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// A subscriber id different from AppLauncher.IMSI, which the IMSI test must report as a
		// WARNING.
		shadowOf(tm).setSubscriberId("262021234567890");
		service(ServiceState.STATE_OUT_OF_SERVICE);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// idle(0) lets the app handle the broadcast; follow then starts the activity it asked for,
		// which replaces screen.
		Flow.idle(0);
		screen = (DiagnosticsActivity) AppLauncher.follow(screen);

		answer(R.string.APN_IMPOSSILBE_NOT_TELEKOM_SIM, R.string.CONTINUE);
		untilTestsDone();
		// Out of service is a PROBLEM and the tests behind it lack prerequisites, while the APN
		// test is IMPOSSIBLE for this SIM.
		assertResults(new int[] {OK, WARNING, PROBLEM, MISSING, MISSING, MISSING, MISSING, IMPOSSIBLE, MISSING, MISSING, MISSING, MISSING, MISSING},
				screen.getString(R.string.SIM_FUNCTIONAL), screen.getString(R.string.PROBLEM_WRONG_IMSI),
				screen.getString(R.string.MOBILE_NETWORK_SERVICE_NOTREG), screen.getString(R.string.APN_IMPOSSILBE_NOT_TELEKOM_SIM));
	}

	/**
	 * No SIM and the user skips the SIM test: each test that needs it shows so on its own row. The
	 * group is run again from the side menu, and the user leaves and comes back while the SIM
	 * question of that new run is still open.
	 */
	@Test
	public void skippedSimTestAndARunAgainThatIsPaused() throws Exception {
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Flow.runTests(screen, 0);
		// The running list is taken before the answers and searched again after the run.
		View rows = screen.findViewById(R.id.list_running_tests);
		answer(R.string.SIM_ABSENT_MESSAGE, R.string.NO);
		answer(R.string.SIM_INSERT_MESSAGE, R.string.SKIP);
		untilTestsDone();
		for (String sName : new String[] {"TestIMSI", "TestMobileDataIP"}) {
			// Finds the test's title, then climbs up to the row that holds the status image, so
			// the whole row's text can be compared.
			View row = Flow.find(rows, Flow.test(sName).getTitle());
			while (row.findViewById(R.id.img_test_status) == null) row = (View) row.getParent();
			// Each row shows exactly the title and the readable result, one per line, and nothing
			// else.
			assertEquals(Flow.test(sName).getTitle() + "\n" + Flow.test(sName).getReadableResult() + "\n", AppLauncher.texts(row));
		}

		// Goes back to the group selection through the side menu, then picks the network group
		// again.
		SideMenuTest.menu(screen, R.string.SELECT_TESTS_HEADER);
		Flow.tap(screen.getWindow().getDecorView(), screen.getString(R.string.TEST_GROUP_NETWORK_TITLE));
		Flow.runTests(screen, 0);
		untilPopup(R.string.SIM_ABSENT_MESSAGE);
		// Pausing and resuming while the SIM popup is open must keep the run in its running state;
		// the popup is then answered again.
		screen.pauseDiagnostics();
		screen.resumeDiagnostics();
		// One second of looper time for the work that resuming schedules.
		Flow.idle(1000);
		assertTrue(DiagnosticsController.get().isInState(StateRunningTests.class));
		answer(R.string.SIM_ABSENT_MESSAGE, R.string.NO);
		answer(R.string.SIM_INSERT_MESSAGE, R.string.SKIP);
		untilTestsDone();
		// With the SIM test skipped, every other test lacks its prerequisites.
		assertResults(new int[] {SKIPPED, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING});
	}

	/**
	 * Mobile data off and Wi-Fi off: the user is sent to the settings but leaves mobile data off,
	 * the data test is a problem with the Wi-Fi fix, which is started from the results.
	 */
	void runWithMobileDataOffAndStartTheFix(boolean bWiFiSwitchable) throws Exception {
		goodDevice("internet.example");
		mobileData(false, false);
		wifi.setWifiEnabled(false);
		// Decides whether switching Wi-Fi on through the shadowed WifiManager takes effect, and so
		// whether the fix can succeed.
		shadowOf(wifi).setWifiModifiable(bWiFiSwitchable);
		Flow.runTests(screen, 0);
		// OK sends the user to the settings; mobile data stays off there, so the failure message
		// follows.
		answer(R.string.MOBILE_ENABLE_DIALOG_MESSAGE, R.string.OK);
		answer(R.string.MOBILE_ENABLE_FAIL_MESSAGE, R.string.OK);
		untilTestsDone();
		assertResults(new int[] {OK, OK, OK, OK, OK, OK, PROBLEM, OK, MISSING, MISSING, MISSING, MISSING, MISSING},
				screen.getString(R.string.MOBILE_ENABLE_FAIL_MESSAGE));
		// Starts the fixes without waiting for them; each caller waits in its own way.
		screen.findViewById(R.id.btn_tests_results_continue).performClick();
	}

	@Test
	public void mobileDataOffIsAProblemAndTheFixSwitchesWiFiOn() throws Exception {
		runWithMobileDataOffAndStartTheFix(true);
		// Wi-Fi is already on at this point, but the fix must still wait for the state broadcast
		// before it counts as done.
		until("the Wi-Fi fix", () -> wifi.isWifiEnabled());
		// The device tells that Wi-Fi is on.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		untilFixesDone();
		assertFix("TestMobileDataEnabled", Solution.SUCCESS);
	}

	@Test
	public void wiFiFixFailsWhenWiFiStaysOff() throws Exception {
		runWithMobileDataOffAndStartTheFix(false);
		// The fix gives up after its 20 s.
		untilFixesDone();
		assertFix("TestMobileDataEnabled", Solution.FAILURE);
	}

	/** Runs the group with a wrong preferred APN, asks for the APN by SMS and gets 'not supported' back. */
	private void runUntilTheSmsSaysTheDeviceIsNotSupported() throws Exception {
		goodDevice("wap.example");
		// Data is enabled but not connected, with the wrong APN preferred, so the popup with the
		// bad APN instructions comes up.
		mobileData(true, false);
		wifi.setWifiEnabled(false);
		// The device id that the request SMS is built from.
		shadowOf(tm).setDeviceId("356938035643809");
		Flow.runTests(screen, 0);
		answer(R.string.APN_BAD_INSTRUCTIONS_MESSAGE, R.string.YES);
		untilPopup(R.string.APN_WAITING_MESSAGE);
		// The reply comes from the same number the request was sent to.
		receiveSms("2330", "Sorry, your device is not supported.");
	}

	@Test
	public void wrongApnIsAProblemWhenTheSmsSaysTheDeviceIsNotSupportedAndTheFixWritesTheApn() throws Exception {
		runUntilTheSmsSaysTheDeviceIsNotSupported();
		// Robolectric's SmsManager records the last text it was asked to send instead of sending
		// it.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("2330", sms.getDestinationAddress());
		assertEquals("35693803#internet", sms.getText());
		answer(R.string.APN_ERROR_DEVICE_NOT_FROM_TELEKOM, R.string.CLOSE);
		untilTestsDone();
		assertResults(new int[] {OK, OK, OK, OK, OK, OK, OK, PROBLEM, PROBLEM, MISSING, MISSING, MISSING, MISSING},
				screen.getString(R.string.APN_ERROR_DEVICE_NOT_FROM_TELEKOM), screen.getString(R.string.MOBILE_CONNECT_FAIL_MESSAGE));

		runFixes();
		// Passes only if the fix left exactly one preferred row, and that row is internet.example.
		assertTrue(Carriers.preferred("internet.example"));
		assertFix("TestAPN", Solution.SUCCESS);
	}

	@Test
	public void unreadableImsiAndBackFromTheWebPage() throws Exception {
		goodDevice("internet.example");
		// No subscriber id: the IMSI test must be a PROBLEM and the APN test IMPOSSIBLE.
		shadowOf(tm).setSubscriberId(null);
		wifi.setWifiEnabled(false);
		configure("", "");
		Flow.runTests(screen, 0);
		answer(R.string.APN_IMPOSSILBE_NOT_TELEKOM_SIM, R.string.CONTINUE);
		answer(R.string.TEST_MOBILE_INTERNET_SURFING_Q, R.string.OK);
		Activity surfing = AppLauncher.follow(screen);
		// Back must finish the web page, which makes the surfing test SKIPPED.
		surfing.onBackPressed();
		assertTrue(surfing.isFinishing());
		untilTestsDone();
		assertResults(new int[] {OK, PROBLEM, OK, OK, OK, OK, OK, IMPOSSIBLE, OK, IP, OK, OK, SKIPPED},
				screen.getString(R.string.SIM_IMSI_NULL), screen.getString(R.string.TEST_SKIPPED_MESSAGE));
	}

	@Test
	public void declinedApnRequestIsAProblemAndTheFixFailsWhereTheDeviceRefusesToWriteApns() throws Exception {
		goodDevice("wap.example");
		mobileData(true, false);
		wifi.setWifiEnabled(false);
		// Set after setUp, because the provider's onCreate resets it to true; from here on every
		// insert throws.
		Carriers.bWritable = false;
		Flow.runTests(screen, 0);
		answer(R.string.APN_BAD_INSTRUCTIONS_MESSAGE, R.string.NO);
		untilTestsDone();
		assertResults(new int[] {OK, OK, OK, OK, OK, OK, OK, PROBLEM, PROBLEM, MISSING, MISSING, MISSING, MISSING},
				screen.getString(R.string.APN_BAD_SMS_CANCELED));

		runFixes();
		assertFix("TestAPN", Solution.FAILURE);
		// The failed fix must leave the wrong APN as the only preferred row.
		assertTrue(Carriers.preferred("wap.example"));
	}

	@Test
	public void eachUrlIsMeasuredOnItsOwnAndAFractionalTimeoutIsWaitedFor() throws Exception {
		goodDevice("internet.example");
		wifi.setWifiEnabled(false);
		// The latency is the average of the URLs' own averages: about (2500 + 0) / 2 for "/slow"
		// and "/half"; the loss series waits its 0.9 s for the answers.
		configure("slow,half", "", "0.9");
		Flow.runTests(screen, 0);
		answer(R.string.TEST_MOBILE_INTERNET_SURFING_Q, R.string.OK);
		AppLauncher.follow(screen).onBackPressed();
		untilTestsDone();
		// Latency is a PROBLEM at about 1.25 s; packet loss is OK because all answers arrive
		// within 0.9 s; surfing is skipped by the back press.
		assertResults(new int[] {OK, OK, OK, OK, OK, OK, OK, OK, OK, IP, PROBLEM, OK, SKIPPED}, screen.getString(R.string.MOBILE_PACKETLOSS_QUALITY_PERFECT));
		double dLatency = (Double) Flow.test("TestMobileDataLatency").getResult().data;
		// The upper bound leaves room for the local server's overhead above the 1250 ms average.
		assertTrue("latency " + dLatency, dLatency >= 1250 && dLatency < 1450);
		assertEquals(0.0, (Double) Flow.test("TestMobileDataPacketLoss").getResult().data, 0);
	}

	@Test
	public void emergencyCallsOnlyIsNoNetworkService() throws Exception {
		goodDevice("internet.example");
		// Emergency calls only must count as no service: the service test is a PROBLEM and the
		// tests behind it lack prerequisites, while the APN test is still OK.
		service(ServiceState.STATE_EMERGENCY_ONLY);
		Flow.runTests(screen, 0);
		untilTestsDone();
		assertResults(new int[] {OK, OK, PROBLEM, MISSING, MISSING, MISSING, MISSING, OK, MISSING, MISSING, MISSING, MISSING, MISSING},
				screen.getString(R.string.MOBILE_NETWORK_SERVICE_NOTREG));
	}

	@Test
	public void unmeasurableSignalAndSkippingWhileMobileDataComesOnEachReportOnce() throws Exception {
		// No cell info and no signal reading; mobile data and Wi-Fi off.
		goodDevice("internet.example");
		// With no cell info the signal cannot be measured, and the user continues past that popup.
		shadowOf(tm).setAllCellInfo(null);
		mobileData(false, false);
		wifi.setWifiEnabled(false);
		Flow.runTests(screen, 0);
		answer(R.string.MOBILE_NETWORK_SIGNAL_UNKNOWN, R.string.CONTINUE);

		// The user turns mobile data on; the test sees it at its next check, but the user skips
		// before it closes its popup.
		answer(R.string.MOBILE_ENABLE_DIALOG_MESSAGE, R.string.OK);
		untilPopup(R.string.MOBILE_DATA_ENABLING_MESSAGE);
		mobileData(true, false);
		// Two and a half seconds of looper time, so that the test's next check runs before the
		// skip.
		Flow.idle(2500);
		Flow.tapPopup(R.string.SKIP);
		untilTestsDone();
		// Extra looper time after the end, so that a late report from the skipped test would show
		// up in the evaluations checked below.
		Flow.idle(5000);
		assertResults(new int[] {OK, OK, OK, IMPOSSIBLE, OK, OK, SKIPPED, OK, MISSING, MISSING, MISSING, MISSING, MISSING},
				screen.getString(R.string.MOBILE_NETWORK_SIGNAL_UNKNOWN), screen.getString(R.string.TEST_SKIPPED_MESSAGE));
	}

	@Test
	public void simPollsAfterAirplaneModeKeepTheirPaceAndStopWhenTheTestIsSkipped() throws Exception {
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// Gives the airplane mode settings intent a target, so that the app's request to open it
		// resolves.
		ResolveInfo airplaneSettings = new ResolveInfo();
		airplaneSettings.activityInfo = new ActivityInfo();
		airplaneSettings.activityInfo.packageName = "com.android.settings";
		airplaneSettings.activityInfo.name = "com.android.settings.AirplaneModeSettings";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), airplaneSettings);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		Flow.runTests(screen, 0);
		answer(R.string.SIM_AIRPLANE_MODE_WARNING_MESSAGE_API17, R.string.OK);

		// The user switches airplane mode off; the test's poll sees it first, then the device
		// tells that the service state changed. The SIM is searched for about 50 s.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		Flow.idle(2500);
		assertTrue(shows(R.string.SIM_CARD_BEING_DETECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
		// Forty more seconds, still within the roughly 50 s search, and the detection popup must
		// still show.
		Flow.idle(40000);
		assertTrue(shows(R.string.SIM_CARD_BEING_DETECTED));

		// The user skips the test: no SIM question follows.
		Flow.tap(screen.getWindow().getDecorView(), screen.getString(R.string.SKIP));
		untilTestsDone();
		// One more minute, past the end of the search, must bring no SIM question, because the
		// test was skipped.
		Flow.idle(60000);
		assertTrue(Flow.popupTexts(), !shows(R.string.SIM_ABSENT_MESSAGE));
		assertResults(new int[] {SKIPPED, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING});
	}

	@Test
	public void resetApnThatBringsNoDataIsAProblemAndTheTestStopsListeningForSms() throws Exception {
		runUntilTheSmsSaysTheDeviceIsNotSupported();
		// Picks the reset button on the not-supported popup instead of closing it.
		answer(R.string.APN_ERROR_DEVICE_NOT_FROM_TELEKOM, R.string.APN_FIX_CHOICE_BTN_RESET);
		answer(R.string.APN_FIX_CHOICE_RESET_MESSAGE, R.string.CONTINUE);
		// Mobile data stays down after the reset.
		answer(R.string.APN_RESET_FIX_FAILED, R.string.OK);
		untilTestsDone();
		assertResults(new int[] {OK, OK, OK, OK, OK, OK, OK, PROBLEM, PROBLEM, MISSING, MISSING, MISSING, MISSING},
				screen.getString(R.string.APN_RESET_FIX_FAILED));

		// A later SMS is no longer the test's.
		receiveSms("2330", "Sorry, your device is not supported.");
		Flow.idle(0);
		// The SMS must not bring the not-supported popup up again.
		assertTrue(!shows(R.string.APN_ERROR_DEVICE_NOT_FROM_TELEKOM));
	}
}
