/*
 * Reads the SIM subscriber identity from the platform TelephonyManager and hands it to the owning
 * test as its result, with no configuration and no asynchronous work. The XML hooks, abort and
 * initializeTransientFields are empty, so run is the only method that does anything: it gets the
 * telephony service through the App singleton, queries it once and calls test.onCompleted before
 * returning.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class IMSITestProcedure extends TestProcedure {
	private static final long serialVersionUID = -2595312878000641684L;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Test Procedure Framework
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// XML Configuration
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void initialize(Attributes atts) {
	}

	@Override
	public void onNestedXMLElementStarted(String localName, Attributes atts) {
	}

	@Override
	public void onNestedXMLElementEnded(String localName) {
	}

	@Override
	public void verify() throws ConfigurationException {
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Generics
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void run() {
		TelephonyManager telephonyManager = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
		// On the platform API getSubscriberId yields null when no identity is available, and that
		// null is passed on unchanged as both data and comment.
		String sIMSI = telephonyManager.getSubscriberId();

		// test.data = String.class
		TestResult result = new TestResult();
		// The same string is used as the machine-readable data and as the text shown to the user,
		// matching the String data type noted above.
		result.data = sIMSI;
		result.comment = sIMSI;

		test.onCompleted(result);
	}

	/**
	 * There is nothing to cancel, since run reports its result before returning.
	 */
	@Override
	public void abort() {
	}

	@Override
	protected void initializeTransientFields() {
	}
}
