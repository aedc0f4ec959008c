package de.meldalio.android.smartphonehilfe.tests.software;

import android.os.Build;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.util.TreeMap;

import org.xml.sax.Attributes;

/**
 * 
 * Tests if the android OS on the device is up to date.
 * 
 * The heuristic for that is currently rather simple, namely doing the checks
 * based on the operating system's build-date. If it is too old, it is assumed
 * that the OS has not been updated recently.
 * 
 */
public class OSVersionTestProcedure extends TestProcedure
{
	/**
	 * Only the entries read here are kept; a second latest_version for the same model replaces the
	 * first, since TreeMap.put overwrites.
	 */
	private static final long serialVersionUID = 3191159246587363671L;

	private TreeMap<String, String> latestOSVersionForModels;
	private long nMaxOSAgeMsec = 12960000000l; // 150 days

	public OSVersionTestProcedure()
	{
		latestOSVersionForModels = new TreeMap<String, String>();
	}

	/**
	 * Initialize test procedure before using it
	 * 
	 * max_os_age_days should be the max. number of days past since the last OS
	 * build was created for the OS update to be considered not too old
	 */
	@Override
	public void initialize(Attributes atts)
	{
		// A non-numeric max_os_age_days makes Long.valueOf throw NumberFormatException.
		long nMaxOSAgeDays = Long.valueOf(XMLUtils.getAttribute(atts, "max_os_age_days", "TestOSVersion"));
		// The math is done in long because nMaxOSAgeDays is long, e.g. 150 days gives
		// 24*150*3600*1000 = 12,960,000,000 ms, the default.
		nMaxOSAgeMsec = 24 * nMaxOSAgeDays * 3600 * 1000;
	}

	/**
	 * After opening an "latest_version" XML tag inside "TestOSVersion"
	 */
	@Override
	public void onNestedXMLElementStarted(String localName, Attributes atts)
	{
		// Any other nested tag is ignored.
		if(localName.equals("latest_version"))
		{
			// retrieve latest version info for a model
			String sModel = XMLUtils.getAttribute(atts, "model", "TestOSVersion");
			String sOSVersion = XMLUtils.getAttribute(atts, "version", "TestOSVersion");
			latestOSVersionForModels.put(sModel, sOSVersion);
		}
	}

	@Override
	public void onNestedXMLElementEnded(String localName)
	{
	}

	@Override
	public void verify() throws ConfigurationException
	{
		// An empty map fails configuration even though run() only looks at the build date.
		if(latestOSVersionForModels.size() == 0)
			throw new ConfigurationException("Specify at least one model-OSversion pair in TestOSVersion! e.g." +
					" <latest_version model=\"Milestone\" version=\"2.1-update1\" />");
	}

	@Override
	public void abort() {}

	@Override
	public void run()
	{
		checkOSOffline();
	}

	/**
	 * Check if the OS is "too old". We currently assume an OS as "too old" if
	 * it hasn't been changed for a while.
	 */
	private void checkOSOffline()
	{
		if(isBuildDateTooOld()) reportBuildTooOld();
		else reportSuccess();
	}

	/**
	 * Check if the build date of the OS is more than nMaxOSAgeMsec milliseconds ago
	 */
	private boolean isBuildDateTooOld()
	{
		// Build.TIME is the build time in epoch milliseconds; a build time in the future gives a
		// negative age and so counts as not too old.
		return (System.currentTimeMillis() - Build.TIME) > nMaxOSAgeMsec;
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	/**
	 * report the test result if the build-date is too old, meaning that
	 * the phone hasn't been updated recently
	 */
	private void reportBuildTooOld()
	{
		// Integer division drops partial days, e.g. 200.9 days shows as "200". It is computed once
		// and kept final so the popup and the listener's comment show the same number.
		final String daysSinceUpdate =
				"" + (System.currentTimeMillis() - Build.TIME) / 1000 / 3600 / 24;

		// The result is only reported once the user taps OK; until then the test stays open.
		GUIUtils.showPopupBtn1(DiagnosticsActivity.get(), R.drawable.bg_popup_bad,
				App.get().getString(R.string.TEST_OS_VERSION_TITLE),
				App.get().getString(R.string.OS_VERSION_TOO_OLD).replace("$DAYS_SINCE_UPDATE", daysSinceUpdate), 0,
				App.get().getString(R.string.OK), R.drawable.button_neutral, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();

						// inform the test of the result
						TestResult result = new TestResult();
						// false marks the test as failed.
						result.data = false;
						result.comment = App.get().getString(R.string.OS_VERSION_TOO_OLD)
								.replace("$DAYS_SINCE_UPDATE", daysSinceUpdate);
						test.onCompleted(result);
					}
				});
	}

	/**
	 * report the test result if the build-date is ok, giving success to the parent test
	 */
	private void reportSuccess()
	{
		TestResult result = new TestResult();
		result.data = true;
		result.comment = App.get().getString(R.string.OS_VERSION_INSTALLED).replace("$OSVERSION", Build.VERSION.RELEASE);
		test.onCompleted(result);
	}

	@Override
	protected void initializeTransientFields() {}
}
