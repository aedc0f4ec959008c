/*
 * Holds one test's outcome as public text, a comment and two untyped data slots, and defines the
 * evaluation codes together with their icon, attribute and message lookups.
 */
package de.meldalio.android.smartphonehilfe.engine;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;

public class TestResult extends SerializableObject {
	
	private static final long serialVersionUID = -2029620808138591407L;
	
	/**
	 * Codes 0 to 7 index three parallel arrays, each NUM_OF long; for example WARNING = 5 selects
	 * status_warning, "warning" and TEST_WARNING_STD_MESSAGE.
	 */
	public static interface Evaluation {
		static final int NOT_RUN_NOT_SELECTED = 0;
		static final int SKIPPED = 1;
		static final int PREREQS_MISSING = 2;
		static final int RESULT_IMPOSSIBLE = 3;
		static final int OK = 4;
		static final int WARNING = 5;
		static final int PROBLEM = 6;
		static final int CONFIG_ERROR = 7;
		
		static final int NUM_OF = 8;
		
		/**
		 * The first four codes share the skipped icon.
		 */
		static final int[] IMG_RES_ID = new int[] {
				R.drawable.skipped,
				R.drawable.skipped, R.drawable.skipped, R.drawable.skipped,
				R.drawable.status_ok, R.drawable.status_warning, R.drawable.status_problem, R.drawable.config_error 
		};
		
		/**
		 * Attribute spellings for each code, in code order.
		 */
		static final String[] STR_ATT_VALUE = new String[] {
				"not_run_not_selected", "skipped", "prereqs_missing", "result_impossible", "ok", "warning", "problem", "config_error"
		};
		
		static final int[] STR_STD_RESULT_MESSAGE_RES_ID = new int[] {
				R.string.TEST_SKIPPED_MESSAGE, R.string.TEST_SKIPPED_MESSAGE, R.string.TEST_PREREQS_MISSING_MESSAGE, R.string.TEST_IMPOSSIBLE_STD_MESSAGE,
				R.string.TEST_OK_MESSAGE, R.string.TEST_WARNING_STD_MESSAGE, R.string.TEST_PROBLEM_STD_MESSAGE, R.string.TEST_CONFIG_ERROR_STD_MESSAGE
		};
		
 	}
	
	public String readableResult;
	public String comment;
	public Object additionalData;
	public Object data;

	@Override
	protected void initializeTransientFields() {
	}
	
}
