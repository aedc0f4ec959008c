/*
 * Battery test procedure that needs no configuration and completes as soon as it runs, with data
 * set to true, without reading any device state. Its XML and lifecycle hooks do nothing.
 */
package de.meldalio.android.smartphonehilfe.tests.battery;

import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class BatteryEnergySavingModeTestProcedure extends TestProcedure {
	private static final long serialVersionUID = 572078344686584265L;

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
		TestResult result = new TestResult();
		
		// The boolean is autoboxed into data.
		result.data = true;
		
		test.onCompleted(result);

	}

	@Override
	public void abort() {

	}

}
