/*
 * Application singleton that loads configuration at start-up, builds version and fingerprint
 * strings, and runs the slide-in right-hand menu that the screens share. onCreate first stores the
 * instance for get(). It then reads the raw properties file, the package and build-time info,
 * fixed preference values and the fonts, in that order, because setPreferences reads the
 * sVersionName set by the build-info step. initialiseTopMenu wires a screen's drawer list through
 * setTopMenuItems, whose click handler passes the chosen item to executeMenuChoise; that method
 * finishes or keeps the calling screen and opens the matching activity, popup or intent. saveState
 * and loadState serialise the diagnostics model and controller to a private file, and
 * prepareToDeviceReboot also sets a reboot flag in shared preferences. The server and file hooks
 * at the end log a message, return false or do nothing.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.control.StateSelectingTests;
import de.meldalio.android.smartphonehilfe.gui.ContactActivity;
import de.meldalio.android.smartphonehilfe.gui.DataPrivacyActivity;
import de.meldalio.android.smartphonehilfe.gui.ImpressumActivity;
import de.meldalio.android.smartphonehilfe.gui.SecurityAdvisorActivity;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.meldalio.android.smartphonehilfe.gui.TelekomRecommendedAppsActivity;
import de.meldalio.android.smartphonehilfe.gui.TelekomShopFinderActivity;
import de.meldalio.android.smartphonehilfe.gui.TestReportsListActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.RightMenuListAdapter;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.network.SIMUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * The fonts and several flags are static so they can be read without a context; the instance
 * fields are reached through get().
 */
public class App extends Application {
	/**
	 * fontCommon, fontHeader and fontTopHeader are assigned in setFonts during onCreate and are
	 * null until then.
	 */
	public static Typeface fontCommon;
	public static Typeface fontHeader;
	public static Typeface fontTelekomIcons;
	public static Typeface fontTopHeader;
	
	/**
	 * Built in setPreferences as the VERSION string resource, a space and sVersionName; it ends in
	 * "null" if reading the build info failed.
	 */
	public String sAppVersionOrBuildDate;
	public String sVersionName;
	/**
	 * sBuildInfo joins app name, version name, version code in parentheses and the build time in
	 * the default locale format; the timestamp string is 14 digits that makeFingerPrint cuts by
	 * position.
	 */
	public String sBuildInfo,sBuildTimestamp_yyyyMMddkkmmss;
	/**
	 * Output of makeFingerPrint; because the current time is appended, it differs on every launch
	 * even for the same build.
	 */
	public String sFingerPrintEncrypted;
	
	public static final boolean DEBUG=false;
	
	/**
	 * Both are set in initParamsFromRaw: the first from a properties key, the second from whether
	 * Build.MANUFACTURER contains the fragment tested there. If loading fails they stay false.
	 */
	public static boolean bSendBugReports = false;
	public static boolean bIsAmazonDevice = false;
	
	/**
	 * Zero until setPreferences sets it to 1800 ms.
	 */
	public int switchToStartScreenAfterMs;
	public static boolean useServerIntegration = false;
	
	public static String sPackagePrefixTests = "de.meldalio.android.smartphonehilfe.tests";
	public static String sPackagePrefixFixes = "de.meldalio.android.smartphonehilfe.fixes";
	
	/**
	 * Assigned at the very start of onCreate; get() returns null before that.
	 */
	private static App instance = null;
	
	public static boolean bSaveEachTestResultAsFile = false;
	public static boolean bParseTestsToRun = false;
	public static boolean bRunTestsAutomatically = false;
	public static boolean bSaveStatusMsgAsFile = false;
	
	/**
	 * Rebuilt on each setTopMenuItems call; its index matches the list row position that the click
	 * listener uses.
	 */
	protected ArrayList<TopMenuItem> topMenuItems = new ArrayList<TopMenuItem>();

	/**
	 * Not persisted: the field starts at 0 for each new App object, so it reads 1 after onCreate.
	 */
	public int nTimesAppStarted = 0;
	
	//save the state of the info screen
	public int nCurrentListViewPosition = 0;
	
	private String TAG = "SmarphoneHilfe / App";
	
	public String sRateAppPlayStoreLink;
	public String sAppFeedbackMailAddress;
	
	/**
	 * Holds the drawer of the screen most recently passed to initialiseTopMenu. Each call replaces
	 * it, or sets it to null when the screen has no drawer, and the menu button listener reads
	 * this field rather than a captured local.
	 */
	private DrawerLayout mDrawerLayout ;
	private ListView mRightDrawerList;
	public DrawerLayout getmDrawerLayout()
	{
		return mDrawerLayout;
	}
	 
    /**
     * Precondition: if the layout contains drawer_layout, it must also contain right_drawer and
     * header_img_menu, because both are used without a null check. Calling again on the same
     * screen rebuilds the adapter and listeners.
     */
    public void initialiseTopMenu(final Activity act) {
		// Without a diagnostics screen yet, the menu items pass null: there is no menu to set up.
		if (act == null) return;
		mDrawerLayout = (DrawerLayout) act.findViewById(R.id.drawer_layout);
		if(mDrawerLayout != null)
		{
			mRightDrawerList = (ListView) act.findViewById(R.id.right_drawer);
			// ARGB colour: alpha 0x99 is 153 of 255, so the content behind the open drawer is
			// dimmed by a roughly 60% opaque dark grey.
			mDrawerLayout.setScrimColor(Color.parseColor("#99111111"));
			setTopMenuItems(act);
			ImageView menuImg = (ImageView)act.findViewById(R.id.header_img_menu);
			// The menu icon toggles the drawer docked at Gravity.END.
			menuImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The null checks matter because a later initialiseTopMenu call on a screen
					// without a drawer sets the shared field to null while this listener is still
					// attached.
					if( mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.END)) {
						mDrawerLayout.closeDrawer(Gravity.END);
					} else if( mDrawerLayout != null ) {
						mDrawerLayout.openDrawer(Gravity.END);
					}
				}
			});
		}
		
	}
	/**
	 * HTML image tags that load asset files, used at the bottom and top of test reports.
	 */
	public String sTestReportImgBottomTag = "<img height=30 src=\"file:///android_asset/splash_telekom.png\" align=right hspace=0>";
	public String sTestReportImgTopTag = "<img style=\"padding-right: 8px; width: 48px; height: 48px; float: left;\" src=\"file:///android_asset/launch_image.png\" hspace=\"0\" vspace=\"10\">";
	
	/**
	 * You can specify a specific test group and test that will run on diagnostics start.
	 */
	public boolean bStartWithSpecificTest = false;
	public int nSpecificTestGroupID = 0;
	public int nSpecificTestID = 0;
	
	/**
	 * The logging and whitelist flags below are overwritten by initParamsFromRaw. A missing key
	 * gives Boolean.valueOf(null), which is false.
	 */
	public boolean logCatEnabled = false;
	public boolean bLogToFile = false;		//true if want to log to file
	public boolean logDeviceInfo = false;
	public boolean logWLInfo = false;
	public boolean useWhiteList = false;
	
	/**
	 * This default is kept when the property is absent or the properties file cannot be read.
	 */
	public String sIdaBuildUserName = "BUILD_USER";
	
	public boolean bApnCheckAlwaysCorrect = false;
	
	public boolean bShowProblemIconInFixesResultMsg = false;
	
	/**
	 * setPreferences assigns the same value again during onCreate.
	 */
	public int howToContactSupport = ContactActivity.SUPPORT_TYPE_OPEN_TELEKOMSHOP;
	
	public int listViewEntryHeightDp = 60;
	
	public boolean bShowPauseResumeDiagnosticsToast = true;
	public boolean bShowPauseResumeDiagnosticsToastPowerBtn = true;
	
	/**
	 * Used to inform GUI that status has been provided and group is no longer in "In progress" state
	 */
	protected boolean bShowTestgroupStatusAfterWritingReport = false;
	
	public boolean bCameraFacingBack = true;
	
	public boolean bHasHardwareMenuButton = true;
	
	public ArrayList<String> sImsiCountryAndNetwork =  new ArrayList<String>(Arrays.asList("26201"));
	
	public boolean bIgnoreAirplaneMode = false;
	
	public long nFakeTestDurationMsec = 1000l;
	
	public String sSecurityAdvisorUrl = "http://security.example";
	
	public ArrayList<String> testsToRun =  new ArrayList<String>(Arrays.asList("ALL"));
	
	public int nDisplayWidth, nDisplayHeight;
	
	public boolean bHideStatusBarOnSplashScreen = false;
	
	public boolean bShowTelekomShopFinderButton = true;
	public boolean bShowTipsntricksButton = true;
	public boolean bShowOtherappsButton = true;
	public boolean bShowDataPolicyButton = true;
	public boolean bShowSendReportButton = true;
	
	public boolean bShowBatteryLoadPiechart = true;
	
	public String sTipsAndTricksUrl = "http://tips.example";
	public String sShopFinderUrl = "http://shops.example";
	public String sImpressumUrl = "http://imprint.example";		
	public boolean bHideTopBarInShopFinder = false;

	public String sDataPrivacyUrl = "file:///android_asset/help_data_privacy.html";
	public String sRecommendedAppsWebUrl = "http://apps.example/";
	
	public static final String sPopupFileName = "popup.txt";
	public static final String sFinishedFileName = "finished.txt";
	
	/**
	 * The extra key here and the preference key in PrefKey share the same text, so either name
	 * finds the same entry.
	 */
	public static interface Extras {
		public static final String REBOOTING_DURING_TEST="REBOOT_DURING_TEST";
	};
	
	/**
	 * TIMESTAMP_STATE_SAVE is written by rememberStateSaveTimestamp; REBOOT_DURING_TEST is written
	 * as true by rememberThatRebootingDuringTest.
	 */
	public static interface PrefKey {
		public static final String REBOOT_DURING_TEST="REBOOT_DURING_TEST";
		public static final String TIMESTAMP_STATE_SAVE="TIMESTAMP_STATE_SAVE";
	};
	
	
	/**
	 * Name of the private SharedPreferences file that both remember methods write to.
	 */
	public static final String PREFS = "PREFS";
	
	/**
	 * ANDing with false makes this constant false whatever DEBUG is.
	 */
	public static final boolean TEST_TRANSIENT_SERIALIZABLE_ERRORS = DEBUG & false;
	
	/**
	 * Fills the list of top menu items.
	 */
	protected void addTopMenuItems()
	{
		// Clearing first keeps repeated initialiseTopMenu calls from adding duplicate rows.
		topMenuItems.clear();
		
		// The add order sets the on-screen order, which differs from the enum order. Each item
		// carries its ordinal, so executeMenuChoise matches by ordinal, not row. For example, the
		// third row holds TEST_RESULTS, ordinal 9.
		topMenuItems.add(new TopMenuItem(getString(R.string.SELECT_TESTS_HEADER), menuChoises.DIAGNOSTICS.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.TIPS_AND_TRICKS), menuChoises.TIPS_TRICKS.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.TEST_REPORTS_LISTS_TITLE), menuChoises.TEST_RESULTS.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.RATE_APP), menuChoises.RATE_APP.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.RECOMMEND_APP_TO_FRIEND), menuChoises.RECOMMEND.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.OTHER_TELEKOM_APPS), menuChoises.OTHER_APPS.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.CONTACT), menuChoises.CONTACT.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.TELEKOM_SHOP_FINDER), menuChoises.SHOP_FINDER.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.IMPRESSUM_TITLE), menuChoises.IMPRINT.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.INFO_SECURITY_TITLE), menuChoises.PRIVACY.ordinal()));
		topMenuItems.add(new TopMenuItem(getString(R.string.ABOUT), menuChoises.ABOUT.ordinal()));
	}
	 
	private void setTopMenuItems(final Activity act) {
				 
		addTopMenuItems();
		
        // The adapter also receives the list view it will populate.
        RightMenuListAdapter adapter = new RightMenuListAdapter(act, topMenuItems,mRightDrawerList);
        
        mRightDrawerList.setAdapter(adapter);
 
        mRightDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// pos indexes topMenuItems directly; act is the screen that built this menu,
					// not necessarily the one now in front.
					executeMenuChoise(topMenuItems.get(pos), act);
				}
        });
	}

	/**
	 * Items compare ordinals taken at runtime from this enum on both sides, so reordering the
	 * constants keeps dispatch consistent; only the row order in addTopMenuItems changes what the
	 * user sees.
	 */
	public static enum menuChoises {
		DIAGNOSTICS,
		TIPS_TRICKS,
		RATE_APP,
		RECOMMEND,
		OTHER_APPS,
		CONTACT,
		SHOP_FINDER,
		IMPRINT,
		PRIVACY,
		TEST_RESULTS,
		ABOUT
	};
	
	/**
	 * Dispatches by comparing the item's stored ordinal against each choice. An ordinal with no
	 * branch does nothing. Each branch decides on its own whether act is finished.
	 */
	private void executeMenuChoise(TopMenuItem menuItem, final Activity act)
	{
		// DIAGNOSTICS: if both the diagnostics screen and controller exist, the controller moves
		// to the test-selection state and the menu is rebuilt on that screen; otherwise a new
		// diagnostics activity is started. act stays open only if it is the diagnostics or start
		// screen.
		if (menuItem.getMenuChoise() == menuChoises.DIAGNOSTICS.ordinal()) {
			initialiseTopMenu(act);

			if((DiagnosticsActivity.get() != null) && (DiagnosticsController.get() != null)){
				DiagnosticsController.get().switchToState(StateSelectingTests.class);
				initialiseTopMenu(DiagnosticsActivity.get());
			}else{
				act.startActivity(new Intent(act, DiagnosticsActivity.class));
			}
			if(!(act instanceof DiagnosticsActivity || act instanceof StartScreenActivity) ){
				act.finish();
			}
		} else if (menuItem.getMenuChoise() == menuChoises.TIPS_TRICKS.ordinal()) {
			// The popup is attached to the diagnostics activity, not act, because act may just
			// have been finished. Without a diagnostics activity act stays open and holds it.
			final Activity host = DiagnosticsActivity.get() != null ? DiagnosticsActivity.get() : act;
			if(!(act instanceof DiagnosticsActivity) && host != act){
				act.finish();
			}
			
			// Two-button confirmation: Cancel only dismisses; OK dismisses and opens
			// SecurityAdvisorActivity, passing sTipsAndTricksUrl under the "extraUrl" key.
			GUIUtils.showPopupBtn2(host, R.drawable.bg_popup_neutral, 0, R.string.EXTERNAL_LINK_DESC,
					0, R.string.CANCEL, R.drawable.button_neutral,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GUIUtils.dismissPopup();					
					}
					}, R.string.OK,
					R.drawable.button_neutral, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							GUIUtils.dismissPopup();
							
							Intent i = new Intent(
									host,
									SecurityAdvisorActivity.class);
							
							i.putExtra("extraUrl",
									App.get().sTipsAndTricksUrl);
							
							host.startActivity(i);							
						}
					}, false);
		}
		else if(menuItem.getMenuChoise() == menuChoises.RATE_APP.ordinal())
		{
			// RATE_APP: a finishing activity can still start another one, so act is finished first
			// and then used to launch the store intent. A null diagnostics screen is handled by
			// the null guard at the top of initialiseTopMenu.
			if(!(act instanceof DiagnosticsActivity)){
				act.finish();
			}
			initialiseTopMenu(DiagnosticsActivity.get());
			rateApp(act);
		}
		else if(menuItem.getMenuChoise() == menuChoises.RECOMMEND.ordinal())
		{
			// RECOMMEND follows the same finish, rebuild and launch order as RATE_APP.
			if(!(act instanceof DiagnosticsActivity)){
				act.finish();
			}
			initialiseTopMenu(DiagnosticsActivity.get());
			recommendApp(act);
		}
		else if(menuItem.getMenuChoise() == menuChoises.OTHER_APPS.ordinal())
		{
			// OTHER_APPS uses the same sequence.
			if(!(act instanceof DiagnosticsActivity)){
				act.finish();
			}
			initialiseTopMenu(DiagnosticsActivity.get());
			showOtherApps(act);
		}
		else if(menuItem.getMenuChoise() == menuChoises.SHOP_FINDER.ordinal())
		{
			// Without a diagnostics activity act stays open for the offline message.
			if(!(act instanceof DiagnosticsActivity) && DiagnosticsActivity.get() != null){
				act.finish();
			}
			initialiseTopMenu(DiagnosticsActivity.get());
			// With showDialog false, no confirmation popup appears and the call goes straight to
			// the online check in proceedToWebPage.
			showInWebView(act,TelekomShopFinderActivity.class,false);
		}
		else if(menuItem.getMenuChoise() == menuChoises.ABOUT.ordinal())
		{
			// ABOUT opens ContactActivity through the shared finish and rebuild helper.
			startActivityFromTopMenu(act, ContactActivity.class);
		}
		else if(menuItem.getMenuChoise() == menuChoises.PRIVACY.ordinal())
		{
			
			/**
			 * If in Romania, use the webpage instead of the intro screens.
			 * This build is the "hungary" flavour.
			 */
			if("hungary".equals("romania"))
			{
				GUIUtils.showPopupBtn2(act, R.drawable.bg_popup_neutral, 0, R.string.EXTERNAL_LINK_DESC,
						0, R.string.CANCEL, R.drawable.button_neutral,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GUIUtils.dismissPopup();					
						}
						}, R.string.OK,
						R.drawable.button_neutral, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GUIUtils.dismissPopup();
								
								Intent privacyIntent = new Intent(Intent.ACTION_VIEW, 
										Uri.parse("http://docs.google.com/gview?embedded=false&url="+get().sDataPrivacyUrl));
				
								act.startActivity(privacyIntent);
								
							}
							}, false);		
				
			}
			else
			{
				startActivityFromTopMenu(act, DataPrivacyActivity.class);
			}
		}
		else if(menuItem.getMenuChoise() == menuChoises.IMPRINT.ordinal())
		{
			startActivityFromTopMenu(act, ImpressumActivity.class);
		}
		else if(menuItem.getMenuChoise() == menuChoises.CONTACT.ordinal())
		{
			// CONTACT neither finishes act nor rebuilds the menu; sending is delegated to
			// ContactActivity.sendFeedback.
			ContactActivity.sendFeedback(act);
		}
		else if(menuItem.getMenuChoise() == menuChoises.TEST_RESULTS.ordinal())
		{
			// TEST_RESULTS opens the report list through the shared helper.
			startActivityFromTopMenu(act, TestReportsListActivity.class);
		}
	}

	/**
	 * This method should start the activity given as parameter
	 * @param act Activity from which the button within the top menu was pressed
	 * @param actToStart Class of activity which should be started
	 */
	protected void startActivityFromTopMenu(Activity act, Class actToStart)
	{
		if(!(act instanceof DiagnosticsActivity || act instanceof StartScreenActivity)){
			act.finish();
		}
		if(DiagnosticsActivity.get() != null){
			initialiseTopMenu(DiagnosticsActivity.get());
		}else{
			initialiseTopMenu(act);
		}
		act.startActivity(new Intent(act, actToStart));
	}
	
	private void rateApp(Activity act){
		// Uri.parse runs outside the try, so only failures from startActivity, such as no app
		// handling the link, reach the error popup.
		String link = App.get().sRateAppPlayStoreLink;
		
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse(link)
				);

		try
		{
			act.startActivity(rateIntent);
		}
		catch(Exception e)
		{
			// The popup is shown on the application context, not on act, which may already be
			// finishing.
			GUIUtils.showPopupError(App.get(),getString(R.string.ERROR_NO_MARKET_APP));
		}
	}
	
	private void recommendApp(Activity act){
		String sSendMailTitle = getString(R.string.SEND_MAIL_TITLE); 
		
		Spanned sRecommendationText = Html.fromHtml(getString(R.string.MAIL_RECOMMENDATION_TEXT));
		String sRecommendationSubject = getString(R.string.MAIL_RECOMMENDATION_SUBJECT); 

		String sErrNoMailClients = getString(R.string.ERR_NO_MAIL_CLIENTS);
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle mail.
		emailIntent.setType("message/rfc822");
		String[] recipients = new String[]{"" };

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sRecommendationSubject);
		// The body is a Spanned built from an HTML string resource, so its formatting reaches mail
		// apps that accept styled text.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sRecommendationText);

		try {
			// The chooser always shows the titled picker; ActivityNotFoundException, when no app
			// can handle the intent, becomes a short toast.
			act.startActivity(Intent.createChooser(emailIntent, sSendMailTitle));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(act, sErrNoMailClients, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void showOtherApps(Activity act){
		// This build is the "hungary" flavour.
		if("hungary".equals("macedonia")){
			Intent otherAppsIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("https://play.google.com/store/apps/developer?id=Makedonski+Telekom+AD+Skopje&hl=en")
					);

			try
			{
				act.startActivity(otherAppsIntent);
			}
			catch(Exception e)
			{
				GUIUtils.showPopupError(App.get(),getString(R.string.ERROR_NO_MARKET_APP));
			}
		} else if("hungary".equals("slovakia")){
			Intent i = new Intent(Intent.ACTION_VIEW).setData(
					Uri.parse("http://apps-sk.example/mobilne-aplikacie"));
			act.startActivity(i);
		}
		else{
			// Starts the recommended-apps activity from act; unlike rateApp, this call has no
			// exception handling.
			act.startActivity(new Intent(act, TelekomRecommendedAppsActivity.class));
		}
	}
	
		
	private void showMyReports(Activity act){
		act.startActivity(new Intent(act, TestReportsListActivity.class));
	}
	
	/**
	 * With showDialog true, a confirmation popup is shown on the diagnostics screen and OK
	 * continues to proceedToWebPage; with false the page step runs at once. SHOP_FINDER passes
	 * false.
	 */
	private void showInWebView(final Activity act,final Class<?> className, boolean showDialog){
		
		if(showDialog){
			GUIUtils.showPopupBtn2(DiagnosticsActivity.get(), R.drawable.bg_popup_neutral, 0, R.string.SMARTPHONE_HELP_DESC,
					0, R.string.CANCEL, R.drawable.button_neutral,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GUIUtils.dismissPopup();					
					}
					}, R.string.OK,
					R.drawable.button_neutral, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							GUIUtils.dismissPopup();
							proceedToWebPage(act, className);
							
						}
					}, false);
		}
		else
		{
			proceedToWebPage(act, className);
		}
	}
	
	/**
	 * Finishes act unless it is the diagnostics screen, then starts the target class. The intent
	 * is built with the application as context, and act starts it.
	 */
	private void viewPageInWebView(Activity act,Class<?> className){
		if( !(act instanceof DiagnosticsActivity)){
			act.finish();
		}
		act.startActivity(new Intent(App.this, className));
	}
	private void proceedToWebPage(Activity act,Class<?> className)
	{
		// When offline, the page is not opened and a message is shown on the diagnostics screen
		// instead, or on act while there is none.
		if(NetworkUtils.isOnline()){
			// Only when isOnline reports true is the page activity opened.
			viewPageInWebView(act, className);
		}else{
			GUIUtils.showPopupMessage(DiagnosticsActivity.get() != null ? DiagnosticsActivity.get() : act, getString(R.string.CANT_OPEN_HELP_OFFLINE));
		}
	}
	
	/**
	 * Returns the instance stored in onCreate, or null if onCreate has not run yet in this
	 * process.
	 */
	public static App get() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the init calls, because setPreferences passes App.get() to
		// ViewConfiguration.get and would otherwise pass null.
		instance = this;
		
		initParamsFromRaw();
		// Runs before setPreferences so that sVersionName is set when sAppVersionOrBuildDate is
		// composed.
		tryReadOutBuildInfo();
		setPreferences();
		setFonts();
		
		// Incremented once per onCreate; see the field for why it reads 1.
		nTimesAppStarted++;

		Logger.dbg("SmarphoneHilfe/App", "App created, n=" + nTimesAppStarted);
		Logger.dbg("SmarphoneHilfe/App", "BuildInfo: " + sBuildInfo);
		Logger.dbg("SmarphoneHilfe/App", "BuildTimestamp: " + sBuildTimestamp_yyyyMMddkkmmss);
		Logger.dbg("SmarphoneHilfe/App", "VersionName: " + sVersionName);
		Logger.dbg("SmarphoneHilfe/App", "Fingerprint: " + sFingerPrintEncrypted);
		  
	}

	protected void setFonts()
	{
		// fontCommon and fontHeader load the same asset file as separate Typeface objects.
		fontCommon = Typeface.createFromAsset(getAssets(),"fonts/TelekomGroteskNor_font.ttf"); 		
		fontHeader = Typeface.createFromAsset(getAssets(),"fonts/TelekomGroteskNor_font.ttf");
		fontTopHeader = Typeface.createFromAsset(getAssets(),"fonts/TeleGroteskHeadline_Ultra.ttf");
	}
	
	/**
	 * Reads the app_config raw resource as a Java properties file. Boolean.valueOf is true only
	 * for the text "true", ignoring case, so any other or missing value gives false. Any exception
	 * is logged, and fields assigned before the failure keep their new values.
	 */
	public void initParamsFromRaw()
	{
		
		try {
			Properties prop = new Properties();
		    InputStream inputStream = getResources().openRawResource(R.raw.app_config);
	
		    prop.load(inputStream);
		    
		    // get the property values
		    this.logCatEnabled = Boolean.valueOf(prop.getProperty("is_writing_to_logcat"));
		    this.bLogToFile = Boolean.valueOf(prop.getProperty("is_writing_to_file"));
		    this.logDeviceInfo = Boolean.valueOf(prop.getProperty("is_adding_device_info"));
		    this.logWLInfo = Boolean.valueOf(prop.getProperty("is_displaying_whitelist_info"));
		    this.useWhiteList = Boolean.valueOf(prop.getProperty("use_whitelists_in_tests"));
		    this.sIdaBuildUserName = prop.getProperty("ida_user_name_for_this_build","BUILD_USER");
		    bSendBugReports = Boolean.valueOf(prop.getProperty("is_sending_crash_info_to_crittercism"));
		    // Evaluated inside the try, so a failure to load the properties leaves bIsAmazonDevice
		    // false even on a matching device.
		    bIsAmazonDevice = Build.MANUFACTURER.contains("mazon");
		    
		    inputStream.close();
	    } catch (Exception e) {
	    	Logger.error(TAG,"can't get Info from file", e);
	    } 
	    
		 
	}

	
	/**
	 * Assigns fixed values on each call, replacing anything set earlier, including the statics.
	 */
	protected void setPreferences()
	{
		useServerIntegration = false;
		sPackagePrefixTests = "de.meldalio.android.smartphonehilfe.tests";
		sPackagePrefixFixes = "de.meldalio.android.smartphonehilfe.fixes";
		switchToStartScreenAfterMs = 1800; // wait switchToStartScreenAfterMs milliseconds before switching to start screen
		sAppFeedbackMailAddress = "feedback@app.example";
		sRateAppPlayStoreLink = "https://play.google.com/store/apps/details?id=de.meldalio.android.smartphonehilfe"; 

		sAppVersionOrBuildDate = getString(R.string.VERSION) + " " + sVersionName;
		
		howToContactSupport = ContactActivity.SUPPORT_TYPE_OPEN_TELEKOMSHOP;
		
		// hasPermanentMenuKey needs API 14 or higher, which is what "above HONEYCOMB_MR2" selects;
		// on older systems the field keeps its default true.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
			bHasHardwareMenuButton = ViewConfiguration.get(App.get()).hasPermanentMenuKey();
		}
		testsToRun.add("ALL");
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		Logger.dbg(TAG, "!! onLowMemory called");
	}
	
	
	/**
	 * Catching here lets onCreate continue when package or timestamp lookup fails; sBuildInfo,
	 * sVersionName and the timestamp and fingerprint fields then stay null.
	 */
	private void tryReadOutBuildInfo()
	{
		try {
			readOutBuildInfo();
		} catch (Exception ex) {
			Logger.error("App","Failed to read out build info");
			if (ex!=null) Logger.error("App","Failed to read out build info. Error: " + ex.getMessage());
		}
	}
	
	private void readOutBuildInfo() throws PackageManager.NameNotFoundException, IOException
	{
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		// Flags of 0 request only the basic package info: version name and code.
		pi = pm.getPackageInfo(getPackageName(), 0);
		long nApkBuildTimestamp = OSUtils.getAppBuildTimestamp();
		
		GregorianCalendar buildDate = new GregorianCalendar();
		buildDate.setTimeInMillis(nApkBuildTimestamp);
		
		// Uses the default locale's short date-time style; this text is for display only, while
		// the fixed-pattern string below is the one that is parsed.
		String sApkBuildTimestamp = SimpleDateFormat.getInstance().format(buildDate.getTime());

		StringBuilder sbBuildInfo = new StringBuilder(); 
		sbBuildInfo.append(getString(R.string.app_name)).append(" ").append(pi.versionName);
		sbBuildInfo.append(" (").append(pi.versionCode).append(")");
		sbBuildInfo.append(" ").append(sApkBuildTimestamp);
		
		sBuildInfo = sbBuildInfo.toString();
		
		// Pattern gives 4 year digits, then 2 each for month, day, hour, minute and second, 14 in
		// total; makeFingerPrint relies on these positions.
		sBuildTimestamp_yyyyMMddkkmmss = DateFormat.format("yyyyMMddkkmmss", buildDate).toString();
		
		sVersionName = pi.versionName;
		
		sFingerPrintEncrypted = makeFingerPrint(sBuildTimestamp_yyyyMMddkkmmss);
	}
	
	
	/**
	 * Cuts the 14-digit timestamp into year (0-4), month (4-6), day (6-8) and time (8-end),
	 * transforms each and joins them with the letters A to D as separators, then adds the current
	 * millis and E. The output order is year, month, time, day. Input shorter than 8 characters or
	 * with non-digits throws, and tryReadOutBuildInfo catches it.
	 */
	private String makeFingerPrint(String sBuildTimestamp)
	{
		String sFingerPrint, sPart1, sPart2, sPart3, sPart4, sPartEncrypted;
		
		String syyyy; double dYears; 
		String sMonths; double dMonths;
		String sHMS;   long dMs;
		String sDays; long dDays;
		
		syyyy = sBuildTimestamp.substring(0, 4);
		dYears = Long.valueOf(syyyy);
		// The year is multiplied as a double, so the text is Java's double form of year times 0.3.
		sPartEncrypted = String.valueOf(dYears * 0.3) + "A";  // easy
		sPart1 = sPartEncrypted;
		
		sMonths = sBuildTimestamp.substring(4, 6);
		dMonths = Long.valueOf(sMonths);
		// Month "04" becomes 4 × 1.5 = 6.0, giving "6.0B".
		sPartEncrypted = String.valueOf(dMonths * 1.5) + "B";	// easy 
		sPart2 = sPartEncrypted;
		
		sHMS = sBuildTimestamp.substring(8);
		dMs = Long.valueOf(sHMS);
		// The six time digits are squared as a long: "120000" gives 14400000000, so
		// "14400000000C". The maximum, 999999 squared, is about 10^12 and fits in a long.
		sPartEncrypted = String.valueOf(dMs * dMs) + "C";	// easy 
		sPart3 = sPartEncrypted;
		
		sDays= sBuildTimestamp.substring(6,8);
		dDays = Long.valueOf(sDays);
		// Day "12" becomes 48, giving "48D".
		sPartEncrypted = String.valueOf(dDays * 4) + "D";	// easy 
		sPart4 = sPartEncrypted;
		
		// current time makes the fingerprint unique per start
		sPart4 += String.valueOf(System.currentTimeMillis()) + "E";
		
		sFingerPrint = (sPart1 + sPart2 + sPart3 + sPart4);
		
		return(sFingerPrint);
	}


	/**
	 * MODE_PRIVATE replaces any earlier savedState.ser. The model and controller are taken from
	 * their get() calls at this moment. Any exception propagates to the caller, and the timestamp
	 * is recorded only after the object has been written and both streams closed.
	 */
	public void saveState() throws Exception
	{
		FileOutputStream fileSavedState = openFileOutput("savedState.ser", MODE_PRIVATE);
		ObjectOutputStream oosOutput = new ObjectOutputStream(fileSavedState);
		
		Logger.dbg("App","saving state...");
		
		StateSave stateSave = new StateSave();
		stateSave.model = DiagnosticsModel.get();
		stateSave.controller = DiagnosticsController.get();
		
		oosOutput.writeObject(stateSave);
		oosOutput.close();
		fileSavedState.close();
		
		Logger.dbg("App","saving timestamp");
		
		rememberStateSaveTimestamp();
		
		Logger.dbg("App","saved state successfully");
		
	}
	
	private void rememberStateSaveTimestamp()
	{
		SharedPreferences prefs = this.getSharedPreferences(App.PREFS,  MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putLong(PrefKey.TIMESTAMP_STATE_SAVE, System.currentTimeMillis());

		// commit writes synchronously, so the timestamp is stored when this returns.
		editor.commit();
	}

	/**
	 * Fails with FileNotFoundException if saveState never succeeded, and with ClassCastException
	 * if the file holds another type. The model is restored before the controller. Exceptions
	 * propagate to the caller.
	 */
	public void loadState() throws Exception
	{
		StateSave stateSave;
		
		FileInputStream fileSavedState = openFileInput("savedState.ser");
		ObjectInputStream oisInput = new ObjectInputStream(fileSavedState);
		
		Logger.dbg("App","loading state...");
		
		stateSave = (StateSave) oisInput.readObject();
		
		DiagnosticsModel.loadFromStateSave(stateSave);
		DiagnosticsController.loadFromStateSave(stateSave);
		
		Logger.dbg("App","loaded state successfully");
		
		oisInput.close();
		fileSavedState.close();
		
	}

	/**
	 * Serialisable wrapper written and read as one object by saveState and loadState.
	 */
	public static class StateSave extends SerializableObject {
		/**
		 * Fixed serial UID: a saved file reads back only while this value and the class stay
		 * compatible; otherwise readObject throws InvalidClassException.
		 */
		private static final long serialVersionUID = 1543940862973695556L;
		
		public DiagnosticsModel model;
		public DiagnosticsController controller;
		
		@Override
		protected void initializeTransientFields() {
			// no transient fields to initialise
		}
	}
		
		/**
		 * saveState runs first, so if it throws, the reboot flag is not set and the state is not
		 * marked as a test-time reboot.
		 */
		public void prepareToDeviceReboot() throws Exception {
			saveState();
			rememberThatRebootingDuringTest();
		}
		
		private void rememberThatRebootingDuringTest() {
			// Uses the same PREFS file as the timestamp.
			SharedPreferences prefs = this.getSharedPreferences(App.PREFS,  MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putBoolean(PrefKey.REBOOT_DURING_TEST, true);

			editor.commit();
		}



		


	/**
	 * useServerIntegration is false after setPreferences, and this hook only logs.
	 */
	public void broadcastSessionFinish() {
		Logger.dbg(TAG, "This app doesn't support server integration. No finish broadcast sent.");
	}
	
	/**
	 * Only logs; currentTest is not read.
	 */
	public void broadcastTestCompletion(Test currentTest) {
		Logger.dbg(TAG, "This app doesn't support server integration. No test broadcast sent.");
	}
	
	/**
	 * Returns false whatever arguments are passed, after logging.
	 */
	protected boolean tryToStartService(boolean res, Activity diagActivity) {
		Logger.dbg(TAG, "This app doesn't support server integration. No service started.");
		
		return false;
	}
	
	
	/**
	 * Delegates directly to SIMUtils.isImsiTelekom.
	 */
	public boolean isImsiValid() {
		return SIMUtils.isImsiTelekom();
	}
	
	
	/**
	 * Only logs; currentTest is not read.
	 */
	public void saveTestResultAsFile(Test currentTest) {
		Logger.dbg(TAG, "This app doesn't save individual test results.");
	}

	/**
	 * None of the arguments are used; the method only logs.
	 */
	public void saveStatusFile(String fileName, String templateId, String strToStore) {
		Logger.dbg(TAG, "This app doesn't save popup contents.");
	}

	/**
	 * Empty body: the call has no effect.
	 */
	public void deleteStatusFile(String fileNameTemp) {
		
	}
	
	/**
	 * Only logs; testsToRun keeps the values set in code.
	 */
	public void parseTestsToRun() {
		Logger.dbg(TAG, "The app doesn't use testsToRun.txt");
	}
	
	/**
	 * Only logs; no folder is created.
	 */
	public void createFolderForConfigFiles() {
		Logger.dbg(TAG, "The app doesn't create folder for temp files");
	}
	/**
	 * Only logs; no folder is created.
	 */
	public void createFolderForTestResults() {
		Logger.dbg(TAG, "The app doesn't save test results in files");		
	}
	

}
