/*
 * Drives the security group through its screens the way a user would. Each test sets the device
 * state through Robolectric shadows and the settings content resolver, opens the group with Flow
 * and taps an entry. It then reads the list back as text of the form "Section: feature, feature,"
 * through openList and sections. communication and wifiNetwork put the radios in one of two
 * mirrored states, so flipping them moves every communication feature between the On and Off
 * sections. back clicks the header button and idles the looper, so the next read sees the redrawn
 * screen; a feature's details can only be toggled while they are open.
 */
package de.meldalio.android.smartphonehilfe.tests.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.AppLauncher;
import de.meldalio.android.smartphonehilfe.Flow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.gui.SecurityAdvisorActivity;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The security group as the user meets it: the entries of its confirm screen, the security advisor
 * page, and for each entry the list of the features in the On, Off and Info sections, a feature's
 * details, its toggle, and the way back.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityGroupTest {

	/**
	 * The shared Robolectric application; its shadow records started activities and registered
	 * receivers, which the tests query to see what the screens did.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Resolver the tests write Secure, System and Global setting keys into; each test writes them
	 * before the entry whose list should reflect them is opened.
	 */
	private final ContentResolver settings = app.getContentResolver();

	@Test
	public void confirmScreenListsTheEntriesAndTheAdvisorOpensAfterConsent() throws Exception {
		// The confirm screen lists the group's entries; its start button stays hidden, so each
		// entry is reached only by tapping it.
		DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_SECURITY_TITLE);

		assertTrue(AppLauncher.screenTexts(screen).endsWith("\nApps\nCommunication\nData security\nSecurity advisor\n"));
		assertEquals(View.GONE, screen.findViewById(R.id.btn_confirm_tests_start).getVisibility());

		Flow.tap(screen.getWindow().getDecorView(), "Security advisor");
		assertEquals("This opens a page outside the app. Continue?\nCancel\nOK\n", Flow.popupTexts());
		Flow.tapPopup(R.string.CANCEL);
		// Cancel must start nothing, so the shadow has no recorded activity start to hand back.
		assertNull(shadowOf(app).getNextStartedActivity());

		Flow.tap(screen.getWindow().getDecorView(), "Security advisor");
		Flow.tapPopup(R.string.OK);
		// Only after OK is an activity started, and it must be the advisor page loading the URL
		// that App holds.
		Activity advisor = AppLauncher.follow(screen);
		assertTrue(advisor instanceof SecurityAdvisorActivity);
		assertEquals(App.get().sSecurityAdvisorUrl, shadowOf((WebView) advisor.findViewById(R.id.webview_help)).getLastLoadedUrl());
	}

	/** The link texts of the details are part of the Hungarian build, shown with a Hungarian locale. */
	@Test
	@Config(qualifiers = "hu-rHU")
	public void communicationShowsEachFeatureInItsSectionAndTogglesIt() throws Exception {
		// The mirrored radio state has to be in place before the group opens, so the first list
		// shows the On half of it.
		communication(true);
		DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_SECURITY_TITLE);

		assertEquals("Turned on: Wi-Fi, Wi-Fi encryption, Mobile data, Location,\nTurned off: Bluetooth, Data roaming, NFC,",
				openList(screen, "Communication", R.drawable.testcommunication));

		// Wi-Fi is switched by the app itself; the details then show the new state and its link
		Flow.tap(screen.findViewById(R.id.list_api_check_results), "Wi-Fi");
		String details = AppLauncher.screenTexts(screen);
		// The details of a feature end with its link block and a toggle button whose label names
		// the opposite of the current state.
		assertTrue(details, details.contains("Wi-Fi is on.\n\nYour phone can connect") && details.endsWith(
				"Safe use of Wi-Fi\nTips for using public and home networks: \nMore information\nTurn off\n"));
		Flow.tap(screen.getWindow().getDecorView(), "Turn off");
		// The app switches Wi-Fi itself; the idle gives the switch and the refresh of the details
		// time to run before the state is read.
		Flow.idle(2000);
		assertFalse(app.getSystemService(WifiManager.class).isWifiEnabled());
		// The run can still be saved, as it is for a restart.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(DiagnosticsController.get());
		details = AppLauncher.screenTexts(screen);
		assertTrue(details, details.contains("Wi-Fi is off.\n\nYour phone does not connect") && details.endsWith(
				"Safe use of Wi-Fi\nWhat to look for before joining a network: \nMore information\nTurn on\n"));

		// data roaming is switched in the settings the app opens
		back(screen);
		// Data roaming is not switched by the app: Turn on asks first and then opens the system's
		// roaming settings.
		Flow.tap(screen.findViewById(R.id.list_api_check_results), "Data roaming");
		Flow.tap(screen.getWindow().getDecorView(), "Turn on");
		assertEquals("Data roaming is off. Open the settings to turn it on?\nCancel\nOK\n", Flow.popupTexts());
		Flow.tapPopup(R.string.OK);
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		// Written by hand, as the user would do in the settings screen; the details must pick up
		// the new value after the idle.
		Settings.Secure.putInt(settings, Settings.Secure.DATA_ROAMING, 1);
		Flow.idle(2000);
		assertTrue(AppLauncher.screenTexts(screen).contains("Data roaming is on.\n\nAbroad, your phone uses mobile data"));

		back(screen);
		// Wi-Fi encryption has moved to Off together with Wi-Fi, although the scan still reports a
		// WPA2 network.
		assertEquals("Turned on: Mobile data, Data roaming, Location,\nTurned off: Wi-Fi, Wi-Fi encryption, Bluetooth, NFC,", sections(screen));

		// Bluetooth's details listen for connections only while they are shown.
		Flow.tap(screen.findViewById(R.id.list_api_check_results), "Bluetooth");
		// The broadcast arrives while the details are open; exactly one receiver must be
		// registered for it then, and none once they are left.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		Flow.idle(0);
		assertEquals(1, receivers(BluetoothDevice.ACTION_ACL_CONNECTED));
		back(screen);
		assertEquals(0, receivers(BluetoothDevice.ACTION_ACL_CONNECTED));
		// Second back returns to the confirm screen, so openList can tap the entry again after the
		// state is mirrored.
		back(screen);
		communication(false);
		assertEquals("Turned on: Bluetooth, Data roaming, NFC,\nTurned off: Wi-Fi, Wi-Fi encryption, Mobile data, Location,",
				openList(screen, "Communication", R.drawable.testcommunication));
	}

	/** On an open network Wi-Fi encryption is off, though Wi-Fi is connected. */
	@Test
	public void wifiEncryptionIsOffOnAnOpenNetwork() throws Exception {
		communication(true);
		// Replaces the WPA2 scan result set by communication with one that has no security
		// capabilities, leaving Wi-Fi connected.
		wifiNetwork("[ESS]");
		DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_SECURITY_TITLE);

		assertEquals("Turned on: Wi-Fi, Mobile data, Location,\nTurned off: Wi-Fi encryption, Bluetooth, Data roaming, NFC,",
				openList(screen, "Communication", R.drawable.testcommunication));
	}

	@Test
	public void appsShowEachFeatureInItsSectionWithItsDetails() throws Exception {
		// Unknown sources on and App verification off; the Information features have no on/off
		// state and stay in their section whatever is written here.
		Settings.Secure.putInt(settings, Settings.Global.INSTALL_NON_MARKET_APPS, 1);
		Settings.Secure.putInt(settings, "package_verifier_enable", 0);
		DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_SECURITY_TITLE);

		assertEquals("Turned on: Unknown sources,\nTurned off: App verification,\nInformation: Updates, Rooted device, Security rules, Child safety,",
				openList(screen, "Apps", R.drawable.testappssecurity));
		Flow.tap(screen.findViewById(R.id.list_api_check_results), "Unknown sources");
		assertEquals("\nInstalling from unknown sources is allowed.\n\nApps can be installed from outside Google Play. Such apps are not checked and may contain malware.\n"
				+ "You can change this in the Settings of your phone.\n", AppLauncher.screenTexts(screen));

		back(screen);
		// One back leaves the details for the list, the second leaves the list for the confirm
		// screen.
		back(screen);
		Settings.Secure.putInt(settings, Settings.Global.INSTALL_NON_MARKET_APPS, 0);
		Settings.Secure.putInt(settings, "package_verifier_enable", 1);
		// With both values flipped, the two switchable features swap sections while the
		// Information line stays the same.
		assertEquals("Turned on: App verification,\nTurned off: Unknown sources,\nInformation: Updates, Rooted device, Security rules, Child safety,",
				openList(screen, "Apps", R.drawable.testappssecurity));
	}

	@Test
	public void dataSecurityShowsEachFeatureInItsSectionWithItsDetails() throws Exception {
		// Visible passwords off and USB debugging on, so each lands in the section opposite to the
		// other.
		Settings.System.putInt(settings, Settings.System.TEXT_SHOW_PASSWORD, 0);
		Settings.Secure.putInt(settings, Settings.Global.ADB_ENABLED, 1);
		DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_SECURITY_TITLE);

		// Shared by both assertions, because these features have no state and never change
		// section.
		String info = "\nInformation: Screen lock, Automatic lock, SIM PIN, Storage encryption, Data backup, Selling or giving away, Lost phone, Accounts,";
		assertEquals("Turned on: USB debugging,\nTurned off: Visible passwords," + info, openList(screen, "Data security", R.drawable.testdatasecurity));
		Flow.tap(screen.findViewById(R.id.list_api_check_results), "Visible passwords");
		assertEquals("\nPasswords are hidden while typing.\n\nThe characters of your passwords are not shown on the screen.\n"
				+ "You can change this in the Settings of your phone.\n", AppLauncher.screenTexts(screen));

		back(screen);
		back(screen);
		Settings.System.putInt(settings, Settings.System.TEXT_SHOW_PASSWORD, 1);
		Settings.Secure.putInt(settings, Settings.Global.ADB_ENABLED, 0);
		assertEquals("Turned on: Visible passwords,\nTurned off: USB debugging," + info, openList(screen, "Data security", R.drawable.testdatasecurity));
	}

	/**
	 * A feature without a status method the checks know is information only, and a feature whose
	 * on-text names no string shows its info text instead.
	 */
	@Test
	public void featureWithoutKnownMethodIsInfoOnlyAndUnknownTextFallsBack() throws Exception {
		DiagnosticsActivity screen = Flow.openGroup(R.string.TEST_GROUP_SECURITY_TITLE);
		// Takes the procedure of the group's apps entry and resets it, so the list afterwards
		// holds only the three features fed to it below, as if read from XML.
		SecurityAppsTestProcedure procedure = (SecurityAppsTestProcedure) Flow.test("TestAppsSecurity").getTestProcedure();
		procedure.initialize(null);
		// A known status method with an on-text puts the feature in On; an empty method puts it in
		// Information.
		procedure.onNestedXMLElementStarted("security_feature_apps", feature("TEST_SECURITY_APPS_INFO_VERIFY_APPS",
				"TEST_SECURITY_APPS_INFO_VERIFY_APPS_DESC_ON", "", "securityCheckVerifyApps"));
		procedure.onNestedXMLElementStarted("security_feature_apps", feature("TEST_SECURITY_APPS_INFO_UPDATES", "", "TEST_SECURITY_APPS_INFO_UPDATES_DESC", ""));
		// An unknown method also yields Information, and an on-text naming no string makes its
		// details show its info text under its own title.
		procedure.onNestedXMLElementStarted("security_feature_apps", feature("TEST_SECURITY_APPS_INFO_UNKNOWN_SOURCES", "NO_SUCH_STRING",
				"TEST_SECURITY_APPS_INFO_UPDATES_DESC", "securityCheckNoSuchFeature"));

		assertEquals("Turned on: App verification,\nInformation: Updates, Unknown sources,", openList(screen, "Apps", R.drawable.testappssecurity));
		Flow.tap(screen.findViewById(R.id.list_api_check_results), "Unknown sources");
		assertEquals("\nUnknown sources\n\nInstall updates for your apps and for the system software as soon as they are offered. Updates close security gaps.\n"
				+ "You can change this in the Settings of your phone.\n", AppLauncher.screenTexts(screen));
		// The restart-tests button container stays hidden on these details.
		assertEquals(View.GONE, screen.findViewById(R.id.relstarttestsbuttoncont).getVisibility());
	}

	/**
	 * Builds the attributes a security_feature_apps element would carry; the title is sId +
	 * "_TITLE" and the off-text is the on-text with "_ON" replaced by "_OFF", so "X_DESC_ON" gives
	 * "X_DESC_OFF" and an empty on-text gives an empty off-text.
	 */
	private static AttributesImpl feature(String sId, String sInfoOn, String sInfo, String sMethod) {
		AttributesImpl atts = new AttributesImpl();
		String[][] values = {{"info_title", sId + "_TITLE"}, {"info_on", sInfoOn}, {"info_off", sInfoOn.replace("_ON", "_OFF")}, {"info", sInfo},
				{"link_text", ""}, {"link_off_text", ""}, {"telekom_offer", ""}, {"method", sMethod}, {"toggle_method", ""}};
		// Local and qualified names are the same and every value is CDATA; all the link, offer and
		// toggle values stay empty.
		for (String[] value : values) atts.addAttribute("", value[0], value[0], "CDATA", value[1]);
		return atts;
	}

	/** Turns Wi-Fi (connected to a WPA2 network), mobile data and location on or off, and Bluetooth, data roaming and NFC the other way. */
	private void communication(boolean on) {
		// Wi-Fi, mobile data and location follow on; Bluetooth, roaming and NFC get the opposite,
		// which is why one call mirrors every section.
		app.getSystemService(WifiManager.class).setWifiEnabled(on);
		wifiNetwork("[WPA2-PSK-CCMP][ESS]");
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, on));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, on));
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		// Registers the same manager for the default data subscription, so a per-subscription
		// lookup reaches the shadow whose data state is set next.
		shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		shadowOf(tm).setDataEnabled(on);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!on);
		// Roaming stored as 0 when on and 1 when off, the reverse of the radios above.
		Settings.Secure.putInt(settings, Settings.Secure.DATA_ROAMING, on ? 0 : 1);
		// NFC is declared as a feature with hardware present before the default adapter is
		// fetched, so there is an adapter to enable or disable.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(!on);
	}

	/** The network Wi-Fi is joined to, as the scan shows it with these capabilities. */
	private void wifiNetwork(String sCapabilities) {
		// The connection info and the single scan result share the SSID "Home", which ties the
		// scan's capabilities to the joined network.
		WifiManager wifi = app.getSystemService(WifiManager.class);
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(home);
		shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Home", "02:00:00:00:00:01", sCapabilities, -50, 2412)));
	}

	/**
	 * Detailed and simple state agree, both connected or both disconnected; subtype 0 and
	 * available true in either case.
	 */
	private static NetworkInfo network(int nType, boolean bConnected) {
		return ShadowNetworkInfo.newInstance(bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, nType, 0, true,
				bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Taps the entry on the group's confirm screen; returns the sections of the list it shows. */
	private static String openList(DiagnosticsActivity screen, String sEntry, int nHeaderImage) {
		// The header icon proves the tapped entry is the one shown before its sections are read.
		Flow.tap(screen.findViewById(R.id.list_confirming_tests), sEntry);
		assertEquals(nHeaderImage, shadowOf(((ImageView) screen.findViewById(R.id.reltopicon)).getDrawable()).getCreatedFromResId());
		return sections(screen);
	}

	/** Each section header of the list with the features under it. */
	private static String sections(Activity screen) {
		// Builds for instance "Turned on: Wi-Fi, NFC,\nTurned off: Bluetooth,": a newline before
		// every header but the first, and a comma after every header's colon-led features.
		StringBuilder sections = new StringBuilder();
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.list_api_check_results);
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row holds either a separator header or a feature text; whichever view is missing
			// is skipped.
			TextView header = (TextView) list.getChildAt(i).findViewById(R.id.separator);
			TextView row = (TextView) list.getChildAt(i).findViewById(R.id.feature_info_list_text);
			if (header != null) sections.append(sections.length() == 0 ? "" : "\n").append(header.getText()).append(':');
			if (row != null) sections.append(' ').append(row.getText()).append(',');
		}
		return sections.toString();
	}

	private long receivers(String sAction) {
		// Counts the app's registered receivers whose filter includes the action.
		return shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.getIntentFilter().hasAction(sAction)).count();
	}

	private static void back(Activity screen) {
		screen.findViewById(R.id.header_btn_back).performClick();
		// Runs queued work so the screen is redrawn before the caller reads it.
		Flow.idle(0);
	}
}
