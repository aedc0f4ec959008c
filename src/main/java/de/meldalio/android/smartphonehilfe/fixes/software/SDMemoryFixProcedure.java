package de.meldalio.android.smartphonehilfe.fixes.software;

import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/** Link this Procedure to the SD Card's version of the {@link MemoryFixActivity} */
public class SDMemoryFixProcedure extends MemoryFixProcedure {

	private static final long serialVersionUID = 4531104170194771912L;

	/** (overrides {@link MemoryFixProcedure#getActivityClass()}) */
	@Override
	protected Class<? extends MemoryFixActivity> getActivityClass() {
		return SDMemoryFixActivity.class;
	}
	
	
	@Override
	protected void onNestedXMLElementStarted (String localName, Attributes atts) {
		if (localName.equals("white_list_app")) {
			// app is on the white list
			String sName = XMLUtils.getAttribute(atts, "package_name","FixSDMemory");
			// Stored lower-cased like the base list, so matching against it must lower-case
			// package names too.
			whitelistedPackageNames.add(sName.toLowerCase()); // convert to lower case
		}
	} 
}
