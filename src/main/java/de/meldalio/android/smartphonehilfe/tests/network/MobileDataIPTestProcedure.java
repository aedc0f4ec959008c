/*
 * Reads the IP address of the mobile data interface through NetworkUtils and reports it as the
 * result in one synchronous run, with no configuration, timers or popups. The XML hooks, abort and
 * initializeTransientFields are empty, so run alone builds the TestResult and calls
 * test.onCompleted.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class MobileDataIPTestProcedure extends TestProcedure {
	private static final long serialVersionUID = 7041576349323501737L;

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
		String sIP = NetworkUtils.getMobileDataIp();

		TestResult result = new TestResult();
		// data always carries the lookup result, null included, so a missing address still
		// completes the test instead of skipping it.
		result.data = sIP;

		// The readable comment is added only for a non-null address, which replaces the
		// $IPADDRESSVALUE token in the resource text; a null address leaves comment at its
		// TestResult default.
		if (sIP != null)
			result.comment = App.get().getString(R.string.MOBILE_IP_ADDRESS_OK_MESSAGE).replace(
					"$IPADDRESSVALUE", sIP);

		test.onCompleted(result);
	}

	/**
	 * There is nothing to stop, since run returns only after reporting.
	 */
	@Override
	public void abort() {
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Transient Fields
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void initializeTransientFields() {
	}
}
