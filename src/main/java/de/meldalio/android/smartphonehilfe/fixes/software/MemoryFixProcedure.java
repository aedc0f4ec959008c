package de.meldalio.android.smartphonehilfe.fixes.software;

import android.content.Intent;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.FixProcedure;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * This type of fix opens an Activity when run. This Activity (specified by
 * {@link #getActivityClass()}) must be a {@link MemoryFixActivity} and call
 * {@link #reportResult(int, String)} when done in order to return to the diagnostics screen.
 */
public abstract class MemoryFixProcedure extends FixProcedure {

	// ********************************************************************************************
	// * SERIALIZATION VERSION
	// ********************************************************************************************

	private static final long serialVersionUID = 6457979903502038431L;

	// ********************************************************************************************
	// * FIELDS
	// ********************************************************************************************

	/**
	 * Limits the number of apps listed in GUI.
	 */
	int nMaxAppsToShowInList = 1000;

	/**
	 * Package names that should be ignored when the white list is used.
	 */
	ArrayList<String> whitelistedPackageNames = new ArrayList<String>();

	// ********************************************************************************************
	// * OVERRIDDEN METHODS - FixProcedure
	// ********************************************************************************************

	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {
		
	}

	@Override
	protected void initialize(Attributes atts) throws ConfigurationException {
		// This overrides the default of 1000. A non-numeric attribute throws NumberFormatException
		// instead of ConfigurationException.
		nMaxAppsToShowInList = Integer.valueOf(XMLUtils.getAttribute(atts, "max_apps_to_show_in_list", getClass().getName()));
	}

	@Override
	protected final void initializeTransientFields() {

	}

	@Override
	protected void verify() throws ConfigurationException {
		// Zero or a negative value is rejected. The activity checks the limit only after adding an
		// app, so it would list at least one app regardless.
		if (nMaxAppsToShowInList <= 0) {
			throw new ConfigurationException("max_apps_to_show_in_list must be > 0 in " + getClass().getName());
		}
	}

	@Override
	protected final void run() {
		DiagnosticsActivity diagnosticsActivity = DiagnosticsActivity.get();
		Intent intent = new Intent(App.get(), getActivityClass());

		// Started from the diagnostics screen, so finishing the fix activity returns to it.
		diagnosticsActivity.startActivity(intent);
	}

	@Override
	protected final void abort() {
		// nothing to do if user opted to cancel fix
	}

	// ********************************************************************************************
	// * METHODS
	// ********************************************************************************************

	protected abstract Class<? extends MemoryFixActivity> getActivityClass();

	/**
	 * The activity calls this once per run, from either finishFix or skipFix, just before
	 * finish().
	 */
	final void reportResult(int nResultStatus, String sDetails) {
		fix.onFixProcedureCompleted(nResultStatus, sDetails);
	}
}
