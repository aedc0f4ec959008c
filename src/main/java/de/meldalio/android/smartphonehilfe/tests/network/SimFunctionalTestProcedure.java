/*
 * Checks that a usable SIM card is present, dealing with airplane mode first. If airplane mode is
 * on and the App flag does not say to ignore it, run shows a popup that lets the user skip or have
 * the app switch airplane mode off. Otherwise run checks the SIM right away. After the switch, a
 * service-state receiver and a Handler poll both watch for airplane mode to clear, and
 * alreadyClosedPopup lets only the first to see it start SIM polling. SIM polling retries until
 * the SIM is ready or network-locked, or until the time limit passes. If the SIM never shows up,
 * the user is asked whether one is inserted and, after the app prepares for a reboot, is told to
 * insert or reinsert it. resumeAfterBoot then reports either success or a broken SIM.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.network.SIMUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class SimFunctionalTestProcedure extends TestProcedure {

	private static final long serialVersionUID = -6999970285242779037L;

	/**
	 * Transient fields are not serialized with the procedure, so these objects are rebuilt in
	 * initializeTransientFields.
	 */
	private transient Handler handler;
	private transient BroadcastReceiver networkStateChangeBroadcastReceiver;
	private transient Runnable runnableOnAirplaneModeDisabled;
	private transient Runnable runnableWaitSimDetected;

	/**
	 * Only this limit is read from XML in initialize; the SIM limit and both retry intervals keep
	 * their defaults.
	 */
	private int secWaitMaxForAirplaneOff = 15; 	// configurable via XML
	private int secWaitMaxForSim = 50;
	/**
	 * Elapsed-time counters in seconds, increased by one retry interval on each poll that fails,
	 * and compared against the limits above.
	 */
	private int secWaitedForAirplaneOff = 0;
	private int secWaitedForSim = 0;

	// how long to wait between tries
	private int secWaitBetweenTriesAirplane = 2;
	private int secWaitBetweenTriesSIM = 4;
	/**
	 * Set by whichever of the receiver or the airplane poll first finds airplane mode off, so the
	 * SIM check starts only once.
	 */
	boolean alreadyClosedPopup = false;
	boolean simDetectedInTimer = false;

	private String TAG = "SmartphoneHilfe/Sim functional test";

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	public void initialize(Attributes atts) {
		// The attribute is parsed with Integer.valueOf, so a non-numeric value throws
		// NumberFormatException here.
		secWaitMaxForAirplaneOff = Integer.valueOf(XMLUtils.getAttribute(atts, "wait_sec_airplane_off", "SimFunctional"));
	}

	@Override
	public void onNestedXMLElementStarted(String name, Attributes atts) {
	}

	@Override
	public void onNestedXMLElementEnded(String name) {
	}

	@Override
	public void verify() throws ConfigurationException {
		// A limit of zero or less would fail the first poll at once: with 0, the counter becomes
		// 2, which is greater than 0.
		if (secWaitMaxForAirplaneOff <= 0)
			throw new ConfigurationException("'wait_sec_airplane_off' must be > 0 in SimFunctionalTest!");
	}

	/**
	 * RUN method
	 */
	@Override
	public void run() {
		
		// Airplane mode is handled only when the App flag bIgnoreAirplaneMode is false; otherwise
		// the SIM is checked directly.
		if (!App.get().bIgnoreAirplaneMode && NetworkUtils.isAirplaneModeOn()) {
			if (NetworkUtils.isAirplaneModeOn()) {
				// Whether some activity can handle the airplane-mode settings intent decides
				// between a popup that can switch the mode off and one that can only skip.
				boolean isFlightModeAvailable = OSUtils.isIntentAvailable(DiagnosticsActivity.get(), Settings.ACTION_AIRPLANE_MODE_SETTINGS);

				if (isFlightModeAvailable)
					showAirplaneModeWarning();
				else
					showAirplaneModeWarningWithoutSettings();
			}
		} else
			doSIMCardCheck();
	}

	private void showAirplaneModeWarning() {
		int nAirplaneMsgId = R.string.SIM_AIRPLANE_MODE_WARNING_MESSAGE;

		// On API 17 (JELLY_BEAN_MR1) and later, a separate message resource is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			nAirplaneMsgId = R.string.SIM_AIRPLANE_MODE_WARNING_MESSAGE_API17;

		// Show the error popup - pass button 1 and 2
		GUIUtils.showPopupBtn2(
				DiagnosticsActivity.get(), 
				R.drawable.bg_popup_neutral, 
				0, 
				nAirplaneMsgId, 
				0, 
				R.string.SKIP, 
				R.drawable.button_neutral, 
				new View.OnClickListener() {
					// Specify what happens when the skip button is pressed
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();

						// Report the skip
						test.onSkipped();
					}
				}, 
				R.string.OK, 
				R.drawable.button_neutral, 
				new View.OnClickListener() {
					// Specify what hapens when the continue button is pressed
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						showIndeterminateProgress(R.string.SIM_AIRPLANE_MODE_TURNING_OFF);

						// The receiver is registered before the mode is changed, so a
						// service-state broadcast triggered by the switch is not missed.
						registerWaitingReceiver();

						Logger.dbg("SIM functional test", "Turning off flight mode");
						NetworkUtils.setAirplaneMode(false, DiagnosticsActivity.get());
						// The first airplane poll runs after secWaitBetweenTriesAirplane seconds,
						// 2 by default, given to postDelayed in milliseconds.
						handler.postDelayed(runnableOnAirplaneModeDisabled, secWaitBetweenTriesAirplane * 1000);
					}
				},
				false);
	}

	/**
	 * Both buttons skip the test, because without the settings screen this popup offers no way to
	 * continue.
	 */
	private void showAirplaneModeWarningWithoutSettings() {
		GUIUtils.showPopupBtn2(
				DiagnosticsActivity.get(), 
				R.drawable.bg_popup_neutral, 
				0, 
				R.string.ERROR_AIRPLANE_MODE_ACTIVE_NOT_FOUND_TESTS, 
				0, 
				R.string.SKIP, 
				R.drawable.button_neutral, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						test.onSkipped();
					}
				}, 
				R.string.OK, 
				R.drawable.button_neutral, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						test.onSkipped();
					}
				},
				false);
	}

	private void registerWaitingReceiver() {
		// Register a notification of SIM detection when network service gets ready
		IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
		// Called on every service-state change; only the first one seen with airplane mode off
		// acts, because alreadyClosedPopup is then set.
		networkStateChangeBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Logger.dbg(TAG, "Network service state changed");

				if (!NetworkUtils.isAirplaneModeOn() && !alreadyClosedPopup) { // Code executes only one time
					Logger.dbg(TAG, "Airplane mode is off");
					GUIUtils.dismissPopup();
					alreadyClosedPopup = true;
					// Cancels the pending airplane poll so that it cannot start a second SIM
					// check.
					handler.removeCallbacks(runnableOnAirplaneModeDisabled);

					waitAndDoSIMCardCheck();
				}
			}
		};
		DiagnosticsActivity.get().registerReceiver(networkStateChangeBroadcastReceiver, intentFilter);
	}

	private void waitAndDoSIMCardCheck() {
		// A SIM that is already ready or network-locked is reported at once, with no polling.
		if (SIMUtils.isSimReadyOrNetlocked())
			reportResultSIMIsOK();
		else {
			GUIUtils.dismissPopup();
			showIndeterminateProgress(R.string.SIM_CARD_BEING_DETECTED);
			// Removes the airplane poll again, which covers the case where the receiver reached
			// this point first.
			handler.removeCallbacks(runnableOnAirplaneModeDisabled);

			// Wait before try to detect SIM state
			handler.postDelayed(runnableWaitSimDetected, secWaitBetweenTriesSIM * 1000);
		}
	}

	/**
	 * Each failed check adds one interval to the counter. With the defaults of 4 and 50 seconds,
	 * the 12th failure leaves 48, so another try is scheduled. The 13th failure makes it 52, which
	 * is over 50, so polling stops and the user is asked about the SIM, about 52 seconds after the
	 * first delay started.
	 */
	private void runSimDetectMethod() {
		
		Logger.dbg(TAG, "Checking if SIM detected, " + (secWaitMaxForSim - secWaitedForSim) + " more seconds");
		
		if (SIMUtils.isSimReadyOrNetlocked()) {
			Logger.dbg(TAG, "SIM detected in Runnable");
			GUIUtils.dismissPopup();
			// Passing null removes every pending runnable on this handler, including any airplane
			// poll still queued.
			handler.removeCallbacksAndMessages(null);
			reportResultSIMIsOK();
		} else { // SIM not detected
			secWaitedForSim += secWaitBetweenTriesSIM;

			if (secWaitedForSim > secWaitMaxForSim) {
				Logger.error(TAG, "couldn't enable SIM card");
				GUIUtils.dismissPopup();
				askUserIfSIMThere();
				handler.removeCallbacksAndMessages(null);
			} else {
				Logger.dbg(TAG, "Checking if SIM detected, another try");
				handler.postDelayed(runnableWaitSimDetected, secWaitBetweenTriesSIM * 1000);
			}
		}
	}

	@Override
	protected void initializeTransientFields() {
		// The no-argument Handler binds to the Looper of the thread calling this method, so both
		// runnables run on that thread.
		handler = new Handler();
		// Wait for Airplane Mode to be disabled
		runnableOnAirplaneModeDisabled = new Runnable() {
			@Override
			public void run() {

				if (NetworkUtils.isAirplaneModeOn()) {
					secWaitedForAirplaneOff += secWaitBetweenTriesAirplane;

					// With the defaults of 2 and 15 seconds, the 8th poll that still finds
					// airplane mode on raises the counter to 16, which is over 15, and the test is
					// marked impossible about 16 seconds after the switch.
					if (secWaitedForAirplaneOff > secWaitMaxForAirplaneOff) {
						Logger.error(TAG, "couldn't disable airplane mode");
						GUIUtils.dismissPopup();
						onFailedToTurnOffAirplaneMode();
					} else
						handler.postDelayed(runnableOnAirplaneModeDisabled, secWaitBetweenTriesAirplane * 1000);
				} else {
					Logger.error(TAG, "airplane mode successfully disabled");
					GUIUtils.dismissPopup();
					// A later service-state broadcast must not start a second SIM check.
					alreadyClosedPopup = true;
					handler.removeCallbacks(runnableOnAirplaneModeDisabled);

					waitAndDoSIMCardCheck();
				}
			}
		};

		// Wait for SIM card to be detected
		runnableWaitSimDetected = new Runnable() {
			@Override
			public void run() {
				runSimDetectMethod();
			}
		};
	}

	/**
	 * Show an indeterminate progress bar with a message
	 * 
	 * @param nMessageId int
	 */
	private void showIndeterminateProgress(int nMessageId) {
		GUIUtils.showPopupIndeterminateProgress(
				DiagnosticsActivity.get(), 
				R.drawable.bg_popup_neutral, 
				R.string.PLEASE_WAIT, 
				nMessageId, 
				0, 
				0, 
				0, 
				null);
	}

	/**
	 * Test failed because we couldn't turn off airplane mode and thus access the SIM card
	 */
	void onFailedToTurnOffAirplaneMode() {
		// Stop waiting for network properly
		unregisterNetworkstatechangeReceiver();

		// Fail the test with an explanation
		test.onResultImpossible(App.get().getString(R.string.SIM_FAILED_TO_TURN_OFF_AIRPLANE_MODE_SKIPPING));
	}

	private void doSIMCardCheck() {
		// Without the airplane-mode path, a missing SIM goes straight to the question popup with
		// no polling.
		if (SIMUtils.isSimReadyOrNetlocked())
			reportResultSIMIsOK();
		else {
			// If no flight mode, set up another popup to know if user have the SIM or not
			askUserIfSIMThere();
		}
	}

	/**
	 * Clears pending polls and the receiver before reporting, so neither can act after the result
	 * has been delivered.
	 */
	private void reportResultSIMIsOK() {
		// Stop waiting for network state changes as the test succeeded
		handler.removeCallbacksAndMessages(null);
		unregisterNetworkstatechangeReceiver();

		// Compose test result data
		TestResult result = new TestResult();
		// True marks a working SIM; the comment text is derived from the SIM state at the moment
		// of reporting.
		result.data = true;
		result.comment = getSIMStatusString();

		// Report the result
		test.onCompleted(result);
	}

	private void askUserIfSIMThere() {
		// Ask user if there is a SIM
		GUIUtils.showPopupBtn2(
				DiagnosticsActivity.get(), 
				R.drawable.bg_popup_neutral, 
				0, 
				R.string.SIM_ABSENT_MESSAGE, 
				0, 
				R.string.NO, 
				R.drawable.button_neutral, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						showOnSIMCardQNo();
					}
				}, 
				R.string.YES, 
				R.drawable.button_neutral, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						showOnSIMCardQYes();
					}
				},
				false);
	}

	private void showOnSIMCardQYes() {
		// If preparing for the reboot throws, the receiver is released and the exception goes to
		// the test, and the reinsert popup is not shown.
		try {
			App.get().prepareToDeviceReboot();
		} catch (Exception e) {
			unregisterNetworkstatechangeReceiver();
			test.onException(e);
			return;
		}

		askToReinsertSIMAndReboot();
	}

	/**
	 * The popup offers only Skip; the other way forward is a reboot, after which resumeAfterBoot
	 * checks the SIM again.
	 */
	private void askToReinsertSIMAndReboot() {
		// Ask to reinsert SIM and reboot the device
		GUIUtils.showPopupBtn1(
				DiagnosticsActivity.get(), 
				R.drawable.bg_popup_neutral, 
				0, 
				R.string.SIM_REINSERT_MESSAGE, 
				0, 
				R.string.SKIP, 
				R.drawable.button_neutral, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						unregisterNetworkstatechangeReceiver();

						GUIUtils.dismissPopup();
						test.onSkipped();
					}
				});
	}

	private void showOnSIMCardQNo() {
		// Same flow as the Yes answer, but the popup asks the user to insert a SIM rather than
		// reinsert it.
		try {
			App.get().prepareToDeviceReboot();
		} catch (Exception e) {
			unregisterNetworkstatechangeReceiver();
			test.onException(e);
			return;
		}

		askToInsertSIMAndReboot();
	}

	private void askToInsertSIMAndReboot() {
		GUIUtils.showPopupBtn1(
				DiagnosticsActivity.get(), 
				R.drawable.bg_popup_neutral, 
				0, 
				R.string.SIM_INSERT_MESSAGE, 
				0, 
				R.string.SKIP, 
				R.drawable.button_neutral, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						unregisterNetworkstatechangeReceiver();
						test.onSkipped();
					}
				});
	}

	@Override
	public void pause() {
	}

	/**
	 * Method to run if device resumes after reboot
	 */
	@Override
	public void resumeAfterBoot() {
		Logger.dbg("DiagnosticsModel", "SimFunctionalTestProcedure.resumeAfterReboot");

		// After a reboot, isSimDetected decides the outcome, a different check from the
		// isSimReadyOrNetlocked used before the reboot.
		if (SIMUtils.isSimDetected())
			reportResultSIMIsOK();
		else
			reportSIMStillNotFoundAfterReboot();
	}

	private void reportSIMStillNotFoundAfterReboot() {
		GUIUtils.showPopupBtn1(
				DiagnosticsActivity.get(), 
				R.drawable.bg_popup_bad, 
				0, 
				R.string.SIM_STILL_ABSENT_MESSAGE, 
				0, 
				R.string.OK, 
				R.drawable.button_neutral, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						// The failed result with data false is reported only after the user
						// confirms the popup.
						reportSIMBroken();
					}
				});
	}

	private void reportSIMBroken() {
		// Compose test result data
		TestResult result = new TestResult();
		result.data = false;
		result.comment = App.get().getString(R.string.SIM_BROKEN);

		// Report the result
		test.onCompleted(result);
	}

	private String getSIMStatusString() {
		int nSimState = TelephonyManager.SIM_STATE_UNKNOWN;
		String sSIMState = "";
		// The service is taken from App rather than from the activity, unlike the other lookups
		// here.
		TelephonyManager telephonyManager = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
		nSimState = telephonyManager.getSimState();

		// A state that is not listed leaves the empty string, so the reported comment can be
		// empty.
		switch (nSimState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			sSIMState = App.get().getString(R.string.SIM_ABSENT);
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			sSIMState = App.get().getString(R.string.SIM_PIN_NOT_OK);
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			sSIMState = App.get().getString(R.string.SIM_PUK_NOT_OK);
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			sSIMState = App.get().getString(R.string.SIM_NETWORK_LOCKED);
			break;
		case TelephonyManager.SIM_STATE_READY:
			sSIMState = App.get().getString(R.string.SIM_FUNCTIONAL);
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			sSIMState = App.get().getString(R.string.SIM_TRANSITION_STATE);
			break;
		}
		return sSIMState;
	}

	/**
	 * Method to run when app resumes, if any action is needed
	 */
	@Override
	public void resume() {
	}

	@Override
	public void abort() {
		// Dismisses the popup, clears every queued airplane and SIM poll, and releases the
		// receiver, so no callback acts after the test is aborted.
		GUIUtils.dismissPopup();
		// Stops the airplane and SIM polls that are still queued.
		handler.removeCallbacksAndMessages(null);
		unregisterNetworkstatechangeReceiver();
	}

	private void unregisterNetworkstatechangeReceiver() {
		// Many paths call this; the null check and the reset to null make a second call do
		// nothing. A failed unregisterReceiver is only logged, and the field then stays set.
		if (networkStateChangeBroadcastReceiver != null) {
			try {
				DiagnosticsActivity.get().unregisterReceiver(networkStateChangeBroadcastReceiver);
				networkStateChangeBroadcastReceiver = null;
			} catch (Exception e) {
				Logger.error(TAG, "can't unregister receiver: ", e);
			}
		}
	}
}
