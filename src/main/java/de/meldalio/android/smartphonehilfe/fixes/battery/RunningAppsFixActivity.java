/*
 * Declares a TestProcedureActivity subclass that adds no members.
 */
package de.meldalio.android.smartphonehilfe.fixes.battery;

import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;

public class RunningAppsFixActivity extends TestProcedureActivity {
	
}
