/*
 * Makes sure mobile data is switched on and WiFi is off, guiding the user through popups when they
 * are not. run picks one of four paths from the two switch states: pass at once, ask to turn WiFi
 * off, ask to enable mobile data in the system settings, or both in sequence. After the user
 * agrees, waitForChange polls NetworkUtils every 2000 ms until the configured timeout; a detected
 * change schedules success 4000 ms later through a Handler, while a timeout shows a failure popup
 * that re-checks the connection. cancelTimer is the one place that stops both the timer and the
 * Handler and clears the waiting flag, and skip, abort and the success path all go through it.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DeviceStateSnapshot;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class MobileDataEnabledTestProcedure extends TestProcedure {
	private static final long serialVersionUID = 1045826077088349091L;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Configuration
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	private long nTimeoutMsec = 15000;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Transient Fields
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean bIsWaitingForMobileData;
	/**
	 * Both transient fields stay null until waitForChange or onMobileDataEnabled creates them, and
	 * after deserialisation; the null checks in cancelTimer allow for that.
	 */
	private transient CountDownTimer waitTimer;
	private transient Handler completeHandler;


	private String TAG = "MobileDataEnabled";

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Test Procedure Framework
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// XML Configuration
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void initialize(Attributes atts) {
		// Long.valueOf throws NumberFormatException for a non-numeric attribute; values of zero or
		// less are rejected later by verify.
		nTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(atts, "timeout_msec", "MobileDataEnabled"));
	}

	@Override
	public void onNestedXMLElementStarted(String localName, Attributes atts) {
	}

	@Override
	public void onNestedXMLElementEnded(String localName) {
	}

	@Override
	public void verify() throws ConfigurationException {
		if (nTimeoutMsec <= 0)
			throw new ConfigurationException("'timeout_msec' in MobileDataEnabledTest must be >0!");
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Generics
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void run() {
		boolean isMobileDataOn = NetworkUtils.isMobileDataEnabled();
		boolean isWifiOn = NetworkUtils.isWiFiEnabled();

		// Mobile data on with WiFi off is the target state and passes at once without any popup.
		if (isMobileDataOn && !isWifiOn) {
			completeTest(true);
		} else if (isMobileDataOn && isWifiOn) {
					// true: mobile data is already on, so once WiFi is off the procedure only has
					// to wait for mobile data to be reported enabled.
					showDisableWiFiQ(true);
		} else if (!isMobileDataOn && !isWifiOn){
			showEnableMobileQ();
		} else if (!isMobileDataOn && isWifiOn) {
			// false: after WiFi is off the user is still asked to enable mobile data, so this
			// chains into showEnableMobileQ.
			showDisableWiFiQ(false);
		} else {
			/*
			 * undefined state of WiFi or Mobile Data
			 * should never happen
			 */
			Logger.error(TAG,"undefined state of WiFi or Mobile Data");
			completeTest(false);
		}
	}

	private void showEnableMobileQ() {
		GUIUtils.showPopupBtn2(DiagnosticsActivity.get(), R.drawable.bg_popup_neutral, 0,
				R.string.MOBILE_ENABLE_DIALOG_MESSAGE, 0,
				R.string.SKIP, R.drawable.button_neutral,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						// Declining is reported as a result that could not be obtained, not as a
						// failure or a skip.
						test.onResultImpossible(App.get().getString(R.string.MOBILE_ENABLE_IMPOSSILBE_CHOSE_NOT_ENABLE));
					}
				}, R.string.OK, R.drawable.button_neutral,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						// Settings open and the waiting popup and timer start in the same click,
						// so polling runs while the user is in the settings; if opening them
						// fails, the error is only logged and the wait still runs to its timeout.
						jumpToSettingsToEnableMobile();
						waitForChange(R.string.MOBILE_DATA_ENABLING_MESSAGE);
					}
				}, false);
	}

	private void jumpToSettingsToEnableMobile() {
		try {
			DiagnosticsActivity.get().startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
		} catch (Exception e) {
			Logger.error(TAG,"can't jump to mobile Data settings");
		}
	}

	private void showDisableWiFiQ(final boolean bWaitForChange) {
		GUIUtils.showPopupBtn2(DiagnosticsActivity.get(), R.drawable.bg_popup_neutral, 0,
				R.string.MOBILE_DISABLE_WIFI_MESSAGE, 0,
				R.string.SKIP, R.drawable.button_neutral,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						test.onResultImpossible(App.get().getString(R.string.MOBILE_ENABLE_IMPOSSILBE_CHOSE_NOT_TO_TURN_OFF_WIFI));
					}
				}, R.string.OK, R.drawable.button_neutral,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						DeviceStateSnapshot.takeSnapshot(); // remember initial state to recover if necessary
						NetworkUtils.setWifiEnabled(false); // disable WiFi
						if (bWaitForChange) {
							waitForChange(R.string.MOBILE_DATA_DISABLING_WIFI_MESSAGE);
						} else {
							showEnableMobileQ();
						}
					}
				}, false);
	}

	private void waitForChange(int nWaitingMsg) {
		bIsWaitingForMobileData = true;

		waitTimer = new CountDownTimer(nTimeoutMsec, 2000) {
			public void onTick(long millisUntilFinished) {
				// This polls the switch state through isMobileDataEnabled, not whether a
				// connection exists, and the flag check ignores ticks after skip or abort.
				if (NetworkUtils.isMobileDataEnabled() && bIsWaitingForMobileData) {
					onMobileDataEnabled();
					bIsWaitingForMobileData = false;
				}
			}

			public void onFinish() {
				// insuring that no message occurs after pressing "Skip" buton
				if (bIsWaitingForMobileData) {
					// A timeout does not fail the test directly: the user gets a popup whose OK
					// button re-checks the actual connection.
					showalertWhenMobileDataDisabled();
				}
			}
		}.start();

		GUIUtils.showPopupIndeterminateProgress(DiagnosticsActivity.get(), R.drawable.bg_popup_neutral,
				R.string.PLEASE_WAIT, nWaitingMsg, 0, R.string.SKIP,
				R.drawable.button_neutral, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						skipTest();
					}
				});
	}

	private void onMobileDataEnabled() {
		// Cancelling first stops further ticks and onFinish; completion then comes 4000 ms later
		// through the Handler, unless skip or abort cancels it first.
		cancelTimer();
		// Example: with the default 15000 ms timeout, a change seen on the tick at 6000 ms ends
		// the test at about 10000 ms, and the waiting popup stays visible until then.
		long delayMillis = 4000;
		// Wait before closing alert "waiting..." so user can see this is still alive
		completeHandler = new Handler();
		// new Handler() binds to the Looper of the calling thread, so completeTest runs on the
		// same thread as the timer callbacks.
		completeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				completeTest(true);				}
		}, delayMillis);
	}

	void cancelTimer() {
		if (waitTimer != null) {
			waitTimer.cancel();
			waitTimer = null;
		}
		if (completeHandler != null) {
			// A null token removes every pending callback of this Handler, which drops a scheduled
			// completeTest(true) when the user skips or the run is aborted during the 4000 ms
			// delay.
			completeHandler.removeCallbacksAndMessages(null);
			completeHandler = null;
		}
		bIsWaitingForMobileData = false;
	}

	void completeTest(boolean bResult) {
		GUIUtils.dismissPopup();
		TestResult result = new TestResult();
		result.data = bResult;
		// A false result leaves readableResult and comment at the TestResult defaults.
		if (bResult) {
			result.readableResult = App.get().getString(R.string.MOBILE_ENABLED_IN_SETTINGS);
			result.comment = App.get().getString(R.string.MOBILE_ENABLED_IN_SETTINGS_LONG);
		}
		test.onCompleted(result);
	}

	private void skipTest() {
		GUIUtils.dismissPopup();
		cancelTimer();
		test.onSkipped();
	}

	@Override
	public void abort() {
		cancelTimer();
		GUIUtils.dismissPopup();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Transient Fields
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void initializeTransientFields() {
		// waitTimer is already null
	}

	void showalertWhenMobileDataDisabled() {
		GUIUtils.showPopupBtn1(DiagnosticsActivity.get(), R.drawable.bg_troubleshooter, 0,
				R.string.MOBILE_ENABLE_FAIL_MESSAGE,  0,
				R.string.OK, R.drawable.button_neutral,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// This checks for a live connection, not just the setting, so data
								// that came up after the last tick still passes; completeTest also
								// closes this popup.
								if (NetworkUtils.isMobileDataConnected()) {
									completeTest(true);
								} else {
									completeTest(false);
								}
							}
						});
	}
}
