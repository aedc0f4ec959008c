package de.meldalio.android.smartphonehilfe.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/** Basis der Activities einer Testprozedur, die auf Abbruch, Pause und
 * Fortsetzung der Diagnose reagieren */
public abstract class TestProcedureActivity extends ActivityControllingDiagnosticsProcess {
	
	/**
	 * These action strings must match the broadcasts sent by Test.pause, Test.abort and
	 * Test.resume.
	 */
	public static final String BROADCAST_PAUSE_DIAGNOSTICS = "de.meldalio.android.smartphonehilfe.PAUSE_DIAGNOSTICS";
	public static final String BROADCAST_ABORT_DIAGNOSTICS = "de.meldalio.android.smartphonehilfe.ABORT_DIAGNOSTICS";
	public static final String BROADCAST_RESUME_DIAGNOSTICS = "de.meldalio.android.smartphonehilfe.RESUME_DIAGNOSTICS";

	/**
	 * Empfängt Zustandsänderungen der Diagnose (Abbruch, Pause, Fortsetzung)
	 */
	private BroadcastReceiver diagnosticsStateChangeBroadcastReceiver;

	/**** FELDER ******/
	
	/** Gibt an, ob der Nutzer die Optimierung übersprungen hat. */
	protected boolean bOptimisationSkippedByUser = false;

	@Override
	public void onCreate(Bundle bd) {
		super.onCreate(bd);
		
		diagnosticsStateChangeBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter lets in only the three actions, so getAction is not null here.
				String sAction = intent.getAction();
				
				if (sAction.equals(BROADCAST_ABORT_DIAGNOSTICS)) {
					// An abort closes the activity; pause and resume only call the hooks.
					finish();
				} else if (sAction.equals(BROADCAST_PAUSE_DIAGNOSTICS)) {
					onDiagnosticsPaused();				
				} else if (sAction.equals(BROADCAST_RESUME_DIAGNOSTICS)) {
					onDiagnosticsResumed();				
				}
			}
		};
		
		IntentFilter intentFilter =	new IntentFilter();
		intentFilter.addAction(BROADCAST_ABORT_DIAGNOSTICS);
		intentFilter.addAction(BROADCAST_PAUSE_DIAGNOSTICS);
		intentFilter.addAction(BROADCAST_RESUME_DIAGNOSTICS);
		// Registered in onCreate and unregistered in onDestroy; these calls must stay paired,
		// because unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(diagnosticsStateChangeBroadcastReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(diagnosticsStateChangeBroadcastReceiver);
		diagnosticsStateChangeBroadcastReceiver = null;
		
		super.onDestroy();
	}

	/** Gibt dem konkreten TestProcess die Gelegenheit, auf das Pausieren
	 * der Ausführung zu reagieren. */
	protected void onDiagnosticsPaused() {
	}

	/** Gibt dem konkreten TestProcess die Gelegenheit, auf die Fortsetzung
	 * der Ausführung zu reagieren. */
	protected void onDiagnosticsResumed() {
	}
}
