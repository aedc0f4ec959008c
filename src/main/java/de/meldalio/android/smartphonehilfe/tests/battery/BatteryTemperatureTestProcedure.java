package de.meldalio.android.smartphonehilfe.tests.battery;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.battery.BatteryUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Finds out battery's current temperature on your Android device.
 * Tests whether it lies between a minimum and a maximum threshold.
 *
 */
public class BatteryTemperatureTestProcedure extends TestProcedure {

	private static final long serialVersionUID = -8947198271930289719L;

	// battery temperature threshold
	private int nMaxTemperatureValue;
	private int nMinTemperatureValue;

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	public void initialize(Attributes atts)	{
		// Both thresholds must be integer text. Otherwise Integer.valueOf throws
		// NumberFormatException.
		nMinTemperatureValue = Integer.valueOf(XMLUtils.getAttribute(atts, "minimum_temperature_value", "TestBatteryTemperature"));
		nMaxTemperatureValue = Integer.valueOf(XMLUtils.getAttribute(atts, "maximum_temperature_value", "TestBatteryTemperature"));
	}

	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {
		// There is no possible nested data in the XML definition of this test project.		
	}

	@Override
	protected void onNestedXMLElementEnded(String localName) {
	}

	@Override
	protected void verify() throws ConfigurationException {
		// Only positivity of each threshold is enforced here.
		if(nMinTemperatureValue <= 0)
			throw new ConfigurationException("minimum_temperature_value must be >0!");

		if(nMaxTemperatureValue <= 0)
			throw new ConfigurationException("maximum_temperature_value must be >0!");
	}

	@Override
	public void run() {
		// The BatteryUtils call comes before the temperature getter used in
		// readBatteryTemperature.
		BatteryUtils.processforFetchingBatteryValues();
		readBatteryTemperature();
	}

	@Override
	public void abort() {
		// This test procedure cannot be interrupted during its run method.
	}

	@Override
	protected void initializeTransientFields() {
	}

	/**
	 * Read battery temperature and evaluates it in evaluateBatteryTemperature method.
	 */
	void readBatteryTemperature() {
		float fBatteryTemperature = BatteryUtils.getBatteryTemperature();
		evaluateBatteryTemperature(fBatteryTemperature);
	}

	/**
	 * Compares the battery temperature with the min and max values from the
	 * XML configuration and gives an output message telling whether it could not
	 * be read, is too cold, is fine or is too hot.
	 * 
	 * @param fBatteryTemperature the current battery temperature
	 */
	void evaluateBatteryTemperature(float fBatteryTemperature) {
		// declare a testresult variable and populate it with results of the tests
		TestResult result = new TestResult();

		boolean bRetValue;
		// The message starts with the raw reading, and a status suffix is appended after ". "
		// unless the reading is in range.
		String sTemperatureStatusMessage = App.get().getString(R.string.BATTERY_TEMPERATURE_MESSAGE).replace("$LEVEL", String.valueOf(fBatteryTemperature));

		// Zero or below is taken as a failed read, so it is never reported as cold. With min 5 and
		// max 45: 0 gives the problem text, 5 is cold, 5.1 to 44.9 is fine, and 45 or more is hot.
		if (fBatteryTemperature <= 0) { 
			// Battery temperature failed to be retrieved.
			bRetValue = false;
			sTemperatureStatusMessage += ". " + App.get().getString(R.string.BATTERY_TEMPERATURE_STATUS_PROBLEM);
		} else if (fBatteryTemperature <= nMinTemperatureValue) {
			// Battery is too cold.
			bRetValue = false; 
			sTemperatureStatusMessage += ". " + App.get().getString(R.string.BATTERY_TEMPERATURE_STATUS_COLD_MESSAGE);
		} else if (fBatteryTemperature < nMaxTemperatureValue) {
			// All fine.
			bRetValue = true;
		} else {
			// Battery is too hot.
			sTemperatureStatusMessage += ". " + App.get().getString(R.string.BATTERY_TEMPERATURE_STATUS_HOT_MESSAGE);
			bRetValue = false;
		}

		result.comment = sTemperatureStatusMessage;
		// true only in the band above the minimum and below the maximum.
		result.data = bRetValue;
		test.onCompleted(result);

		GUIUtils.dismissPopup();
	}
}
