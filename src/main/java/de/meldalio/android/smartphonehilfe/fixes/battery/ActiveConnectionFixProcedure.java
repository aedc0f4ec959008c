/*
 * Launches ActiveConnectionFixActivity when run and carries that activity's outcome back to the
 * owning fix. The configuration, verification, abort and transient-field hooks do nothing, so no
 * XML attributes are read. The activity finds this object through
 * Fix.getCurrentlyRunningFixProcedure and calls reportResult when the user finishes.
 */
package de.meldalio.android.smartphonehilfe.fixes.battery;

import android.content.Intent;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.FixProcedure;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class ActiveConnectionFixProcedure extends FixProcedure {

	private static final long serialVersionUID = -7715085733366514111L;

	@Override
	protected void initialize(Attributes atts)
			throws ConfigurationException {
	}

	@Override
	protected void verify() throws ConfigurationException {
	}

	@Override
	protected void run() {
		// The intent is built with the application context but started from DiagnosticsActivity.
		DiagnosticsActivity.get().startActivity(new Intent(App.get(), ActiveConnectionFixActivity.class));
	}

	@Override
	protected void abort() {
	}

	@Override
	protected void initializeTransientFields() {
	}

	/**
	 * Package-private, so it is callable from this package's activities. nResultStatus carries a result
	 * code such as Solution.SUCCESS.
	 */
	void reportResult(int nResultStatus, String sDetails) {
		
		this.fix.onFixProcedureCompleted(nResultStatus, sDetails);
		
	}
	
}
