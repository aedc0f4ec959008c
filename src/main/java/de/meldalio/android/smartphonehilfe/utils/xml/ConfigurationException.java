/*
 * Signals an unusable configuration value through a message naming the tag and the attribute, in
 * the form that XMLUtils builds.
 */
package de.meldalio.android.smartphonehilfe.utils.xml;

/**
 * Thrown when a configuration file holds a value the app cannot use. Unchecked, so that parsers
 * can throw it from methods that declare no checked exception.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String sMessage) {
		super(sMessage);
	}
}
