/*
 * Runs a namespace-aware SAX parse of a configuration stream and offers typed reads of attributes,
 * turning absent or unknown values into ConfigurationException. The resource lookups resolve names
 * through App.get(), so the app object must already exist. The id and enum reads build on
 * getAttribute, so a missing attribute gets getAttribute's message in every case.
 */
package de.meldalio.android.smartphonehilfe.utils.xml;

import de.meldalio.android.smartphonehilfe.engine.App;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reading of the configuration files: parsing and typed access to attributes.
 */
public class XMLUtils {

	public static void parseXML(InputStream input, DefaultHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, handlers receive the element's plain name as localName;
		// StateAwareSAXHandler relies on that.
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(input, handler);
		} finally {
			// The stream is closed even when parsing throws, so callers must not read it
			// afterwards.
			input.close();
		}
	}

	/**
	 * @return the attribute's value, "" when it is given empty
	 * @throws ConfigurationException when the attribute is absent
	 */
	public static String getAttribute(Attributes atts, String sAttName, String sTagName) {
		String sValue = atts.getValue(sAttName);
		if (sValue == null) throw new ConfigurationException("Tag '" + sTagName + "' lacks attribute '" + sAttName + "'!");
		return sValue;
	}

	/**
	 * @return the id of the resource of type sResType whose name the attribute gives
	 * @throws ConfigurationException when the attribute is absent or names no such resource
	 */
	public static int getResIdOfAttribute(Attributes atts, String sAttName, String sTagName, String sResType) {
		String sResName = getAttribute(atts, sAttName, sTagName);
		// getIdentifier returns 0 for a name it cannot resolve, which is why 0 is treated as
		// unknown below.
		int nResId = App.get().getResources().getIdentifier(sResName, sResType, App.get().getPackageName());
		if (nResId == 0) throw new ConfigurationException("Attribute '" + sAttName + "' of tag '" + sTagName + "' names unknown " + sResType + " '" + sResName + "'!");
		return nResId;
	}

	/**
	 * @return as getResIdOfAttribute, or 0 when the attribute is absent
	 */
	public static int getOptionalResIdOfAttribute(Attributes atts, String sAttName, String sTagName, String sResType) {
		// An attribute that is present but empty does not count as absent: it goes on to the
		// lookup and fails there.
		if (atts.getValue(sAttName) == null) return 0;
		return getResIdOfAttribute(atts, sAttName, sTagName, sResType);
	}

	/**
	 * @return the index of the attribute's value in asAllowed
	 * @throws ConfigurationException when the value is not one of asAllowed
	 */
	public static int getAttributeEnum(Attributes atts, String sAttName, String sTagName, String[] asAllowed) {
		String sValue = getAttribute(atts, sAttName, sTagName);
		for (int i = 0; i < asAllowed.length; i++) {
			// The comparison is exact and case-sensitive; for example, with {"ok", "warning"} the
			// value "warning" gives 1.
			if (sValue.equals(asAllowed[i])) return i;
		}
		throw new ConfigurationException("Attribute '" + sAttName + "' of tag '" + sTagName + "' has unknown value '" + sValue + "'!");
	}
}
