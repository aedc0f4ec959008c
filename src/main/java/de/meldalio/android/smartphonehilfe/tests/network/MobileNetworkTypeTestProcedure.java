/*
 * Reports which mobile radio technology the phone is using at the moment the test runs. run asks
 * TelephonyManager for the current network type code and maps it to a localized label. It then
 * hands a TestResult to the test's onCompleted callback, with that label as the data and inside
 * the comment. The procedure needs no XML configuration, so its parsing, verification, abort and
 * transient-field hooks are empty.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class MobileNetworkTypeTestProcedure extends TestProcedure {

	private static final long serialVersionUID = 1596852492681061841L;

	/**
	 * Created once with the procedure; each run overwrites data and comment on the same object
	 * before reporting it.
	 */
	TestResult result = new TestResult();

	@Override
	protected boolean isConfigurationObligatory() {
		// False lets the procedure appear in the test configuration with no attributes or nested
		// elements.
		return false;
	}

	
	@Override
	public void initialize(Attributes atts) {
	}


	@Override
	protected void onNestedXMLElementStarted(String name, Attributes atts) {
	}

	
	@Override
	protected void onNestedXMLElementEnded(String name) {
	}

	
	@Override
	protected void verify() throws ConfigurationException {
	}

	
	/**
	 * The work is synchronous: the label is looked up and onCompleted is called before run
	 * returns, so abort has nothing to cancel.
	 */
	@Override
	public void run() {
		// Retrieve mobile network type
		String sMobileNetwrokType = checkForMobileNetworkType();
		
		// Compose test result
		result.data = String.valueOf(sMobileNetwrokType);
		// The comment is the localized prefix, one space, then the label, e.g. the prefix followed
		// by " " and the LTE label text.
		result.comment = App.get().getString(R.string.MOBILE_NETWORK_TYPE_IS) + " " + sMobileNetwrokType;

		// Report the result
		test.onCompleted(result);
	}

	@Override
	public void abort() {
	}

	@Override
	protected void initializeTransientFields() {
	}

	/**
	 * Retrieve the mobile network type
	 * @return String
	 */
	public String checkForMobileNetworkType() {

		// A TelephonyManager is fetched from the activity on every call rather than cached in a
		// field.
		TelephonyManager telephonyManager = (TelephonyManager) DiagnosticsActivity.get().getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkType returns an int code, which the switch compares against the
		// TelephonyManager constants.
		int nNetworkType = telephonyManager.getNetworkType();

		String sNetworkType;

		switch (nNetworkType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_1XRTT);
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_CDMA);
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_EDGE);
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_EVDO_O);
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_EVDO_A);
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_GPRS);
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_HSDPA);
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_HSPA);
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_HSUPA);
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_UMTS);
			break;
		// The unknown type yields the fixed string "UNKNOWN" instead of a string resource, so this
		// label is not localized.
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			sNetworkType = "UNKNOWN";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_EHRPD);
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_EVDO_B);
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_HSPAP);
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_IDEN);
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			sNetworkType = App.get().getString(R.string.MOBILE_NETWORK_TYPE_LTE);
			break;
		// Any code not listed above, including types added to Android after these constants, gets
		// the REPORT_NETWORK_TYPE_TOO_NEW text.
		default:
			sNetworkType = App.get().getString(R.string.REPORT_NETWORK_TYPE_TOO_NEW);
			break;
		}

		return sNetworkType;
	}
}
