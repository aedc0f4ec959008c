/*
 * Reads SIM and carrier state from the platform TelephonyManager and the secure settings, for
 * checks elsewhere in the app. Each method fetches the telephony service from the App singleton
 * anew, so nothing is held between calls. The two SIM-state methods map the same set of states
 * differently and log their verdict, while the IMSI check compares the subscriber id against
 * prefixes stored on the App instance.
 */
package de.meldalio.android.smartphonehilfe.utils.network;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

public class SIMUtils {
	/**
	 * Returns the subscriber id as the platform gives it, which can be null, so callers must check
	 * it as isImsiTelekom does.
	 */
	public static String getIMSI() {
		TelephonyManager tm = (TelephonyManager) App.get()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}

	public static boolean isSimReady() {
		TelephonyManager telephonyManager = (TelephonyManager) App.get()
				.getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
	}

	public static boolean isNetworkRoaming() {
		TelephonyManager telephonyManager = (TelephonyManager) App.get()
				.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.isNetworkRoaming();
	}

	/**
	 * Returns a tri-state result: null when the secure setting does not exist, true only when it
	 * holds 1, and false for any other value such as 0.
	 */
	public static Boolean isDataRoamingEnabled(Context context) {
		Boolean dataRoamingEnabled = null;
		try {
			dataRoamingEnabled = Settings.Secure.getInt(
					context.getContentResolver(), Settings.Secure.DATA_ROAMING) == 1;
		} catch (Settings.SettingNotFoundException e) {
			// Nothing to do here
		}
		return dataRoamingEnabled;
	}

	/**
	 * Treats every listed state except SIM_STATE_ABSENT as a present card, including unknown, PIN
	 * or PUK locked and network locked. A state value not covered by the switch leaves the result
	 * false. The numeric state is logged either way.
	 */
	public static boolean isSimDetected() {
		TelephonyManager telephonyManager = (TelephonyManager) App.get()
				.getSystemService(Context.TELEPHONY_SERVICE);

		// SIM_STATE_UNKNOWN, SIM_STATE_ABSENT, SIM_STATE_PIN_REQUIRED,
		// SIM_STATE_PUK_REQUIRED, SIM_STATE_NETWORK_LOCKED, SIM_STATE_READY
		int nSIMState = telephonyManager.getSimState();
		boolean bIsSimDetected = false;

		switch(nSIMState) {
			case TelephonyManager.SIM_STATE_READY:
				bIsSimDetected = true;				
				break;
			case TelephonyManager.SIM_STATE_UNKNOWN:
				bIsSimDetected = true;				
				break;
			case TelephonyManager.SIM_STATE_ABSENT:				
				bIsSimDetected = false;				
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:		
				bIsSimDetected = true;				
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				bIsSimDetected = true;				
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				bIsSimDetected = true;				
				break;
		}
		
		if (bIsSimDetected == true) {
			Logger.info("SmartphoneHilfe", "SIM detected, status: " + nSIMState);
		} else {
			Logger.error("SmartphoneHilfe", "SIM card NOT detected, status: " + nSIMState);
		}
	
		return bIsSimDetected;
	}
	
	/**
	 * Only SIM_STATE_READY returns true; every other listed state, and any state outside the
	 * switch, gives false. The result is logged as info or error together with the raw state.
	 */
	public static boolean isSimReadyOrNetlocked() {
		TelephonyManager telephonyManager = (TelephonyManager) App.get()
				.getSystemService(Context.TELEPHONY_SERVICE);

		// SIM_STATE_UNKNOWN, SIM_STATE_ABSENT, SIM_STATE_PIN_REQUIRED,
		// SIM_STATE_PUK_REQUIRED, SIM_STATE_NETWORK_LOCKED, SIM_STATE_READY
		int nSIMState = telephonyManager.getSimState();
		boolean isSimStateValid = false;

		switch(nSIMState) {
			case TelephonyManager.SIM_STATE_READY:
				isSimStateValid = true;				
				break;
			case TelephonyManager.SIM_STATE_UNKNOWN:
				isSimStateValid = false;				
				break;
			case TelephonyManager.SIM_STATE_ABSENT:				
				isSimStateValid = false;				
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:		
				isSimStateValid = false;				
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				isSimStateValid = false;				
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				isSimStateValid = false;				
				break;
		}
		
		if (isSimStateValid == true) {
			Logger.info("SmartphoneHilfe", "SIM state valid, status: " + nSIMState);
		} else {
			Logger.error("SmartphoneHilfe", "SIM state NOT valid, status: " + nSIMState);
		}
	
		return isSimStateValid;
	}	

	/**
	 * Returns true when the IMSI starts with any entry of the prefix list on the App instance,
	 * stopping at the first match. A null IMSI or an empty list gives false. Since an IMSI begins
	 * with the mobile country and network codes, a prefix of those digits selects one operator's
	 * network.
	 */
	public static boolean isImsiTelekom() {
		boolean isTelekomIMSI = false;
		String sImsi = getIMSI();

		if (sImsi != null) {
			for (int i = 0; i < App.get().sImsiCountryAndNetwork.size(); i++) {
				if (sImsi.startsWith(App.get().sImsiCountryAndNetwork.get(i))) {
					// IMSI belongs to a Telekom Network
					isTelekomIMSI = true;
					break;
				}
			}
		}

		return isTelekomIMSI;
	}
}
