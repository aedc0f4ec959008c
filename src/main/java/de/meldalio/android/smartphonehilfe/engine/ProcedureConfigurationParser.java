/*
 * Applies per-test procedure settings from a SAX stream rooted at 'tests_config' to tests already
 * built from the flow. Each 'test' element is matched by name, its attributes initialize that
 * test's procedure and mark it configured, and the elements nested inside are forwarded to the
 * procedure's nested start and end handlers. Tests that diagnostics reports as skipped are passed
 * over together with their nested content. The flow must therefore be parsed first, or every
 * lookup fails.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.StateAwareSAXHandler;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProcedureConfigurationParser extends StateAwareSAXHandler {
	
	Test parsedTest = null;
	private boolean skipCurrentTest = false;
	
	DiagnosticsModel diagnostics;	
	
	ProcedureConfigurationParser(DiagnosticsModel diagnostics) {
		this.diagnostics = diagnostics;
	}
	
	@Override
	protected void onXMLElementStarted(String localName, Attributes atts) throws SAXException {
		if( localName.equals("tests_config") ) {
			if( !openedTags.isEmpty() ) throw new SAXException("Unexpected 'tests_config' tag!");			
		} else if( localName.equals( "test" ) ) {
			if( !openedTags.peek().equals("tests_config")) throw new SAXException("Unexpected 'test' tag! All 'test' tags must be inside 'tests_config'");
			String sTestName = XMLUtils.getAttribute(atts, "name", localName);
			
			// The flag stays set until the next 'test' start tag, so the nested elements of a
			// skipped test are ignored by both handlers.
			skipCurrentTest = diagnostics.checkIfSkippingTest(sTestName);
						
			if( ! skipCurrentTest ) {
				parsedTest = diagnostics.getTestByName(sTestName);
				if( parsedTest == null ) throw new ConfigurationException("Test " + sTestName + " has configured procedure but is not present in flow!");				
				try {
					parsedTest.procedure.initialize(atts);
					parsedTest.procedure.bHasBeenConfigured = true;
				} catch(Exception e) {
					Toast.makeText(App.get(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
					throw new SAXException(e);
				}
			}			
		} else {
			if( parsedTest!= null && !skipCurrentTest ) {
                if (parsedTest == null) {
                    throw new SAXException("Unexpected opening tag '" + localName + "' outside 'test' tag!");
                }
				parsedTest.procedure.onNestedXMLElementStarted(localName, atts);
			}
		}		
	}


	@Override
	protected void onXMLElementEnded(String localName) throws SAXException {
		if( localName.equals("tests_config") ) {
			// do nothing
		} else if( localName.equals("test") && parsedTest != null && !skipCurrentTest ) {
			// Closing 'test' verifies the collected procedure configuration and clears parsedTest,
			// so later stray elements are not forwarded.
			parsedTest.procedure.verify();
			parsedTest = null;
		} else if( parsedTest != null || !skipCurrentTest ) {
            if (parsedTest == null) {
                throw new SAXException( "Unexpected closing tag '" + localName + "' outside 'test' tag!" );
            }
			parsedTest.procedure.onNestedXMLElementEnded(localName);
		}		
	}

}
