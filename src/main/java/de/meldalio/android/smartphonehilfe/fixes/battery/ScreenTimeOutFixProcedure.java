/*
 * Fix procedure for the screen-timeout step that needs no configuration or state, so its setup,
 * verification and abort hooks do nothing. run opens ScreenTimeOutFixActivity from the diagnostics
 * activity. reportResult, called by that activity, passes the Solution code and details on to the
 * owning fix's onFixProcedureCompleted.
 */
package de.meldalio.android.smartphonehilfe.fixes.battery;

import android.content.Intent;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.FixProcedure;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class ScreenTimeOutFixProcedure extends FixProcedure{

    private static final long serialVersionUID = -2816607924797139309L;
	  
	@Override
	protected void initializeTransientFields() {}

	@Override
	protected void initialize(Attributes atts) throws ConfigurationException {}

	@Override
	protected void verify() throws ConfigurationException {}
		
	

	@Override
	protected void run() {
		DiagnosticsActivity.get().startActivity(
							new Intent(App.get(), ScreenTimeOutFixActivity.class));	
	}

	@Override
	protected void abort() {}
	
	void reportResult(int result, String sDetails){
		fix.onFixProcedureCompleted(result, sDetails);
		
	}

	
}
