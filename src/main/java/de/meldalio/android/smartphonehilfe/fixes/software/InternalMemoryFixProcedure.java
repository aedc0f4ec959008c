/*
 * Internal-memory fix procedure: it names InternalMemoryFixActivity as the screen to launch, and
 * adds each white_list_app element's package_name attribute to the inherited whitelist.
 */
package de.meldalio.android.smartphonehilfe.fixes.software;

import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class InternalMemoryFixProcedure extends MemoryFixProcedure
{

	private static final long serialVersionUID = 8900692210143841292L;

	@Override
	protected Class<? extends MemoryFixActivity> getActivityClass()
	{
		return InternalMemoryFixActivity.class; 
	}
	
	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts)
	{
		if (localName.equals("white_list_app"))
		{
			String sName = XMLUtils.getAttribute(atts, "package_name", "FixInternalMemory");
			// Names are stored lower-cased; all other nested element names are ignored.
			whitelistedPackageNames.add(sName.toLowerCase());
		}
	}

}
