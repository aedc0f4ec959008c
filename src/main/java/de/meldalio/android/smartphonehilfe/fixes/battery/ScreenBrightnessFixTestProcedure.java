/*
 * Starts ScreenBrightnessTestActivity when run and forwards results back to the owning fix through
 * reportResult. The initialization, verification, abort and transient-field hooks are empty, so no
 * configuration attributes are read. Unlike the package-private reporter of the active-connection
 * procedure, reportResult here is public.
 */
package de.meldalio.android.smartphonehilfe.fixes.battery;

import android.content.Intent;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.FixProcedure;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class ScreenBrightnessFixTestProcedure extends FixProcedure {

	private static final long serialVersionUID = -6536303067825619066L;

	@Override
	protected void initialize(Attributes atts)
			throws ConfigurationException {
	}

	@Override
	protected void verify() throws ConfigurationException {
	}

	@Override
	protected void run() {
		// Uses the application context for the intent and starts it from DiagnosticsActivity.
		DiagnosticsActivity.get().startActivity(new Intent(App.get(), ScreenBrightnessTestActivity.class));
	}

	@Override
	protected void abort() {
	}

	@Override
	protected void initializeTransientFields() {
	}

	/**
	 * Forwards the result code in nResultStatus and the details to the owning fix.
	 */
	public void reportResult(int nResultStatus, String sDetails) {
		
		this.fix.onFixProcedureCompleted(nResultStatus, sDetails);
		
	}
	
}
