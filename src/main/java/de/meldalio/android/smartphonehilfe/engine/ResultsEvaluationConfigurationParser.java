/*
 * Reads a SAX stream rooted at 'results_evaluation' and attaches result evaluators to tests
 * already built from the flow. For each 'test' element the named test sets up its evaluator from
 * the attributes. Each nested 'filter' is initialized and appended, and 'item' elements add values
 * to the most recent filter's list. Closing tags verify the filter and the evaluator. Tests that
 * diagnostics reports as skipped are ignored along with every element inside them.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.utils.xml.StateAwareSAXHandler;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ResultsEvaluationConfigurationParser extends StateAwareSAXHandler {
	
	Test parsedTest = null;
	ResultEvaluationFilter parsedFilter = null;
	private boolean skipCurrentTest = false;
	
	DiagnosticsModel diagnostics;

	ResultsEvaluationConfigurationParser(DiagnosticsModel diagnostics) {
		this.diagnostics = diagnostics;
	}

	@Override
	protected void onXMLElementStarted(String localName, Attributes atts) throws SAXException {
		if( localName.equals("results_evaluation") ) {
			if( !openedTags.isEmpty() ) throw new SAXException("Unexpected 'results_evaluation' tag!");			
		} else if( localName.equals( "test" ) ) {
			if( !openedTags.peek().equals("results_evaluation")) throw new SAXException("Unexpected 'test' tag! All 'test' tags must be inside 'results_evaluation'");
			String sTestName = XMLUtils.getAttribute(atts, "name", localName);
			
			// The flag holds until the next 'test' start tag, so all filter and item tags of a
			// skipped test fall into the silent branches below.
			skipCurrentTest = this.diagnostics.checkIfSkippingTest(sTestName);
			
			if( ! skipCurrentTest ) {
				this.parsedTest = this.diagnostics.getTestByName(sTestName);
				if( this.parsedTest == null ) throw new RuntimeException("Test " + sTestName + " has configured results evaluator but is not present in flow!");
				try {
					this.parsedTest.initializeResultEvaluator(atts);
				} catch(Exception e) {
					Toast.makeText(App.get(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
					throw new SAXException(e);
				}
			}
		} else if( localName.equals("filter") ) {
			if( this.parsedTest != null && !skipCurrentTest ) {
				if( !openedTags.peek().equals("test")) throw new SAXException("Unexpected 'filter' tag! All 'filter' tags must be inside 'test'!");
				this.parsedFilter = new ResultEvaluationFilter();
				this.parsedFilter.initalize(atts);
				// Filters are appended in document order, which is the order ResultEvaluator tries
				// them in.
				this.parsedTest.resultEvaluator.addFilter( this.parsedFilter );
			}
		} else if (localName.equals("item") && this.parsedTest != null && !skipCurrentTest) {
			// Items go to the filter held in parsedFilter, and addListItem throws if that filter's
			// operator does not take a list.
			String sValue = atts.getValue( "value" );
			this.parsedFilter.addListItem( sValue );
		} else {
			// Unknown tags are rejected only inside an active test; elsewhere they are ignored.
			if(this.parsedTest != null && !skipCurrentTest) throw new SAXException("Unexpected tag '" + localName + "'!");
		}
	}


	@Override
	protected void onXMLElementEnded(String localName) throws SAXException {
		if( localName.equals("results_evaluation") ) {
			// do nothing
		} else if( localName.equals("test") && this.parsedTest != null && !skipCurrentTest  ) {
			this.parsedTest.resultEvaluator.verify();
			this.parsedTest = null;
		} else if(localName.equals("filter") && this.parsedTest != null && !skipCurrentTest ) {
			// Closing 'filter' checks that a list operator received at least one item.
			this.parsedFilter.verify();
			this.parsedFilter = null;
		} else if(this.parsedTest != null || !skipCurrentTest ) {
            if (parsedTest == null) {
                throw new SAXException("Unexpected closing tag '" + localName + "' outside 'test' tag!");
            }
		}		
	}

}
