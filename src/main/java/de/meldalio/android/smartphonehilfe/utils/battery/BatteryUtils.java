package de.meldalio.android.smartphonehilfe.utils.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 *
 * This class provides utility functions to evaluate the status of battery
 * 
 */
public class BatteryUtils {

	/**
	 * @return The boolean type. true - if mobile platform Version is
	 *         Gingerbread (SDK 10) and below false - if mobile OS Platform
	 *         Version is above Gingerbread
	 */
	public static boolean isLowerVersion() {
		boolean bLowerVersion = false;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			bLowerVersion = true;
		return bLowerVersion;
	}

	/**
	 * Registering the receiver ACTION_BATTERY_CHANGED fetches the current sticky
	 * broadcast ACTION_BATTERY_CHANGED, from which the battery level, charging
	 * state, temperature and health are read.
	 */
	public static void processforFetchingBatteryValues() {
		// A null receiver registers nothing and only returns the current sticky battery broadcast.
		Intent intent = App
				.get()
				.registerReceiver(
						null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Sanity check
		if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			Logger.warn("BatteryUtils", "assertion failed");
		}

		int nTmpBatteryLevel = intent.getIntExtra(
				BatteryManager.EXTRA_LEVEL, 0);
		setBatterylevel(nTmpBatteryLevel);

		// The -1 default matches no status, so a missing extra reads as not charging.
		int nchargingstate = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
				-1);
		detectWhetherMobileIsCharging(nchargingstate);

		// EXTRA_TEMPERATURE is in tenths of a degree Celsius, and setBatteryTemperature does the
		// conversion.
		float fBatteryTemperaturebeforeConversion = intent.getIntExtra(
				BatteryManager.EXTRA_TEMPERATURE, 0);
		setBatteryTemperature(fBatteryTemperaturebeforeConversion);

		int nTmpBatteryHealthStatus = intent.getIntExtra(
				BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		setBatteryHealthStatus(nTmpBatteryHealthStatus);

	}

	/**
	 * These fields hold the values from the last processforFetchingBatteryValues call and stay
	 * zero or false until it runs.
	 */
	private static int nBatteryChargeLevel = 0;

	/**
	 * @param nTmpBatteryChargeLevel
	 *            Intial battery charge level.
	 */
	static void setBatterylevel(int nTmpBatteryChargeLevel) {
		// Negative levels are stored as 0.
		if (nTmpBatteryChargeLevel >= 0)
			nBatteryChargeLevel = nTmpBatteryChargeLevel;
		else
			nBatteryChargeLevel = 0;
	}

	/**
	 * @return the Battery Charge level of mobile.
	 */
	public static int getBatteryChargelevel() {
		return nBatteryChargeLevel;
	}

	private static boolean bIscharging = false;

	/**
	 * @param nChargingState
	 *            Initial battery charging state.
	 */
	public static void detectWhetherMobileIsCharging(int nChargingState) {
		// The flag is reset first so an earlier charging state never carries over. Only
		// BATTERY_STATUS_CHARGING counts, so a full battery reads as not charging.
		bIscharging = false;
		if (nChargingState == BatteryManager.BATTERY_STATUS_CHARGING)
			bIscharging = true;

	}

	/**
	 * @return true if the battery is under charging state. false if battery is
	 *         not under charging state
	 */
	public static boolean isMobileCharging() {
		return bIscharging;
	}

	private static float fBatteryTemperature = 0.0f;

	/**
	 * @param BatteryTemperaturebeforeConversion
	 *            Initial Battery Temperature
	 */
	public static void setBatteryTemperature(float BatteryTemperaturebeforeConversion) {
		// Dividing by 10 gives degrees, e.g. 315 becomes 31.5. Results below zero are stored as
		// 0.0.
		float fBatteryTempertureAfterConversion = BatteryTemperaturebeforeConversion / 10;
		if (fBatteryTempertureAfterConversion >= 0.0f)
			fBatteryTemperature = fBatteryTempertureAfterConversion;
		else
			fBatteryTemperature = 0.0f;
	}

	/**
	 * @return the Battery Temperature of mobile in centigrade.
	 */
	public static float getBatteryTemperature() {
		return fBatteryTemperature;
	}

	private static int nBatteryHealthStatus = 0;

	/**
	 * @param nTmpBatteryHealthStatus
	 *            Initial battery health status.
	 */
	static void setBatteryHealthStatus(int nTmpBatteryHealthStatus) {
		// Negative values are stored as 0. A missing extra arrives as BATTERY_HEALTH_UNKNOWN.
		if (nTmpBatteryHealthStatus >= 0)
			nBatteryHealthStatus = nTmpBatteryHealthStatus;
		else
			nBatteryHealthStatus = 0;
	}

	/**
	 * @return -- Health of mobile battery in Integer format, one of the
	 *         BatteryManager.BATTERY_HEALTH_* values.
	 */
	public static int getBatteryHealthStatus() {
		return nBatteryHealthStatus;
	}

}
