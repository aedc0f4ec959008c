/*
 * Reads a SAX stream rooted at 'solutions' into fix objects that are added to diagnostics.fixes.
 * Each 'fix' is initialized and verified from its attributes as soon as it opens. parsedFix then
 * stays set, so elements directly inside it are forwarded to the fix's procedure, and the closing
 * 'fix' tag clears it.
 */
package de.meldalio.android.smartphonehilfe.engine;

import de.meldalio.android.smartphonehilfe.utils.xml.StateAwareSAXHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SolutionConfigurationParser extends StateAwareSAXHandler {
	
	DiagnosticsModel diagnostics;
	
	SolutionConfigurationParser(DiagnosticsModel diagnostics) {
		this.diagnostics = diagnostics;
	}
	
	@Override
	protected void onXMLElementStarted(String localName, Attributes atts) throws SAXException {
		if( localName.equals("solutions") ) {
			if( !openedTags.isEmpty() ) throw new SAXException("Unexpected 'solutions' tag!");			
		} else if( localName.equals( "fix" ) ) {
			if( !openedTags.peek().equals("solutions")) throw new SAXException("Unexpected 'fix' tag! All 'fix' tags must be inside 'solution's");
			parsedFix = new Fix();
			this.parsedFix.initialize(atts);
			this.parsedFix.verify();
			
			diagnostics.fixes.add(parsedFix);
		} else {
			// Only direct children of a fix are accepted; deeper nesting is rejected here.
			if( !openedTags.peek().equals("fix") ) throw new SAXException("Nested tags are only expected inside 'fix' tag!");
				this.parsedFix.procedure.onNestedXMLElementStarted(localName, atts);
		}		
	}


	@Override
	protected void onXMLElementEnded(String localName) throws SAXException {
		if( localName.equals("solutions") ) {
			
		} else if( localName.equals("fix") ) {
			this.parsedFix = null;
		} else if( openedTags.peek().equals("fix") ) {
			this.parsedFix.procedure.onNestedXMLElementEnded(localName);
		} else {
			throw new SAXException( "Nested tags are only expected inside 'fix' tag!" );
		}
	}
	
	Fix parsedFix;

}
