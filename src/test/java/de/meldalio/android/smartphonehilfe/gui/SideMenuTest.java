/*
 * Drives the app's right-hand drawer menu under Robolectric, tapping rows by their shown title and
 * checking which screen, intent or popup each one leads to. The static helpers menu, next and
 * loadedUrl are also used by other tests. menu rebuilds each adapter row and compares its text,
 * next takes the oldest activity start the shadow application recorded, and loadedUrl reads a help
 * WebView's last URL. The tests run from the diagnostics screen, from an imprint screen with no
 * diagnostics screen alive, against a local HTTP server that serves the other-apps feed, and on
 * the web help screens. Network and package state are changed through Robolectric shadows, and
 * once a test sets the device offline it stays offline for the rest of that test.
 */
package de.meldalio.android.smartphonehilfe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.AppLauncher;
import de.meldalio.android.smartphonehilfe.Flow;
import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.control.StateSelectingTests;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.os.PreferenceUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The side menu and the screens its items open. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	/** Taps the side menu row showing this title, as the drawer shows it. */
	public static void menu(Activity screen, int nTitleResId) {
		// The drawer is looked up on whatever screen is passed in, so any activity that includes
		// R.id.right_drawer can be driven, not only the diagnostics screen.
		ListView list = (ListView) screen.findViewById(R.id.right_drawer);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are built fresh from the adapter instead of being read from the list's laid-out
			// children, so a row outside the visible area is still found; the freshly built row is
			// the view handed to performItemClick.
			View row = list.getAdapter().getView(i, null, list);
			// The match is on the exact localized title text, so if two rows showed the same text
			// the first one would always be tapped.
			if (screen.getString(nTitleResId).equals(((TextView) row.findViewById(R.id.right_menu_txt)).getText().toString())) {
				// Both position and id are passed as i, so the click handler sees the row index as
				// the item id.
				list.performItemClick(row, i, i);
				// Flow.idle(0) runs right after the click so the screen start or popup it triggers
				// exists before the caller checks for it; the method then returns without looking
				// at the remaining rows.
				Flow.idle(0);
				return;
			}
		}
		// Reached only when no row matched, so the failure message names the title that is missing
		// from the drawer.
		fail("no menu row " + screen.getString(nTitleResId));
	}

	public static Intent next() {
		// Each call removes the intent it returns from the shadow's queue, so one call after a
		// launch throws away that start and keeps later checks aligned; null means nothing was
		// started since the previous call.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String loadedUrl(Activity screen) {
		// The screen must contain R.id.webview_help, and the value is whatever URL was last given
		// to that view, not the one the page ended on.
		return shadowOf((WebView) screen.findViewById(R.id.webview_help)).getLastLoadedUrl();
	}

	@Test
	public void eachItemOpensItsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device's part: the installed APK holds classes.dex, whose time is the app's build time
		// (the resource APK here has none). The app reads its version as the process starts.
		File apk = File.createTempFile("app", ".apk");
		// The temporary APK gets one empty classes.dex entry; closing the stream at the end of the
		// try-with-resources writes the zip directory, so the file is a readable archive.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
		}
		// The package's sourceDir is pointed at that archive before App.get().onCreate() is
		// called, because the version is read at that point and would otherwise come from the
		// resource APK.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
		App.get().onCreate();
		DiagnosticsActivity screen = (DiagnosticsActivity) AppLauncher.launch();
		// The launch itself started an activity, and that start is discarded here so that next()
		// afterwards returns only what the menu rows start.
		next();

		menu(screen, R.string.TIPS_AND_TRICKS);
		// Tips first asks about leaving the app; nothing is started until OK is tapped, and only
		// then does AppLauncher.follow have a screen to return.
		assertTrue(Flow.popupTexts().contains(screen.getString(R.string.EXTERNAL_LINK_DESC)));
		Flow.tapPopup(R.string.OK);
		Activity tips = AppLauncher.follow(screen);
		assertTrue(tips instanceof SecurityAdvisorActivity);
		assertEquals("http://tips.example", loadedUrl(tips));

		menu(screen, R.string.TEST_REPORTS_LISTS_TITLE);
		// Test reports is started as an explicit component, so only its class name is compared.
		assertEquals(TestReportsListActivity.class.getName(), next().getComponent().getClassName());

		menu(screen, R.string.RATE_APP);
		// Rate starts a VIEW intent whose data is the store page for this app's own package name.
		Intent rate = next();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=de.meldalio.android.smartphonehilfe", rate.getDataString());

		menu(screen, R.string.RECOMMEND_APP_TO_FRIEND);
		// Recommend starts a chooser, so the send intent it offers is taken out of the chooser's
		// EXTRA_INTENT; Contact below works the same way.
		Intent recommend = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, recommend.getAction());
		assertEquals(screen.getString(R.string.MAIL_RECOMMENDATION_SUBJECT), recommend.getStringExtra(Intent.EXTRA_SUBJECT));

		menu(screen, R.string.OTHER_TELEKOM_APPS);
		assertEquals(TelekomRecommendedAppsActivity.class.getName(), next().getComponent().getClassName());

		// With logging to file on, the mail attaches the log, which stays private to the app: the
		// mail app is granted it through the app's provider.
		App.get().bLogToFile = true;
		// Both the file-logging flag and the saved permission to attach the log are set before the
		// tap, and Logger.dbg writes a line so the log has content whose size can be compared.
		PreferenceUtils.saveCanSendLogAttachment(true);
		Logger.dbg("SideMenuTest", "a line for the log");
		menu(screen, R.string.CONTACT);
		Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(screen.getString(R.string.MAIL_FEEDBACK_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment must be a content URI with a read grant on the intent, not a file path,
		// since the log lies in the app's private storage.
		assertEquals("content", log.getScheme());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Querying the URI through the app's own resolver must report the log file's name and its
		// length at that moment in the OpenableColumns fields.
		try (Cursor attached = app.getContentResolver().query(log, null, null, null, null)) {
			assertTrue(attached.moveToFirst());
			assertEquals(new File(Logger.getLogFilePath()).getName(), attached.getString(attached.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(new File(Logger.getLogFilePath()).length(), attached.getLong(attached.getColumnIndex(OpenableColumns.SIZE)));
		}

		// The shop finder opens only when online.
		menu(screen, R.string.TELEKOM_SHOP_FINDER);
		Activity shops = AppLauncher.follow(screen);
		assertTrue(shops instanceof TelekomShopFinderActivity);
		assertEquals("http://shops.example", loadedUrl(shops));
		// Setting the active network to null takes the device offline for the rest of this test,
		// so the second tap starts nothing and shows the offline popup instead.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		menu(screen, R.string.TELEKOM_SHOP_FINDER);
		assertNull(next());
		assertTrue(Flow.popupTexts().contains(screen.getString(R.string.CANT_OPEN_HELP_OFFLINE)));

		menu(screen, R.string.IMPRESSUM_TITLE);
		assertEquals("http://imprint.example", loadedUrl(AppLauncher.follow(screen)));

		menu(screen, R.string.INFO_SECURITY_TITLE);
		Activity privacy = AppLauncher.follow(screen);
		assertTrue(privacy instanceof DataPrivacyActivity);
		// The privacy screen loads a page bundled in the app's assets rather than a web address.
		assertEquals("file:///android_asset/help_data_privacy.html", loadedUrl(privacy));

		menu(screen, R.string.ABOUT);
		Activity about = AppLauncher.follow(screen);
		// The about screen shows the VERSION label followed by the version read from the package
		// at onCreate, here 1.0.
		assertTrue(AppLauncher.screenTexts(about).contains(screen.getString(R.string.VERSION) + " 1.0"));

		// The screens above have the menu too: Diagnostics closes them and shows the group selection.
		menu(about, R.string.SELECT_TESTS_HEADER);
		// isFinishing is checked rather than destruction, because the tap only requests the
		// finish; the controller's state confirms that the group selection is shown.
		assertTrue(about.isFinishing());
		assertTrue(DiagnosticsController.get().isInState(StateSelectingTests.class));
	}

	/** The app comes back on a screen of the menu after its process ended, so no diagnostics screen exists. */
	@Test
	public void itemsOpenTheirScreensWithoutTheDiagnosticsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The static DiagnosticsActivity.instance field is cleared through reflection, so the menu
		// finds no diagnostics screen to return to.
		Field diagnostics = DiagnosticsActivity.class.getDeclaredField("instance");
		diagnostics.setAccessible(true);
		diagnostics.set(null, null);
		// Each of these items must finish the screen it was picked from and start another one, so
		// a new imprint screen is built on every pass, because the previous one is already
		// finishing.
		for (int nItem : new int[] {R.string.RATE_APP, R.string.RECOMMEND_APP_TO_FRIEND, R.string.OTHER_TELEKOM_APPS, R.string.TELEKOM_SHOP_FINDER}) {
			Activity imprint = Robolectric.buildActivity(ImpressumActivity.class, new Intent(app, ImpressumActivity.class)).setup().get();
			menu(imprint, nItem);
			assertTrue(imprint.isFinishing());
			assertNotNull(next());
		}
		// Tips and the offline shop finder keep their screen open for the popup.
		Activity imprint = Robolectric.buildActivity(ImpressumActivity.class, new Intent(app, ImpressumActivity.class)).setup().get();
		menu(imprint, R.string.TIPS_AND_TRICKS);
		Flow.tapPopup(R.string.OK);
		// Tips still shows its popup from this screen, and tapping OK is what starts the advisor.
		assertEquals(SecurityAdvisorActivity.class.getName(), next().getComponent().getClassName());
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		menu(imprint, R.string.TELEKOM_SHOP_FINDER);
		// assertFalse confirms that only the popup appeared, while the imprint screen itself was
		// neither finished nor replaced.
		assertFalse(imprint.isFinishing());
		assertTrue(Flow.popupTexts().contains(imprint.getString(R.string.CANT_OPEN_HELP_OFFLINE)));
	}

	/** Opens Other apps from the menu with the feed link pointed at the given URL, and waits for its lists. */
	static TelekomRecommendedAppsActivity otherApps(Activity screen, String sFeedUrl) throws Exception {
		menu(screen, R.string.OTHER_TELEKOM_APPS);
		// The controller is built but not yet created, which leaves a gap for setting the private
		// link field before setup runs onCreate.
		ActivityController<TelekomRecommendedAppsActivity> controller = Robolectric.buildActivity(TelekomRecommendedAppsActivity.class, next());
		Field link = TelekomRecommendedAppsActivity.class.getDeclaredField("link");
		link.setAccessible(true);
		// The link field is overwritten with the test URL before setup, so the value is already in
		// place when the screen is created.
		link.set(controller.get(), sFeedUrl);
		controller.setup();
		// Polls up to 200 times with 25 ms sleeps, about 5 s in all, while the latest dialog is
		// showing, and calls Flow.idle on each round; the loop stops early once the dialog closes,
		// and returns even if it never does.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(25);
			Flow.idle(0);
		}
		return controller.get();
	}

	@Test
	public void otherAppsFromTheFeedOrFromTheAppItself() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress when base
		// is built; a backlog of 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", exchange -> {
			// The feed is RSS with two items: Notes has a media thumbnail and Maps has none, and
			// Notes' marketplaceId equals the package installed below, which is what files it
			// under done.
			byte[] feed = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://apps.example/mrss/\">\n  <channel>\n"
					+ "    <item>\n      <title>Notes</title>\n      <description>Write down notes.</description>\n      <link>http://apps.example/notes</link>\n"
					+ "      <marketplaceId>org.example.notes</marketplaceId>\n      <media:thumbnail url=\"http://apps.example/notes.png\"/>\n    </item>\n"
					+ "    <item>\n      <title>Maps</title>\n      <description>Find your way.</description>\n      <link>http://apps.example/maps</link>\n"
					+ "      <marketplaceId>org.example.maps</marketplaceId>\n    </item>\n  </channel>\n</rss>\n").getBytes("UTF-8");
			// The content length is the byte count of the UTF-8 bytes, because those bytes, not
			// the characters, are what is written.
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.start();
		// The latch keeps the /slow handler blocked until the test has checked the waiting state;
		// it is counted down again in finally so a failed assertion does not leave a server thread
		// hanging before stop.
		CountDownLatch answer = new CountDownLatch(1);
		try {
			Application app = RuntimeEnvironment.getApplication();
			PackageInfo notes = new PackageInfo();
			notes.packageName = "org.example.notes";
			// Only the package name is set, which is enough for org.example.notes to count as
			// installed in both the built-in list and the feed.
			shadowOf(app.getPackageManager()).installPackage(notes);
			DiagnosticsActivity screen = (DiagnosticsActivity) AppLauncher.launch();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();

			// The feed cannot be had: the apps of the app's own list.
			Activity apps = otherApps(screen, base + "/missing");
			assertEquals("Weather\nLocal forecast for the next days.\nBackup\nCopies contacts and photos to a computer.\n"
					+ "Battery Saver\nShows what uses your battery.\n", AppLauncher.texts(apps.findViewById(R.id.list_recommended_apps_notyet)));
			assertEquals("Phone Check\nChecks your phone and helps to fix problems.\nNotes\nWrite down notes and lists.\n",
					AppLauncher.texts(apps.findViewById(R.id.list_recommended_apps_done)));

			// The feed: its apps, the installed one apart.
			apps = otherApps(screen, base + "/feed");
			// The feed's items replace the built-in list completely, and their descriptions are
			// the feed's text, not the built-in one.
			assertEquals("Maps\nFind your way.\n", AppLauncher.texts(apps.findViewById(R.id.list_recommended_apps_notyet)));
			assertEquals("Notes\nWrite down notes.\n", AppLauncher.texts(apps.findViewById(R.id.list_recommended_apps_done)));
			Flow.tap(apps.findViewById(R.id.list_recommended_apps_notyet), "Maps");
			// Tapping an app that is not yet installed starts a view on that item's link.
			assertEquals("http://apps.example/maps", next().getDataString());

			// A slow feed that fails at last: the page waits behind its popup, then shows the feed kept before.
			server.createContext("/slow", exchange -> {
				try {
					// The handler blocks on the server's thread, so the app's request stays open
					// until countDown is called.
					answer.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// A length of -1 sends no body, and the 404 makes the request fail once the wait
				// ends.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			});
			menu(screen, R.string.OTHER_TELEKOM_APPS);
			ActivityController<TelekomRecommendedAppsActivity> slow = Robolectric.buildActivity(TelekomRecommendedAppsActivity.class, next());
			Field link = TelekomRecommendedAppsActivity.class.getDeclaredField("link");
			link.setAccessible(true);
			link.set(slow.get(), base + "/slow");
			slow.setup();
			// While the request hangs, the list view is not there yet; it exists only after the
			// result has been shown.
			assertNull(slow.get().findViewById(R.id.list_recommended_apps_notyet));
			answer.countDown();
			for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
				Thread.sleep(25);
				Flow.idle(0);
			}
			// The list shows Maps from the earlier /feed load; the built-in list would have shown
			// Weather, Backup and Battery Saver instead.
			assertEquals("Maps\nFind your way.\n", AppLauncher.texts(slow.get().findViewById(R.id.list_recommended_apps_notyet)));
		} finally {
			answer.countDown();
			// stop(0) shuts the server down without waiting for exchanges that are still open.
			server.stop(0);
		}
	}

	@Test
	public void webScreensShowTheirPages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (String title : new String[] {"Apps online", "Help"}) {
			// Each screen is built with only a title extra, and the header shows that title
			// unchanged.
			Activity help = Robolectric.buildActivity(WebViewHelpActivity.class, new Intent(app, WebViewHelpActivity.class).putExtra("title", title)).setup().get();
			assertEquals(title, ((TextView) help.findViewById(R.id.header_txt_title)).getText().toString());
			// Both titles load the same page, so the title extra does not choose the URL.
			assertEquals("http://apps.example/", loadedUrl(help));
		}
		Activity online = Robolectric.buildActivity(TelekomAppsOnlineActivity.class, new Intent(app, TelekomAppsOnlineActivity.class)).setup().get();
		// The apps-online screen is started without extras and loads its own fixed address.
		assertEquals("http://www.help-portal.example/go/apps-online", loadedUrl(online));
	}
}
