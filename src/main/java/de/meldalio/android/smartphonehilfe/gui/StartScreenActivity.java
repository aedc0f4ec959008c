package de.meldalio.android.smartphonehilfe.gui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.StartActivity;
import de.meldalio.android.smartphonehilfe.utils.gfx.GFXUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.network.SIMUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.util.Locale;

/**
 * Launch screen: it resets the diagnostics singletons and checks airplane mode and the SIM. It
 * then hands over to DiagnosticsActivity after App.get().switchToStartScreenAfterMs.
 */
public class StartScreenActivity extends StartActivity {

	private Handler handler = new Handler();
	/**
	 * Ensures the registration as DiagnosticsActivity.startActivity happens once. onPause and
	 * doOnActivityResult clear it, so a later switch registers again.
	 */
	private boolean hasStartedDiagnostics = false;
	private String TAG = "StartScreenActivity";
	
	// delay before the "Losgehts" icon check runs
	private int showLosgehtsAfterMs = 3000;
	
	// whether the buttons are re-initialised on resume
	private boolean bMayReinitButtons = false;
	
	private long delayMillis;
	/**
	 * Grows by tick on each poll. Nothing in this class sets it back to zero, so time waited in an
	 * earlier poll counts against later ones.
	 */
	private long elapsedMs = 0;
	/**
	 * Polling interval in ms for the IMSI check.
	 */
	private long tick = 100;
		
	@Override
	public void onResume() {
		super.onResume();

		Logger.info(TAG, "onResume");

		
		if (bMayReinitButtons) {
			Logger.dbg(TAG, "reinit buttons");
			// make buttons work again...
			initButtons();
		}
	}
	
	@Override
	public void initOnFreshLaunch(Bundle savedInstanceState) {

		
		// initialise the app parameters from the raw resources
		App.get().initParamsFromRaw();
		
		Logger.dbg(TAG, "initOnFreshLaunch");

		Logger.writeUserInfoToLog();

		// abort diagnostics that may still be running
		if (DiagnosticsController.get() != null)
			DiagnosticsController.get().abortDiagnosticsBeforeClosingActivity();

		// force creation of new DiagnosticsController and Model		
		DiagnosticsController.purge();				
		DiagnosticsModel.purge();				
		
		// just to be sure:
		hasStartedDiagnostics = false;
		
		showSplashScreen();
	}
	
	@Override
	public void initOnReboot(Bundle savedInstanceState) {
		Logger.dbg("StartScreenActivity", "initOnReboot");
		// A reboot skips the splash screen and the airplane mode and SIM checks, and goes straight
		// to the start screen setup.
		setUpStartScreen();
	}

	protected void showSplashScreen() {
		setContentView(R.layout.start_screen);

		hideDummyViewForLdpi();
		
		TextView titleTxt = (TextView) findViewById(R.id.txt_app_title);
		if (titleTxt != null) {
			titleTxt.setTypeface(App.fontTopHeader);
			// The layout title is uppercased with the device's default locale.
			titleTxt.setText(titleTxt.getText().toString().toUpperCase(Locale.getDefault()));
		}
		
		performChecksAndStart();
	}
	
	/**
	 * The SIM check waits until airplane mode is handled. Each dialog button then goes on to the
	 * SIM check, to startUsingApp, or to exit.
	 */
	protected void performChecksAndStart() {
		if(NetworkUtils.isAirplaneModeOn()){
			// Only when some activity handles the airplane mode settings intent does the dialog
			// with a button that turns airplane mode off appear. Otherwise the OK/Cancel variant
			// is shown.
			if(OSUtils.isIntentAvailable(this, Settings.ACTION_AIRPLANE_MODE_SETTINGS)) {
				warnAboutAirplaneMode();
			} else {
				warnAboutAirplaneModeWithoutSettings();
			}
		} else {
			checkForTelekomSIM();
		}
	}

	protected void hideDummyViewForLdpi() {
		int nDensityDpi = this.getResources().getDisplayMetrics().densityDpi;		
		if (nDensityDpi == DisplayMetrics.DENSITY_LOW) {
		}
	}	
	
	private void checkForTelekomSIM() {
		if (SIMUtils.isImsiTelekom()) {
			startUsingApp();			
		} else {		
			warnToExitIfImsiNotTelekom();						
		}
	}

	private void warnToExitIfImsiNotTelekom() {
		// With a non-Telekom SIM the user can exit or continue anyway.
		GUIUtils.showPopupBtn2(this, R.drawable.bg_popup_bad, 0, R.string.ERROR_ONLY_TELEKOM_SIM_SUPPORTED, 0,			
			getExitResId(), R.drawable.button_neutral,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {							
					GUIUtils.dismissPopup();
					finish();
				}
			},
			R.string.START_APP, R.drawable.button_neutral, 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) { 			
					GUIUtils.dismissPopup();											
					startUsingApp();
				}},false);
	}

	private int getExitResId() {
		int exitResId = R.string.EXIT_APP;
		
		// Example: at 320 dp wide the short exit label is used; at 360 dp the normal one.
		int displayWidthDp = GFXUtils.convertPixelsToDp(App.get().nDisplayWidth); 
		
		// use the short text on narrow displays
		if (displayWidthDp < 350)
			exitResId = R.string.EXIT_APP_SHORT;
		return exitResId;
	}
	
	protected void startUsingApp() {
		// start normal app:
		
		scheduleSwitchToUsualStartScreen();		
	}

	/**
	 * The delay is read when the runnable is posted. IMSI polling may already have shortened it by
	 * the time it waited.
	 */
	private void scheduleSwitchToUsualStartScreen() {
		// load the usual StartScreen
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cleanBeforeStartingDiagnostics();				
				
				if (!hasStartedDiagnostics) {
					
					// register ourselves as the start activity of the diagnostics activity
					DiagnosticsActivity.get();
					// Only the first run after onPause or doOnActivityResult registers. A repeated
					// run just finishes and starts DiagnosticsActivity again.
					DiagnosticsActivity.startActivity = StartScreenActivity.this;
					
					hasStartedDiagnostics = true;
				}				
				
				// close this StartScreen
				finish();
				// start the actual DiagnosticsActivity
				startActivity(new Intent(StartScreenActivity.this, DiagnosticsActivity.class));
			}
		}, App.get().switchToStartScreenAfterMs);
	}
	
	private void setUpStartScreen() {
		hideShowLayoutParts(); 
		initButtons();
		showIconDelayed();
	}
	
	protected void hideShowLayoutParts() {
		
	}

	private void showIconDelayed() {
		// after a while show "losgehts" icon
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkIfViewsOverlap();
			}			
		}, showLosgehtsAfterMs);
	}
	
	protected void checkIfViewsOverlap() {

	}

	private void initButtons() {
	}
	
	protected void cleanBeforeStartingDiagnostics() {
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Pending handler runnables are dropped before exiting, so no delayed switch or IMSI poll runs
	 * afterwards.
	 */
	protected void checkIfTaskRoot() {

		// if our activity is the root of the task, closing it ends the app
		if (isTaskRoot()) {
			Logger.warn("SmartphoneHilfe/StartScreenActivity", "closing StartScreen, exiting app");
			// kill activity-less remains of this app...
			handler.removeCallbacksAndMessages(null);
			exitApp();
		}
	}

	public void updateWidget(boolean newLaunch) {
		
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// allow the diagnostics to be started again
		hasStartedDiagnostics = false;
	}

	@Override
	public void doOnActivityResult(int requestCode, int resultCode, Intent data) {
		super.doOnActivityResult(requestCode, resultCode, data);
		
		// allow the diagnostics to be started again
		hasStartedDiagnostics = false;
	}
	
	protected void warnAboutAirplaneMode() {

		// The IMSI is read once, before the dialog. Both buttons act on this value, not on a fresh
		// read.
		final String sImsi = SIMUtils.getIMSI();
		Logger.dbg(TAG, "warnAboutAirplaneMode: IMSI " + (sImsi == null ? "null" : "present"));
		int airplaneMsgId = R.string.ERROR_AIRPLANE_MODE_ACTIVE;
		
		// older Settings menus are still easy to navigate to, for them show only the short text:
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			airplaneMsgId = R.string.ERROR_AIRPLANE_MODE_ACTIVE_API17;
		
		GUIUtils.showPopupBtn2(this, R.drawable.bg_popup_neutral, 0,
				airplaneMsgId, 0, R.string.NO,
				R.drawable.button_neutral,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						// without an IMSI the SIM can not be checked
						if (sImsi == null)
							startUsingApp();
						else
							checkForTelekomSIM();
					}
				},
				R.string.YES, R.drawable.button_neutral, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						// Right after airplane mode is switched off the IMSI may still be null. So
						// with no IMSI before, the check polls instead of running at once.
						NetworkUtils.setAirplaneMode(false, StartScreenActivity.this);
						
						// without an IMSI wait until it becomes available
						if (sImsi == null)
							checkForTelekomSIMafterDelay();
						else
							checkForTelekomSIM();
					}
				},false);
		
		Logger.dbg(TAG, "warnAboutAirplaneMode done");
	}
		
	// for devices where the airplane mode settings screen is not available:
	protected void warnAboutAirplaneModeWithoutSettings() {

		final String sImsi = SIMUtils.getIMSI();
		Logger.dbg(TAG, "warnAboutAirplaneMode: IMSI " + (sImsi == null ? "null" : "present"));
		int airplaneMsgId = R.string.ERROR_AIRPLANE_MODE_ACTIVE_NOT_FOUND;
		
		GUIUtils.showPopupBtn2(this, R.drawable.bg_popup_neutral, 0,
				airplaneMsgId, 0, R.string.CANCEL,
				R.drawable.button_neutral,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						// Cancel exits the app without any SIM check.
						exitApp();
					}
				},
				R.string.OK, R.drawable.button_neutral, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						
						// without an IMSI wait until it becomes available
						if (sImsi == null)
							checkForTelekomSIMafterDelay();
						else
							checkForTelekomSIM();
					}
				},false);
		
		Logger.dbg(TAG, "warnAboutAirplaneMode done");
	}
	
	private void checkForTelekomSIMafterDelay() {
		// poll for the IMSI after airplane mode was switched off, for at most delayMillis
		delayMillis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? 10000L : 3000L;
		
		// Example: with delayMillis 10000 and tick 100 the IMSI is polled about 100 times. Then
		// startUsingApp runs without a SIM check.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// A non-null IMSI ends the polling. The SIM check then chooses between starting
				// the app and the exit dialog.
				if (SIMUtils.getIMSI() != null) {
					// yes we got a value:
					checkForTelekomSIM();
					
					Logger.info(TAG, "checking IMSI after trying to disable airplane mode");
				}
				else {
					// wait for another tick:

					if( elapsedMs < delayMillis){
						handler.postDelayed(this, tick);
						
						Logger.info(TAG, "IMSI is null, not checking it yet");
						
						// Example: a switch delay of 3000 ms drops to 2000 ms after 10 waiting
						// ticks. It is only reduced while it is at least tick, so it never goes
						// below zero.
						elapsedMs += tick;
						
						// shorten the later switch to the start screen by the time waited
						if (App.get().switchToStartScreenAfterMs >= tick)
							App.get().switchToStartScreenAfterMs -= tick;
					}
					else
						// checking for a Telekom SIM is not possible, so just start using the app
						startUsingApp();				
				}
			}
			
		};
		
		handler.postDelayed(r, tick);

	}

}
