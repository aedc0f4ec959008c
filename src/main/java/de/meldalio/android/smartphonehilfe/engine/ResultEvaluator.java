/*
 * Keeps an ordered list of result filters for one test and takes the outcome from the first filter
 * that matches, so earlier filters take precedence. CONFIG_ERROR is returned when no filter
 * matches, and verify requires at least one filter.
 */
package de.meldalio.android.smartphonehilfe.engine;

import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ResultEvaluator extends SerializableObject {
	private static final long serialVersionUID = -5059348362493255155L;
	
	List<ResultEvaluationFilter> filters = new ArrayList<ResultEvaluationFilter>();
	
	/**
	 * The attributes are accepted but not read; filters are added later through addFilter.
	 */
	public ResultEvaluator(Attributes atts) {
	}
	
	
	int evaluate( TestResult testResult ) {
		for(ResultEvaluationFilter filter : this.filters  ) {
			int evaluation = filter.evaluate(testResult);
			if( TestResult.Evaluation.CONFIG_ERROR != evaluation) return evaluation;
		}
		return TestResult.Evaluation.CONFIG_ERROR;
	}
	
	public ResultEvaluationFilter getMatchingFilter( TestResult testResult ) {
		for(ResultEvaluationFilter filter : this.filters  ) {			
			if( filter.isMatching(testResult) ) return filter;			
		}
		return null;		
	}
	
	void verify() throws ConfigurationException {
		if( this.filters.isEmpty() ) throw new ConfigurationException("List of filters can't be empty!");  
	}
	
	
	public void addFilter( ResultEvaluationFilter filter) {
		filters.add(filter);
	}



	@Override
	protected void initializeTransientFields() {
		}
}
