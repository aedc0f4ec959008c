package de.meldalio.android.smartphonehilfe.engine;

import android.content.Intent;
import android.view.View;

import de.meldalio.android.smartphonehilfe.gui.TestResultDetailsActivity;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;

import org.xml.sax.Attributes;

/**
 * Abstrakte Oberklasse jeder Testprozedur. Konkrete Prozeduren
 * leiten von dieser Klasse ab.
 */
public abstract class TestProcedure extends SerializableObject {
	
	private static final long serialVersionUID = -6681376413953882371L;
	/**
	 * Set by Test.createTestProcedure immediately after construction, so it is still null inside
	 * the constructor. Subclasses need a public no-argument constructor because Test creates them
	 * through newInstance.
	 */
	public Test test;
	boolean bHasBeenConfigured = false;

	/**
	 * Wird aufgerufen, wenn der Test pausiert wird.
	 */
	public void pause() {
		// tue gar nichts
	}

	/**
	 * Wird aufgerufen, wenn der Test nach einer Pause fortgesetzt wird.
	 */
	public void resume() {
		// tue gar nichts
	}	

	/**
	 * Wird aufgerufen, wenn der Test nach einem Neustart des Geräts
	 * fortgesetzt wird.
	 */
	public void resumeAfterBoot() {
		// tue gar nichts
	}	
	
	/**
	 * Muss alle Aktionen durchführen, um den Test abzubrechen
	 */
	public abstract void abort();
	
	/**
	 * Startet die Testprozedur.
	 */
	public abstract void run();
	
	/**
	 * Initialisiert die Prozedur mit den Attributen aus der
	 * Konfigurations-XML.
	 * 
	 * @param att Attribute des Haupttags der zugehörigen XML-Datei
	 */
	public abstract void initialize(Attributes att);
	
	
	
	/**
	 * Hook, über den die Prozedur verschachtelte Elemente
	 * aus der Konfigdatei laden kann.
	 * @param tagName
	 * @param atts
	 */
	protected abstract void onNestedXMLElementStarted(String tagName,
			Attributes atts);

	/**
	 * Hook, der beim Ende eines verschachtelten Elements
	 * der Konfigdatei aufgerufen wird.
	 * @param tagName
	 */
	protected abstract void onNestedXMLElementEnded(String tagName);

	/** Prüft die geladene Konfiguration.
	 * @throws ConfigurationException 
	 */
	protected abstract void verify() throws ConfigurationException;

	/** Liefert ein View für die Result-Details-Activity, standardmäßig null.
	 * @throws Exception 
	 */
	protected View getResultsDetailsView(TestResultDetailsActivity testResultDetailsActivity) throws Exception {
		// Returned unchanged by Test.getResultsDetailsView, so callers must accept null.
		return null;
	}
	
	/** Gibt an, ob eine Konfiguration der Prozedur zwingend erforderlich ist. */
	protected abstract boolean isConfigurationObligatory();

	/** Wird dann aufgerufen, wenn die Activity, die über startActivityForResult gestartet wurde,
	 * beendet wurde. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// tut erstmal nichts
	}
}
