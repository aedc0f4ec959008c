/*
 * Refreshes the battery values, reads the battery health code through BatteryUtils and maps it to
 * a localized text kept in a field. completeTest turns that text into a pass/fail boolean and a
 * comment built from a template. run calls the refresh before the read. No XML configuration is
 * read or checked.
 */
package de.meldalio.android.smartphonehilfe.tests.battery;

import android.os.BatteryManager;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.battery.BatteryUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class BatteryTestProcedure extends TestProcedure
{
	private static final long serialVersionUID = -5088200979990616958L;

	/**
	 * Set by readBatteryState and read again by completeTest when it builds the comment.
	 */
	String sBatteryHealthStatus;

	@Override
	public void run()
	{
		// Runs before readBatteryState, so the health code is read after this refresh.
		BatteryUtils.processforFetchingBatteryValues();
		readBatteryState();
	}

	/** Reads the battery health status and maps it to a readable text */
	private void readBatteryState()
	{
		int nBatteryHealthStatus = BatteryUtils.getBatteryHealthStatus();
		{
			// Both BATTERY_HEALTH_UNKNOWN and any code not listed, such as a cold battery, give
			// the unknown-error text.
			switch (nBatteryHealthStatus)
			{
				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					sBatteryHealthStatus = App.get().getString(R.string.BATTERY_UNKNOWNERROR);
					break;

				case BatteryManager.BATTERY_HEALTH_GOOD:
					sBatteryHealthStatus = App.get().getString(R.string.BATTERY_GOOD);
					break;

				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					sBatteryHealthStatus = App.get().getString(R.string.BATTERY_OVERHEAT);
					break;

				case BatteryManager.BATTERY_HEALTH_DEAD:
					sBatteryHealthStatus = App.get().getString(R.string.BATTERY_DEAD);
					break;

				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					sBatteryHealthStatus = App.get().getString(R.string.BATTERY_OVERVOLTAGE);
					break;

				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					sBatteryHealthStatus = App.get().getString(R.string.BATTERY_UNSPECIFIEDERROR);
					break;

				default:
					// any other health status is reported as unknown
					sBatteryHealthStatus = App.get().getString(R.string.BATTERY_UNKNOWNERROR);
					break;
			}
		}
		
		completeTest(sBatteryHealthStatus);
	}
	
	/**
	 * readBatteryState passes the field itself, so the parameter and this.sBatteryHealthStatus
	 * hold the same text here.
	 */
	void completeTest(String sBatteryHealthStatus)
	{
		// Create a Test Result variable and populate it with results of the test.
		TestResult result = new TestResult();
		String sBatteryGoodState = App.get().getString(R.string.BATTERY_GOOD);
		// The verdict comes from comparing localized texts, not health codes: only the text mapped
		// from BATTERY_HEALTH_GOOD matches, so an overheat status yields false.
		if (sBatteryHealthStatus.equalsIgnoreCase(sBatteryGoodState))
		{
			result.data = true;
		}
		else
		{
			result.data = false;
		}
		// $STATUS in the template is replaced by the mapped health text.
		result.comment = App.get().getString(R.string.BATTERY_HEALTHSTATUSMESSAGE).replace("$STATUS", this.sBatteryHealthStatus);
		test.onCompleted(result);
	}

	@Override
	protected boolean isConfigurationObligatory()
	{
		return false;
	}

	@Override
	public void initialize(Attributes atts)
	{
	}

	@Override
	public void abort()
	{
	}

	@Override
	protected void initializeTransientFields()
	{
	}

	@Override
	public void onNestedXMLElementEnded(String localName)
	{
	}

	@Override
	public void onNestedXMLElementStarted(String localName, Attributes atts)
	{
	}

	@Override
	public void verify() throws ConfigurationException
	{
	}
}
