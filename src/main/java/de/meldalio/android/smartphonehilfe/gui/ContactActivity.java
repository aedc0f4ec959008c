package de.meldalio.android.smartphonehilfe.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.os.PreferenceUtils;

import java.io.File;

public class ContactActivity extends WTGActivity {

	private static String TAG = "ContactActivity";
	
	
	public static int	SUPPORT_TYPE_OPEN_TELEKOMSHOP	= 1;
	public static int	SUPPORT_TYPE_SEND_FEEDBACK		= 2;

	
	
	/**
	 * These are shared across instances and set by whichever Context last called
	 * initializeStaticVars. sendFeedback re-initializes them itself, so it does not depend on
	 * onCreate having run.
	 */
	private static String sSendMailTitle;
	private static String sFeedbackText;
	private static String sFeedbackSubject;
	private static String sErrNoMailClients;
	
	/**
	 * Counts taps whose gap from the previous tap is at most intervalBetweenTaps.
	 */
	private int timesTapped; //how many times the contact container was tapped in quick succession
	private long timeOfLastTap = 0; //time of the last tap in millisec
	private long intervalBetweenTaps = 1000; //max time between taps in millisec

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
        overridePendingTransition(R.anim.hold, R.anim.slide_left);

        //
        // Initialize texts
        //
		initializeStaticVars(this);
        fillTexts();

		initializeButtons();
	}
	
	
	/** 
	 * Initialize translatable strings that are static. <br>
	 * Call this at app start
	 */
	public static void initializeStaticVars(Context gui) {
		sSendMailTitle = gui.getString(R.string.SEND_MAIL_TITLE);
		sFeedbackText = gui.getString(R.string.MAIL_FEEDBACK_TEXT);
		sFeedbackSubject = gui.getString(R.string.MAIL_FEEDBACK_SUBJECT);
		sErrNoMailClients = gui.getString(R.string.ERR_NO_MAIL_CLIENTS);
	}
	
	public static void initForProblemFeedback(Context gui) {
		initializeStaticVars(gui);
		sFeedbackSubject = gui.getString(R.string.MAIL_FEEDBACK_SUBJECT_PROBLEM_REPORT);
	}


	/**
	 * Initialize texts in GUI 
	 */
	private void fillTexts() { 
		((TextView) findViewById(R.id.header_txt_title)).setText(R.string.CONTACT);

		// Show app version or build date
	    ((TextView) findViewById(R.id.txt_app_version)).setText(App.get().sAppVersionOrBuildDate);
	    
	   ((TextView) findViewById(R.id.txt_app_title)).setTypeface(App.fontTopHeader);
	}

	
	
    private void initializeButtons() {
        // Always initialize the top menu at app startup.
        App.get().initialiseTopMenu(this);
        
        findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
       });
        
        //
        // listen to repeated quick taps on the contact container
        // this toggles attaching the log file to feedback mails
        //       
        View contentView = findViewById(R.id.contactContainer);
        
        contentView.setOnTouchListener(new View.OnTouchListener() {
            
      	  @Override
      	  public boolean onTouch(View v, MotionEvent m) {
              boolean consumed = false;
              switch(m.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                  case MotionEvent.ACTION_MOVE: {
                      // DOWN must be consumed, otherwise the view gets no later events of the
                      // gesture and the ACTION_UP branch never runs.
                      consumed = true;
                      break;
                  }
                  case MotionEvent.ACTION_UP:
                  	// The first tap after a pause only resets the counter, so the toggle needs
                  	// seven taps in a row, each within 1000 ms of the last. Tap 1 sets 0 and taps
                  	// 2 to 7 count 1 to 6.
                  	if(System.currentTimeMillis() - timeOfLastTap <= intervalBetweenTaps) {
                  		timesTapped++;
                  		if(timesTapped == 6) {
                  			PreferenceUtils.saveCanSendLogAttachment(!PreferenceUtils.getCanSendLogAttachment());
                  			Toast.makeText(ContactActivity.this, "Attaching log file: " + PreferenceUtils.getCanSendLogAttachment(), Toast.LENGTH_LONG).show();
                  			// After a toggle, six more quick taps toggle the setting back.
                  			timesTapped = 0;
                  		}
                  		
                  	}
                  	else timesTapped = 0;
                  	timeOfLastTap = System.currentTimeMillis();
                      consumed = true;
                      break;
                  default:break; 
              }

              return consumed;
      	  }
      	  
      	 });        
    } 

    	

	/** 
	 * Display a dialog to ask the user if he wants to open a webview to find the nearest Telekom shop
	 * @param gui
	 */
	public static void showTelekomShopFinderDialog(final Context gui) {
		GUIUtils.showPopupBtn2(gui, R.drawable.bg_popup_neutral, 
				0, R.string.TELEKOM_SHOP_FINDER_DESC, // title, message
				0, R.string.CANCEL, R.drawable.button_neutral, new View.OnClickListener() { public void onClick(View v) { GUIUtils.dismissPopup(); }  }, // button 1
				R.string.OK, R.drawable.button_neutral, new View.OnClickListener() { public void onClick(View v) { GUIUtils.dismissPopup();  gotoShopFinder(gui); }   }, // button 2
				false);
	}
	
	
	/**
	 * The user chose the "goto shopfinder" option. He must be online, otherwise show popup that this isn't possible. <br>
	 * If he is online, display a webview with the map 
	 * @param gui
	 */
	private static void gotoShopFinder(Context gui) {
		//
		// Check if user is online
		//
		if (NetworkUtils.isOnline()) {
			// User is online: Open webview
			viewShopFinderInWebView(gui);	
		} 
		else {
			// No online connection
			GUIUtils.showPopupMessage(gui, gui.getString(R.string.CANT_OPEN_SHOPS_OFFLINE));
		}
	}
	
	
	private static void viewShopFinderInWebView(Context gui) {
		Intent i = new Intent(gui, TelekomShopFinderActivity.class);
		gui.startActivity(i);
	}
	
	
	public static void sendFeedback(Context gui) {
		initializeStaticVars(gui);
		//
		// Send support mail to app company
		//
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		// Set required fields
		emailIntent.setType("message/rfc822");
		// EXTRA_EMAIL expects a String array, even for a single recipient.
		String[] recipients = { App.get().sAppFeedbackMailAddress };	
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,sFeedbackSubject);
		
		// Set additional text
		emailIntent.putExtra(Intent.EXTRA_TEXT, addUserInfoTo(sFeedbackText,gui));
		
		// attach the app log file //
		if(App.get().bLogToFile && PreferenceUtils.getCanSendLogAttachment()) {
			String sFile = Logger.getLogFilePath();		    
		    File file = new File(sFile);		  
			// The log stays private to the app; the mail app reads it through the provider, with
			// the right to read granted for this mail alone.
			Uri uri = FileProvider.getUriForFile(gui, gui.getPackageName() + ".fileprovider", file);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Logger.dbg(TAG, "attaching file");	
		}
		
		
		try {
			// The chooser lets the user pick a mail client. If starting it throws, a toast is
			// shown instead of crashing.
			gui.startActivity(Intent.createChooser(emailIntent, sSendMailTitle));
		}
		catch (Exception ex) {
			//
			// No mail clients installed?
			//
			Logger.error(TAG,"Error when trying to send mail: ",ex); 
			Toast.makeText(gui, sErrNoMailClients, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private static String addUserInfoTo (String sFeedbackText, Context gui) {
		// Example with all reads succeeding: the text, then the dashed line, then "<model>
		// <product> <manufacturer>  v:<sw>; Android: 4.4, App: v.2.1 - 21".
		String footer = "\n\n\n------------------------\n";
		String osVersion = "?";
		String versionName = "?";
		// These defaults remain for any value not read before an exception, and the device line is
		// then left out of the footer.
		int versionCode = -1;
		try {
			// get some user info relevant to support 
			osVersion = Build.VERSION.RELEASE;
			versionName = gui.getPackageManager().getPackageInfo(gui.getPackageName(), 0 ).versionName;
			versionCode = gui.getPackageManager().getPackageInfo(gui.getPackageName(), 0 ).versionCode;


			//
			//  Gathers information about the name and the software version of the smartphone.
			// 
	        final TelephonyManager telManager = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
			footer += Build.MODEL + " " + Build.PRODUCT + " " + Build.MANUFACTURER + "  v:" +  telManager.getDeviceSoftwareVersion() + "; ";
			
			
		} catch (Exception e) {
			Logger.dbg(TAG, "can't read out user system info");
		}

		// add system information to the footer
		footer += "Android: " + osVersion + ", ";
		
		// add app version name and version code to the footer 
		footer += "App: v." + versionName + " - "+versionCode+"\n";	           

		// Add the footer to the feedback text
		return sFeedbackText + footer;
	}


    @Override
    public void onResume() {
        super.onResume();
        
        // Always initialize the top menu at activity startup.
        App.get().initialiseTopMenu(this);
    }
}
