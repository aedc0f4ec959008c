package de.meldalio.android.smartphonehilfe.tests.battery;

import android.provider.Settings;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/** 
 * Reads out the screen timeout delay of a Android device.
 * Writes out the information into the result panel text view.
 *
 */
public class BatteryScreenTimeoutTestProcedure extends TestProcedure {

	private static final long serialVersionUID = 1774650673813760062L;

	// screen timeout in milliseconds
	private int nScreenTimeout;

	// to transform mSec to Minutes
	private int MILLI_SECONDS_PER_MINUTE = 60 * 1000;
	
	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	public void initialize(Attributes atts)	{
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
		try {
			// SCREEN_OFF_TIMEOUT is given in milliseconds.
			nScreenTimeout = Settings.System.getInt(DiagnosticsActivity.get().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			// When screen timeout is < 60 seconds
			if (nScreenTimeout < MILLI_SECONDS_PER_MINUTE) {
				// Whole seconds by integer division. For example, 30000 shows "30" and 15500 shows
				// "15".
				sComment = App.get().getString(R.string.SCREEN_TIMEOUT_SECONDS_COMMENT).replace("$TIMEOUT", Integer.toString(nScreenTimeout / 1000));
			}
			// When screen timeout is exactly 60 seconds
			else if (nScreenTimeout == MILLI_SECONDS_PER_MINUTE) {
				// Exactly 60000 uses the singular minute text and shows "1".
				sComment = App.get().getString(R.string.SCREEN_TIMEOUT_MINUTE_COMMENT).replace("$TIMEOUT", Integer.toString(nScreenTimeout / MILLI_SECONDS_PER_MINUTE));
			}
			// When screen timeout is displayed in minutes
			else {
				// Whole minutes, truncated. For example, 150000 shows "2", and 90000 shows "1"
				// with the plural text.
				sComment = App.get().getString(R.string.SCREEN_TIMEOUT_MINUTES_COMMENT).replace("$TIMEOUT", Integer.toString(nScreenTimeout / MILLI_SECONDS_PER_MINUTE));
			}
			// data gets the raw millisecond value, not the minutes shown in the comment.
			completeTest(nScreenTimeout);
		} catch (Settings.SettingNotFoundException e) {
			test.onResultImpossible(App.get().getString(R.string.SCREEN_TIMEOUT_SETTING_ABSENT));
		}
	}

	@Override
	public void abort() {
		// This test procedure cannot be interrupted during its run method.
	}

	@Override
	protected void initializeTransientFields() {
	}

	private void completeTest(int nScreenTimeout) {
		// declare a Test Result variable and populate it with results of the test.
		TestResult result = new TestResult();
		result.data = (double) nScreenTimeout;
		result.comment = sComment;
		test.onCompleted(result);
	}

	/**
	 * Set in run before completeTest reads it.
	 */
	private String sComment;
}
