/*
 * Fills APIFeatureInfo records for a diagnostics screen and performs the matching toggles. Each
 * securityCheck method reads one device setting through NetworkUtils, SIMUtils or OSUtils, writes
 * it as the turned-on state, marks whether the feature can be toggled here, and returns the same
 * object it received. The toggle methods either flip a setting directly or show a confirmation
 * popup on the DiagnosticsActivity before acting.
 */
package de.meldalio.android.smartphonehilfe.utils.os;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.APIFeatureInfo;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.network.SIMUtils;

public class APIFeatureChecks {
	/**
	 * Wifi, Bluetooth and password visibility are the only checks marked toggleable; all others
	 * report false.
	 */
	public APIFeatureInfo securityCheckWifi(APIFeatureInfo information) {
		information.setTurnedOn(NetworkUtils.isWiFiEnabled());
		information.setCanBeToggled(true);
		return information;
	}

	public APIFeatureInfo securityCheckWifiEnc(APIFeatureInfo information) {
		information.setTurnedOn(NetworkUtils.getEncription(App.get()));
		information.setCanBeToggled(false);
		return information;
	}

	public APIFeatureInfo securityCheckBluetooth(APIFeatureInfo information) {
		information.setTurnedOn(NetworkUtils.isBlueToothEnabled());
		information.setCanBeToggled(true);
		return information;
	}

	public APIFeatureInfo securityCheckMobileData(APIFeatureInfo information) {
		information.setTurnedOn(NetworkUtils.isMobileDataEnabled());
		information.setCanBeToggled(false);
		return information;
	}

	public APIFeatureInfo securityCheckDataRoaming(APIFeatureInfo information) {
		information.setTurnedOn(SIMUtils.isDataRoamingEnabled(App.get()));
		information.setCanBeToggled(false);
		return information;
	}

	public APIFeatureInfo securityCheckLocationServices(APIFeatureInfo information) {
		information.setTurnedOn(NetworkUtils.isGPSEnabled());
		information.setCanBeToggled(false);
		return information;
	}

	public APIFeatureInfo securityCheckNFC(APIFeatureInfo information) {
		information.setTurnedOn(NetworkUtils.isNFCEnabled());
		information.setCanBeToggled(false);
		return information;
	}

	public APIFeatureInfo securityCheckPasswordVisible(APIFeatureInfo information) {
		information.setTurnedOn(OSUtils.getPasswordActiveState());
		information.setCanBeToggled(true);
		return information;
	}

	public APIFeatureInfo securityCheckUSBDebugging(APIFeatureInfo information) {
		information.setTurnedOn(OSUtils.getUSBDebuggingState());
		information.setCanBeToggled(false);
		return information;
	}

	/**
	 * When the setting is absent the exception is only printed, leaving the turned-on state as the
	 * incoming object already held it; the toggle flag is still set.
	 */
	public APIFeatureInfo securityCheckUnknownApplication(APIFeatureInfo information) {
		try {
			information.setTurnedOn(OSUtils.getUnknownAppState());
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		information.setCanBeToggled(false);
		return information;
	}

	public APIFeatureInfo securityCheckVerifyApps(APIFeatureInfo information) {
		information.setTurnedOn(OSUtils.getVerifyAppsState());
		information.setCanBeToggled(false);
		return information;
	}

	/**
	 * Reads the current Wifi state and requests the opposite; the activity argument is not used.
	 */
	public void toggleWifi(Activity act) {
		NetworkUtils.setWifiEnabled(!NetworkUtils.isWiFiEnabled());
	}

	/**
	 * Picks the enable or disable message from the current mobile data state, then changes the
	 * connection only when OK is pressed; Cancel just closes the popup.
	 */
	public void toggleMobileData(final Activity act) {
		int dialogDesc = R.string.MOBILE_ENABLE_DIALOG_MESSAGE;

		if (NetworkUtils.isMobileDataEnabled()) {
			dialogDesc = R.string.MOBILE_DISABLE_DIALOG_MESSAGE;
		}

		// The popup is attached to the DiagnosticsActivity instance, not to the passed activity,
		// which is only used by the OK action.
		GUIUtils.showPopupBtn2(DiagnosticsActivity.get(), R.drawable.bg_popup_neutral, 0, dialogDesc, 0,
				R.string.CANCEL, R.drawable.button_neutral, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
					}
				}, R.string.OK, R.drawable.button_neutral, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						NetworkUtils.toggleMobileDataConnection(act);
					}
				}, false);
	}

	/**
	 * Does not switch roaming itself: after OK it opens the system data roaming settings with
	 * request code 0, so the user makes the change there.
	 */
	public void toggleMobileDataRoaming(final Activity act) {
		int dialogDesc = R.string.MOBILE_ROAMING_ENABLE_DIALOG_MESSAGE;

		// The roaming state is null when the setting cannot be read
		if (Boolean.TRUE.equals(SIMUtils.isDataRoamingEnabled(act))) {
			dialogDesc = R.string.MOBILE_ROAMING_DISABLE_DIALOG_MESSAGE;
		}
		
		GUIUtils.showPopupBtn2(DiagnosticsActivity.get(), R.drawable.bg_popup_neutral, 0, dialogDesc, 0,
				R.string.CANCEL, R.drawable.button_neutral, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
					}
				}, R.string.OK, R.drawable.button_neutral, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						act.startActivityForResult(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS), 0);
					}
				}, false);
	}

	/**
	 * Passes the current GPS state rather than the desired one, leaving NetworkUtils.toggleGPS to
	 * decide the direction.
	 */
	public void toggleGPS(Activity act) {
		NetworkUtils.toggleGPS(NetworkUtils.isGPSEnabled(), act);
	}

	/**
	 * Requests the opposite of the current Bluetooth state.
	 */
	public void toggleBluetooth(Activity act) {
		NetworkUtils.setBluetoothEnabled(!NetworkUtils.isBlueToothEnabled(), act);
	}

	public void toggleNFC(Activity act) {
		NetworkUtils.toggleNFC(act);
	}
}
