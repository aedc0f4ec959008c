/*
 * A fix procedure with no configuration: run opens AppsCrashesFixActivity on top of the
 * diagnostics activity. The activity later calls reportResult, which forwards the status and
 * details to the owning fix's onFixProcedureCompleted. The initialize, verify, abort and
 * transient-field hooks are all no-ops.
 */
package de.meldalio.android.smartphonehilfe.fixes.software;

import android.content.Intent;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.FixProcedure;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class AppsCrashesFixProcedure extends FixProcedure
{

	private static final long serialVersionUID = -7087154917356292729L;

	@Override
	protected void initialize(Attributes atts) throws ConfigurationException
	{
	}

	@Override
	protected void verify() throws ConfigurationException
	{	    	    
	}

	@Override
	protected void run()
	{
		// Uses the application context with an explicit component, then starts the activity from
		// the diagnostics activity.
		Intent intent = new Intent(App.get(), AppsCrashesFixActivity.class);
		DiagnosticsActivity.get().startActivity(intent);
	}

	@Override
	protected void abort()
	{
	}

	@Override
	protected void initializeTransientFields() 
	{		
	}
	
	void reportResult(int nResultStatus, String sDetails)
	{
		// sDetails may be null; AppsCrashesFixActivity passes null except when the user skips with
		// apps still installed.
		fix.onFixProcedureCompleted(nResultStatus, sDetails);		
	}

}
