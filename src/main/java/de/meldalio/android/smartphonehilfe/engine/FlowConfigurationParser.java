/*
 * Builds the diagnostics test structure from a SAX stream of a flow document: a single root 'flow'
 * holding 'test_group' elements, each holding 'test' elements, each of which may list 'prereqs'.
 * Groups are appended to diagnostics.testGroups, and tests to the current group's list, as their
 * start tags arrive, so document order becomes list order. parsedTestGroup and parsedTest hold the
 * innermost open group and test between start and end events, and the end handler clears them.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.utils.xml.StateAwareSAXHandler;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FlowConfigurationParser extends StateAwareSAXHandler {
	
	TestGroup parsedTestGroup = null;
	Test parsedTest = null;
	
	DiagnosticsModel diagnostics;	
	
	FlowConfigurationParser(DiagnosticsModel diagnostics) {
		this.diagnostics = diagnostics;
	}
	
	@Override
	protected void onXMLElementStarted(String localName, Attributes atts) throws SAXException {
		if( localName.equals("flow") ) {
			// 'flow' is accepted only as the root, since any tag already open means it is nested.
			if( !openedTags.isEmpty() ) throw new SAXException("Unexpected 'flow' tag!");			
		} else if( localName.equals( "test_group" ) ) {
			if( !openedTags.peek().equals("flow")) throw new SAXException("Unexpected 'test_group' tag! All 'test_group' tags must be inside 'flow'");
			TestGroup testGroup = new TestGroup();
			testGroup.initialize(atts);
			testGroup.verify();
			
			diagnostics.testGroups.add(testGroup);
			
			parsedTestGroup = testGroup;
		} else if( localName.equals("test") ) {
			if( !openedTags.peek().equals("test_group")) throw new SAXException("Unexpected 'test' tag! All 'test' tags must be inside 'test_group'!");
			parsedTest = new Test();
			try {
				// The test gets its enclosing group, which is set here because the parent check
				// above requires an open 'test_group'.
				parsedTest.initialize(atts, parsedTestGroup);
			} catch(Exception e) {
				Toast.makeText(App.get(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				throw new SAXException(e);
			}
			parsedTestGroup.tests.add(parsedTest);
		} else if( localName.equals("prereqs") ) {
			if( !openedTags.peek().equals("test")) throw new SAXException("Unexpected 'prereqs' tag! All 'prereqs' tags must be inside 'test'!");
			if( parsedTest == null ) throw new SAXException("Unexpected 'prereqs' tag! parsedTest is null!");
			String sPrereqTestName = XMLUtils.getAttribute(atts, "name", "prereqs");
			// The lookup only sees tests already added, so a prerequisite must come earlier in the
			// document, and a forward reference fails here.
			Test prereqTest = this.diagnostics.getTestByName( sPrereqTestName );
			if( prereqTest == null ) throw new SAXException("Test '" + parsedTest.getName() + "' specifies test '" + sPrereqTestName + "' as it's prerequisite, but '" + sPrereqTestName + "' is either absent in flow.xml, is incorrectly spelled or comes after '" + parsedTest.getName() + "'. Make sure that tests specified as prerequisites come in flow.xml before the tests which need them!");
			parsedTest.prerequisites.add(prereqTest);			
		} else {
			throw new SAXException("Unexpected tag '" + localName + "'!");
		}
	}


	@Override
	protected void onXMLElementEnded(String localName) throws SAXException {
		if( localName.equals("test_group") ) {
			parsedTestGroup = null;
		} else if( localName.equals("test") ) {
			parsedTest = null;
		}		
	}

}
