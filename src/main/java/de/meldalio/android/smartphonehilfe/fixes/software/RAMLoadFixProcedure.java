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
 * Opens the activity that displays a list of running applications.
 */
public class RAMLoadFixProcedure extends FixProcedure {

	private static final long serialVersionUID = -3294194516447677754L;

	/** 
	 * Maximum number of applications to display in the list.
	 * Configured via XML attribute "max_apps_to_show_in_list". 
	 */
	int nMaxAppsToShowInList = 10;
	
	/**
	 * Configured via XML: <white_list_app package_name="..."/>
	 */
	ArrayList<String> whitelistedPackageNames = new ArrayList<String>();
	
	
	@Override
	protected void initializeTransientFields() {
		// no transient field
		
	}

	@Override
	protected void initialize(Attributes atts) throws ConfigurationException {
		// Integer.valueOf throws an unchecked NumberFormatException when the attribute is not a
		// whole number. A bad value therefore does not surface as a ConfigurationException.
		nMaxAppsToShowInList = Integer.valueOf(XMLUtils.getAttribute(atts, "max_apps_to_show_in_list", "FixRAMLoad"));

	}

	
	@Override
	protected void onNestedXMLElementStarted (String localName, Attributes atts) {
		if (localName.equals("white_list_app")) {
			// app is on the white list
			String sName = XMLUtils.getAttribute(atts, "package_name","FixRAMLoad");
			// Entries are stored in lower case, so any lookup must lower-case the package name
			// before comparing. Duplicates are kept.
			whitelistedPackageNames.add(sName.toLowerCase()); // convert to lower case
		}
	} 

	
	@Override
	protected void verify() throws ConfigurationException {
		// nothing to verify
	}

	@Override
	protected void run() {
		//
		// Open the Activity showing the list of apps
		//
		DiagnosticsActivity aGUI = DiagnosticsActivity.get();
		Intent i = new Intent(App.get(), RAMLoadFixActivity.class);
		aGUI.startActivity(i);
	}

	@Override
	protected void abort() {
		// not needed
	}
	
	
	/**
	 * Package-private so classes in this package, such as the activity started by run(), can hand
	 * the outcome back to fix.
	 */
	void reportResult(int nResultStatus, String sDetails) {
		fix.onFixProcedureCompleted(nResultStatus, sDetails);
	}

}
