package de.meldalio.android.smartphonehilfe.tests.battery;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * Checks whether automatic screen brightness is used on an Android device
 *
 */
public class BatteryScreenBrightnessTestProcedure extends TestProcedure {

	private static final long serialVersionUID = -7721969044894311506L;

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	public void initialize(Attributes atts) {
		// There is no necessary data in the XML definition of this test project.
	}

	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {
		// There is no necessary data in the XML definition of this test project.
	}

	@Override
	protected void onNestedXMLElementEnded(String localName) {
	}

	@Override
	protected void verify() throws ConfigurationException {
	}

	@Override
	public void run() {
		checkforAutoBrightness();
	}

	@Override
	public void abort() {
		// This test procedure cannot be interrupted during its run method.
	}

	@Override
	protected void initializeTransientFields() {
	}

	/**
	 * Checks whether the device supports automatic brightness adjustment via
	 * brightness sensor and whether it is used.
	 */
	void checkforAutoBrightness() {
		TestResult result = new TestResult();
        
        SensorManager sensorManager = (SensorManager) App.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Without a light sensor, data is the string "NOT_SUPPORTED" rather than a boolean, so
        // consumers of result.data must handle both types.
        if (lightSensor == null) {
        	// TODO: Other possibility to check for on-device auto brightness?
            result.data = "NOT_SUPPORTED";
            result.comment = App.get().getString(R.string.BATTERY_AUTO_BRIGHTNESS_NOT_SUPPORTED);
        } else {
            try {
				// The brightness mode is read only when a light sensor exists.
				int nBrightnessMode = Settings.System.getInt(App.get().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
				// Any mode other than automatic, including manual, yields data false and the "off"
				// comment.
				if (nBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					result.comment = App.get().getString(R.string.BATTERY_SCREEN_BRIGHTNESS_ON);
					result.data = true;
				} else {
					result.data = false;
					result.comment = App.get().getString(R.string.BATTERY_SCREEN_BRIGHTNESS_OFF);
				}
			} catch (Settings.SettingNotFoundException e) {
				test.onResultImpossible(App.get().getString(R.string.BATTERY_AUTO_BRIGHTNESS_NOT_SUPPORTED));
				return;
			}
        }
        test.onCompleted(result);		
		// The popup is dismissed after onCompleted on every path that completes here; the
		// impossible result returns above and keeps its popup.
		GUIUtils.dismissPopup();
	}
}
