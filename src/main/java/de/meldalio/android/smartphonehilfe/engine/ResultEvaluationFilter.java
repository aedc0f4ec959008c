/*
 * Holds one result filter: an operator, a comparison value typed by that operator, and the
 * evaluation, message resource and optional solution to report when a test result matches.
 * initalize reads the attributes of a 'filter' element. List operators start with an empty list
 * that addListItem fills from nested items, and verify rejects the filter if that list is still
 * empty. isMatching compares TestResult.data against the value, and evaluate maps a match to the
 * configured evaluation and a miss to CONFIG_ERROR.
 */
package de.meldalio.android.smartphonehilfe.engine;

import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class ResultEvaluationFilter extends SerializableObject {

	private static final long serialVersionUID = -8901296843343266995L;
		private int nOperator;
		
		// type depends on the operator: String, Double, list of Strings or null
		Object comparisonValue;
		
		/**
		 * One of the TestResult.Evaluation constants, found by its index in that type's
		 * STR_ATT_VALUE array.
		 */
		int nEvaluationIfMatches;
		/**
		 * Resource id taken from the optional 'message' attribute, looked up as a string resource.
		 */
		int nMessageResId;
		String sSolutionName = null;
		
		// looked up from sSolutionName
		Solution solution = null;
		
		/**
		 * Each constant is also an index into STR_ATT_VALUE and REQUIRED_ARGUMENT, so the three
		 * must keep the same order; NUM_OF equals their length of 18.
		 */
		interface Operator {		
			int REGEX = 0;
			int EQUALS=1;
			int NOT_EQUALS=2;
			int STARTS_WITH=3;
			int ENDS_WITH=4;
			int CONTAINS=5;
			int NOT_CONTAINS=6;
			
			int LIST_CONTAINS=7;
			int LIST_NOT_CONTAINS=8;
			int LIST_CONTAINS_STARTS_WITH=9;
			
			int SMALLER=10;
			int GREATER=11;
			int SMALLER_EQ=12;
			int GREATER_EQ=13;
		
			int IS_TRUE=14;
			int ALWAYS_MATCH = 15;
			
			int IS_NULL = 16;
			int IS_NOT_NULL = 17;
			
			int NUM_OF = 18;			
			
			String[] STR_ATT_VALUE = {
				"regex",
				"equals",
				"not_equals",
				"starts_with",
				"ends_with",
				"string_contains",
				"string_not_contains",
				"list_contains",
				"list_not_contains",
				"list_contains_starts_with",
				"smaller",
				"greater",
				"smaller_eq",
				"greater_eq",
				"is_true",
				"always_match",
				"is_null",
				"is_not_null"
			};
			
			/**
			 * Type of the value each operator needs: String and Double come from the 'value'
			 * attribute, List is filled from nested items, and null means the operator takes no
			 * value.
			 */
			Class<?>[] REQUIRED_ARGUMENT = {
					String.class, // REGEX
					String.class, // EQUALS
					String.class, // NOT_EQUALS
					String.class, // STARTS_WITH
					String.class, // ENDS_WITH
					String.class, // CONTAINS
					String.class, // NOT_CONTAINS
					List.class,   // LIST_CONTAINS
					List.class,	  // LIST_NOT_CONTAINS
					List.class,   // LIST_CONTAINS_STARTS_WITH
					Double.class, // SMALLER
					Double.class, // GREATER
					Double.class,  // SMALLER_EQ
					Double.class,  //  GREATER_EQ
					null, // IS_TRUE
					null, // ALWAYS_MATCH
					null, // IS_NULL
					null  // IS_NOT_NULL
					};
			
			}

		void initalize(Attributes atts) {
			// The returned index selects the operator, e.g. operator="greater" gives 11.
			nOperator = XMLUtils.getAttributeEnum(atts, "operator", "filter", Operator.STR_ATT_VALUE);			
			
			if( Operator.REQUIRED_ARGUMENT[nOperator] == null ) {
				comparisonValue = null;
			} else
			if( Operator.REQUIRED_ARGUMENT[nOperator].equals(String.class) ) {
				comparisonValue = XMLUtils.getAttribute(atts, "value", "filter");
			} else
			if( Operator.REQUIRED_ARGUMENT[nOperator].equals(Double.class) ) {
				// For example, value="5" with operator "greater" gives 5.0; a non-numeric value
				// throws NumberFormatException here.
				comparisonValue = Double.valueOf( XMLUtils.getAttribute(atts, "value", "filter") );
			} else
			if( Operator.REQUIRED_ARGUMENT[nOperator].equals(List.class) ) {
				// Left empty here; nested items fill it later through addListItem.
				comparisonValue = new ArrayList<String>();
			} else {
				throw new RuntimeException( "Operator " + Operator.STR_ATT_VALUE[ nOperator ] + " requires unhandled type of argument!");
			}
					
			nEvaluationIfMatches = XMLUtils.getAttributeEnum(atts, "evaluation", "filter", TestResult.Evaluation.STR_ATT_VALUE);
			nMessageResId = XMLUtils.getOptionalResIdOfAttribute(atts, "message", "filter", "string");
			
			sSolutionName = atts.getValue("solution");
			
			if( sSolutionName != null ) {
				// Fixes are looked up by name in the diagnostics model, so solutions must be
				// loaded before this filter is read.
				if( this.solution == null ) this.solution = DiagnosticsModel.get().getFixByName(sSolutionName);
				if( this.solution == null ) if( this.solution == null ) throw new ConfigurationException( "Solution name '" + sSolutionName + "' does not correspond to any troubleshooter dialog or fix!");
			}
		}				
		
		void addListItem( String sValue ) throws ConfigurationException {
			// Rejects items for any operator that does not expect a list. The null check comes
			// first because operators with no argument type have null in the table.
			if( Operator.REQUIRED_ARGUMENT[ nOperator ] != null &&  Operator.REQUIRED_ARGUMENT[ nOperator ].equals(List.class) ) {
                assert (comparisonValue instanceof List);
                @SuppressWarnings("unchecked")
				List<String> list = (List<String>)comparisonValue;
				list.add(sValue);
			} else {
				throw new ConfigurationException( "Only filters requiring list can accept list listItems as nested tags!");
			}				
		}		

		@SuppressWarnings({ "unchecked", "null" })
		void verify() throws ConfigurationException {
			if( Operator.REQUIRED_ARGUMENT[ nOperator ] != null && Operator.REQUIRED_ARGUMENT[ nOperator ].equals(List.class) && ((List)comparisonValue).isEmpty() ) {
				throw new RuntimeException( "List of values can't be empty for operator '" + Operator.STR_ATT_VALUE[nOperator] + "'!");
			}
		}

		
		
		public int evaluate(TestResult testResult) {
			// CONFIG_ERROR also serves as the no-match signal, which ResultEvaluator relies on to
			// move to the next filter.
			return this.isMatching(testResult) ? this.nEvaluationIfMatches : TestResult.Evaluation.CONFIG_ERROR;
		}
		
		public boolean isMatching( TestResult testResult ) {			
						
			if( nOperator == Operator.ALWAYS_MATCH) return true;
			
			// With null data only IS_NULL can match; every other operator returns false before any
			// cast runs.
			if( testResult.data == null ) {
				if( nOperator == Operator.IS_NULL ) return true;
				if( nOperator == Operator.IS_NOT_NULL ) return false;
				return false;				
			} else {
				// Non-null data settles the two null operators here, and all other operators go on
				// to the switch.
				if( testResult.data != null ) {
					if( nOperator == Operator.IS_NULL ) return false;
					if( nOperator == Operator.IS_NOT_NULL ) return true;
				}
			}
			
			try {
				boolean result = true;
			switch( nOperator ) {
		
				case Operator.REGEX:					
					// String.matches must cover the whole text: data "abc" with pattern "b" is
					// false, with ".*b.*" it is true.
					result = testResult.data.toString().matches((String)comparisonValue);
					break;
						
				case Operator.EQUALS:
					result = testResult.data.toString().equals((String)comparisonValue);
					break;
				case Operator.NOT_EQUALS:
					result = !testResult.data.toString().equals((String)comparisonValue);
					break;
				case Operator.STARTS_WITH:
					result = testResult.data.toString().startsWith((String)comparisonValue);
					break;
				case Operator.ENDS_WITH:
					result = testResult.data.toString().endsWith((String)comparisonValue);
					break;
				case Operator.CONTAINS:
					result = testResult.data.toString().contains((String)comparisonValue);
					break;
				case Operator.NOT_CONTAINS:
					result = !testResult.data.toString().contains((String)comparisonValue);
					break;
					
				case Operator.LIST_CONTAINS:
					// The data is cast to String, not converted, so a non-string value raises
					// ClassCastException, which the catch below wraps.
					result = ((List<?>)comparisonValue).contains((String)testResult.data);
					break;
				case Operator.LIST_NOT_CONTAINS:
					result = !((List<?>)comparisonValue).contains((String)testResult.data);
					break;
				case Operator.LIST_CONTAINS_STARTS_WITH:{
					List<?> list = (List<?>)comparisonValue;
					String sResult = (String)testResult.data;
					if( sResult == null ) {
						result = false;
					} else {
						result = false;
						for( String sValue: (List<String>)list ) {
							// Unlike STARTS_WITH, a list item must begin with the data: list
							// ["de_DE", "en"] and data "de" match because "de_DE" starts with
							// "de".
							if( sValue.startsWith(sResult) ) {
								result = true;
								break;
							}
						}
					}
				}
					break;

				case Operator.SMALLER:
					// The data must already be a Double, and the values are compared after
					// unboxing: data 7.0 against 5.0 is true for GREATER.
					result = (Double)testResult.data < (Double)comparisonValue;
					
					break;
				case Operator.GREATER:
					result = (Double)testResult.data > (Double)comparisonValue;
					
					break;
					
				case Operator.SMALLER_EQ:
					result = (Double)testResult.data <= (Double)comparisonValue;
					break;
					
				case Operator.GREATER_EQ:
					result = (Double)testResult.data >= (Double)comparisonValue;
					break;
					
				case Operator.IS_TRUE:
					// The data must be a Boolean; any other type fails the cast.
					result = (Boolean)testResult.data;
					break;
				default:
					throw new RuntimeException("Unhandled filter operator " + nOperator + " (" + Operator.STR_ATT_VALUE[nOperator] + ")!" );
					
			}
				return result;
			} catch( Exception e ) {
				// Cast and unboxing failures become a RuntimeException that names the operator and
				// carries the original exception's message.
				throw new RuntimeException("Couldn't apply filter '" + Operator.STR_ATT_VALUE[nOperator] + "': " + e.getMessage() );
			}	
		}

		@Override
		protected void initializeTransientFields() {
		}

}
