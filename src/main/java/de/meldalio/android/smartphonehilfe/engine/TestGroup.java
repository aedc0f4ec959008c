package de.meldalio.android.smartphonehilfe.engine;

import android.content.SharedPreferences;

import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.xml.sax.Attributes;

/**
 * Eine TestGroup ist eine logische Gruppierung von inhaltlich
 * meist zusammenpassenden Tests.
 */
@SuppressWarnings("serial")
public final class TestGroup extends SerializableObject implements Iterable<Test> {
	
	private static final long serialVersionUID = 6819140971460905756L;
	
	/*** DATEN AUS DER XML-CONFIG-DATEI ***/
	
	/** Die Flow-Order */
	int nOrder;

	/** ID der Testgruppe aus der IDA-Datenbank */
	int nIdaId;
	
	/** Java-Bezeichner für die Gruppe */
	String sName;
	
	/** Resourcen-ID der Fortschritts-Animation dieser Testgruppe */
	int nProgressAnimationResId;
	
	/** Icon der Testgruppe */
	int nIconResId;

	/** Invertiertes Icon der Testgruppe */
	int nIconInvertedResId;
	
	/** Titel der TestGroup */
	int nTitleResId;
	
	/** Titel der TestGroup, der während des Testens angezeigt wird */
	int nTitleWhileRunningResId;

	/** Gibt an, ob bei einem Problem an den Support weitergeleitet wird */
	boolean bRedirectsToSupportIfProblem;
	
	/** Beschreibung der Testgruppe */
	int nDescriptionResId;
	
	/** Konkreter Lösungsvorschlag für den Nutzer */
	int nFixSuggestionResId;
	
	/** Tipp zur Testgruppe */
	int nTipResId;

	/** Optionale Nachricht für den Fall, dass alle Tests OK sind */
	int nMessageIfAllOkResId;
	
	
	/*** RUNTIME-ATTRIBUTE ***/
	
	/** Gibt an, ob der Nutzer diese Testgruppe freigegeben hat (oder sie
	 * deaktiviert) */
	boolean bIsSelectedToRun;
	
	/**
	 * Alle Tests die zu dieser Testgruppe gehören
	 */
	public List<Test> tests = new ArrayList<Test>();
	
	/** Der Index der TestGroup im Flow der virtuellen App */
	int nIndexInFlow;
	
	
	/**
	 * Initialisiert die Felder aus den XML-Attributen
	 * @param atts Attribute der Testgruppe
	 */
	public void initialize(Attributes atts) {
		
		// A non-numeric ida_id or order throws NumberFormatException.
		nIdaId = Integer.valueOf(
				XMLUtils.getAttribute(atts, "ida_id", "test_group")).intValue();

		sName = XMLUtils.getAttribute(atts, "name", "test_group");

		nOrder = Integer.valueOf(
				XMLUtils.getAttribute(atts, "order", "test_group")).intValue();
		
		nProgressAnimationResId = 
				XMLUtils.getResIdOfAttribute(atts, "anim_progress", "test_group", "drawable");
		
		nIconResId = 
				XMLUtils.getResIdOfAttribute(atts, "icon", "test_group", "drawable");

		nIconInvertedResId = 
				XMLUtils.getResIdOfAttribute(atts, "icon_inverted", "test_group", "drawable");
		
		nTitleResId = XMLUtils.getResIdOfAttribute(atts, "title", 
				"test_group", "string");
		
		nTitleWhileRunningResId = XMLUtils.getResIdOfAttribute(atts, "title_while_running", 
				"test_group", "string");
		
		nFixSuggestionResId = XMLUtils.getResIdOfAttribute(atts, "fixes_suggestion", 
				"test_group", "string");
		
		nTipResId = XMLUtils.getResIdOfAttribute(atts, "tip", 
				"test_group", "string");
		
		nDescriptionResId = XMLUtils.getResIdOfAttribute(atts, "description", 
					"test_group", "string");
		
		bRedirectsToSupportIfProblem = Boolean.valueOf(
				XMLUtils.getAttribute(atts, "redirects_to_support_if_problem", 
						"TestGroup")).booleanValue();
		
		// The only resource attribute read through the optional variant; all the others are read
		// as required.
		nMessageIfAllOkResId = XMLUtils.getOptionalResIdOfAttribute(atts, 
				"message_if_all_ok", "test_group", "string");
		
	}
	
	
	public void verify() throws ConfigurationException {
		// Zero is a valid order; only negative values are rejected.
		if (nOrder < 0) {
			throw new ConfigurationException("order in TestGroup must be >= 0");
		}
	}

	/**
	 * Liefert die Anzahl der Tests, die in dieser Gruppe liegen
	 */
	public int getNumTests() {
		return tests.size();
	}

	/**
	 * Liefert den Test dieser Gruppe, der an einem gewissen Index liegt
	 * @param nTestIndexInFlow der Index, an dem der Test im Flow liegt
	 */
	public Test getTestByIndex(int nTestIndexInFlow) {
		// The index is the position in the tests list; an out-of-range index throws
		// IndexOutOfBoundsException.
		return tests.get(nTestIndexInFlow);
	}

	public int getIdaId() {
		return nIdaId;
	}

	public int getIndexInFlow() {
		return nIndexInFlow;
	}

	public String getDescription() {
		return App.get().getString(nDescriptionResId);
	}

	public String getName() {
		return sName;
	}

	public String getTitle() {
		return App.get().getString(nTitleResId);
	}
	
	public int getTitleResId() {
		return nTitleResId;
	}

	public String getTitleWhileRunning() {
		return App.get().getString(nTitleWhileRunningResId);
	}
	
	
	public int getFixSuggestionResId() {
		return nFixSuggestionResId;
	}
	
	public int getTipResId() {
		return nTipResId;
	}

	/**
	 * Liefert die höchste Ergebnisbewertung der enthaltenen Tests zurück.
	 */
	public int getResultEvaluation() {
		// Takes the numerically largest evaluation, starting from 0, so an empty group returns 0.
		// For example, evaluations 4, 7 and 2 give 7, while 4 and 1 give 4.
		int worstResult = 0;
		for (Test test : tests) {
			if (test.nResultEvaluation >= worstResult) {
				worstResult = test.nResultEvaluation;
			}
		}
		return worstResult;
	}


	/**
	 * Liefert <code>true</code>, wenn alle Tests mit 'ok' bewertet wurden.
	 */
	public boolean areAllTestsSuccessful() {
		// An empty group counts as all successful.
		for (Test test : tests) {
			if (TestResult.Evaluation.OK != test.nResultEvaluation) {
				return false;
			}
		}
		return true;
	}


	@Override
	public Iterator<Test> iterator() {
		return new TestIterator();
	}


	@Override
	protected void initializeTransientFields() {

	}


	public int getProgressAnimationResId() {
		return nProgressAnimationResId;
	}


	void saveState(SharedPreferences.Editor editor) {

	}
	
	/**
	 * Reads tests.size() on every call, so tests added during iteration are visited. Removal is
	 * not supported.
	 */
	private class TestIterator implements Iterator<Test> {
	    private int curTestIndex = 0;
	 
	    public boolean hasNext() {
	        return curTestIndex < tests.size();
	    }
	 
	    public Test next() {
	        if (curTestIndex >= tests.size())
	            throw new NoSuchElementException();
	 
	        return tests.get(curTestIndex++);
	    }
	 
	    public void remove() {
	        throw new UnsupportedOperationException();
	    }
	}
	
	public int getIconResId() {
		return nIconResId;
	}
	
	public int getInvertedIconResId() {
		return nIconInvertedResId;
	}


	/** Gibt an, ob der Nutzer diese Testgruppe freigegeben hat (oder sie
	 * deaktiviert) */
	public boolean isSelectedToRun() {
		return bIsSelectedToRun;
	}

	public void setSelectedToRun(boolean shouldRun) {
		bIsSelectedToRun = shouldRun;
	}


	public boolean redirectsToSupportIfProblem() {
		return bRedirectsToSupportIfProblem;
	}


	public int getMessageIfAllOkResId() {
		return nMessageIfAllOkResId;
	}
}
