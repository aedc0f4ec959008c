/*
 * Battery test procedure that checks which of Bluetooth, Wi-Fi, GPS and network location are
 * enabled. With none enabled, the comment is the OK message. Otherwise the enabled names are
 * joined with ", " and put in place of "$MESSAGE" in the NOK message. The count of enabled
 * connections becomes the result data. Then the test is completed and any popup is dismissed. No
 * configuration is needed, and the XML and lifecycle hooks do nothing.
 */
package de.meldalio.android.smartphonehilfe.tests.battery;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class BatteryActiveConnectionTestProcedure extends TestProcedure {
	private static final long serialVersionUID = 656510000678320352L;
	
	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	public void initialize(Attributes atts) {
	}

	@Override
	protected void initializeTransientFields() {
	}

	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {
	}

	@Override
	protected void onNestedXMLElementEnded(String localName) {
	}

	@Override
	protected void verify() throws ConfigurationException {
	}

	@Override
	public void run() {
		checkforActiveConnections();
		
	}

	@Override
	public void abort() {
	}

	/**
	 * Example: with only Wi-Fi and GPS on, the text is the Wi-Fi label, then ", ", then the GPS
	 * label with a trailing space, and the count is 2.
	 */
	void checkforActiveConnections() {
		
		boolean bBlueToothEnabled = NetworkUtils.isBlueToothEnabled();
		boolean bWiFiEnabled = NetworkUtils.isWiFiEnabled();
		boolean bGPSEnabled = NetworkUtils.isGPSEnabled();
		boolean bNetlocationEnabled = NetworkUtils.isNetlocationEnabled();
		TestResult result = new TestResult();
		int numActiveConnections = 0;
		
		if (bBlueToothEnabled == false && bWiFiEnabled == false && bGPSEnabled == false  && bNetlocationEnabled == false) {
			result.comment = App.get().getString(R.string.BATTERY_ACTIVE_CONNECTION_OK_MESSAGE);						
		}
		else {
			String sActionConnectionStatusMessage = "";
			
			if (bBlueToothEnabled) {
				sActionConnectionStatusMessage.trim();
				sActionConnectionStatusMessage += App.get().getString(R.string.BATTERY_ACTIVE_CONNECTION_BLUETOOTH);
				numActiveConnections++;
			}
			
			// A separator is added only when an earlier name is already in the text. Otherwise the
			// label starts the text.
			if (bWiFiEnabled) {
				sActionConnectionStatusMessage.trim();
				if ( sActionConnectionStatusMessage.length() != 0)
					sActionConnectionStatusMessage += ", " + App.get().getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI);
				else
					sActionConnectionStatusMessage =   App.get().getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI);
				numActiveConnections++;
			}
			
			if (bGPSEnabled) {
				sActionConnectionStatusMessage.trim();
				if ( sActionConnectionStatusMessage.length() != 0)
					sActionConnectionStatusMessage += ", "+ App.get().getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS) +" ";
				else
					sActionConnectionStatusMessage = App.get().getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS);
				numActiveConnections++;
			}
			
			if (bNetlocationEnabled) {
				sActionConnectionStatusMessage.trim();
				if (sActionConnectionStatusMessage.length() != 0)
					sActionConnectionStatusMessage += ", "+ App.get().getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION) +" ";
				else
					sActionConnectionStatusMessage = App.get().getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION);
				numActiveConnections++;
			}
			
			result.comment = App.get().getString(R.string.BATTERY_ACTIVE_CONNECTION_NOK_MESSAGE).replace("$MESSAGE",sActionConnectionStatusMessage);
		}
		
		// Ranges from 0 to 4, stored as a double.
		result.data = (double) numActiveConnections;
		// The result is reported before the popup is dismissed.
		test.onCompleted(result);
		GUIUtils.dismissPopup();
    }
}
