package de.meldalio.android.smartphonehilfe.engine;

import android.content.Intent;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.TestResultDetailsActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.math.MathUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Ein Test ist eine konkrete Durchführung eines Gerätetests.
 */
@SuppressWarnings("serial")
public final class Test extends SerializableObject implements Comparable<Test> {	
	private String TAG = "Test";
	
	/** Gibt an, ob der Test pausiert wurde, um z.B. einen Nutzerdialog zu
	 * starten */
	boolean bIsPaused = false;
	
	/** Gibt an, ob der Test abgeschlossen wurde */
	boolean bIsCompleted = false;
	
	
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 282829694094308954L;

	/*** DATEN AUS DER XML-CONFIG-DATEI ***/
	
	/** Die Flow-Order */
	int nOrder;
	
	/** Der Java-Bezeichner des Tests */
	String sName;
	
	/** Titel des Tests */
	int nTitleResId;
	
	/** Test-Beschreibung */
	int nDescriptionResId;

	/** Gibt an, ob der Test interaktiv ist */
	boolean bIsInteractive;
	
	/** ID des Tests aus der IDA-Datenbank */
	int nIdaId;
	
	/** Gibt an, ob der Test einen messbaren Fortschritt anzeigen kann */
	boolean bIsProgressMeasurable;
	
	/** Die TestProcedure, die diesen Test durchführt */
	TestProcedure procedure;
	
	/** Die Test-Prozedur-Klasse */
	Class<? extends TestProcedure> procedureClass;

	/** Der Gruppe, zu der dieser Test gehört */
	TestGroup testGroup;

	/** Der Evaluator der Test-Results */
	ResultEvaluator resultEvaluator;
	
	/**
	 * Tests, die abgeschlossen sein müssen, bevor dieser Test ausgeführt werden kann
	 */
	List<Test> prerequisites = new ArrayList<Test>();
	

	
	/*** RUNTIME-ATTRIBUTE ***/
	
	/** Gibt an, ob der Nutzer diesen Test freigegeben hat (oder ihn
	 * deaktiviert) */
	boolean bIsSelectedToRun;
	
	/** Die für den Test vorgeschlagene Lösung -- oder null, wenn keine Lösung vorliegt. */
	Solution proposedSolution = null;

	/** Gibt an, ob für den Test in der aktuellen Testinstanz 
	 * eine Lösung freigegeben wurde */
	boolean bIsSolutionSelectedToRun = false;
	
	/** Der Index des Tests im Flow der virtuellen App */
	int nIndexInFlow;
	
	/** Das im Test verwendete Ergebnisobjekt, das vom Test während seiner
	 * Laufzeit befüllt wird */
	TestResult result = null;
	
	/** Bewertung der Prüfergebnisse */
	int nResultEvaluation = TestResult.Evaluation.NOT_RUN_NOT_SELECTED;
	
	/** Der erste matchende Filter in der Liste der ResultEvaluationFilter.
	 * wird bei onCompleted() initialisiert */
	ResultEvaluationFilter matchedFilter;
	
	
		
	/**
	 * Der ProgressListener, wird beim Start des Tests gesetzt
	 */
	ProgressListener progressListener;
	
	
	/** Referenz auf den gerade ausgeführten Test-Prozess (sofern vorhanden) */
	private static TestProcedure curProcedure;
	
	/**
	 * Reads the test's XML attributes. A non-numeric order or ida_id throws NumberFormatException.
	 * The procedure is created before title and description are read, so a failing procedure class
	 * stops initialization at that point.
	 */
	public void initialize(Attributes atts, TestGroup testGroup) {
		
		this.testGroup = testGroup;
		
		nOrder = Integer.valueOf(
				XMLUtils.getAttribute(atts, "order", "test")).intValue();
		
		nIdaId = Integer.valueOf(
				XMLUtils.getAttribute(atts, "ida_id", "test")).intValue();

		sName = XMLUtils.getAttribute(atts, "name", "test");
				
		bIsInteractive = Boolean.valueOf(
				XMLUtils.getAttribute(atts, "is_interactive", "test")).booleanValue();
		
		// Testprozedur-Klasse laden
		String sProcedureClassName = XMLUtils.getAttribute(atts, "procedure", "test");
		// A name starting with "." is relative and gets App.sPackagePrefixTests in front. For
		// example, ".Foo" becomes the prefix followed by ".Foo". Any other name is used as given.
		String sFullClassName = getFullClassName(sProcedureClassName);
		try {
			// Every failure here (class lookup, instantiation, or a class that is not a
			// TestProcedure) is rethrown as a RuntimeException with the same message.
			this.procedureClass = (Class<? extends TestProcedure>) Class.forName(sFullClassName);
			createTestProcedure();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("SmartphoneHilfe", "Exception in /engine/test: ", e);
			throw new RuntimeException("Procedure class "+sFullClassName + " not found!");
		}
		
		
		nTitleResId = XMLUtils.getResIdOfAttribute(atts, "title", "test", "string");
		
		bIsProgressMeasurable = Boolean.valueOf(
				XMLUtils.getAttribute(atts, "progress_measurable", "test")).booleanValue();
		
		nDescriptionResId = XMLUtils.getResIdOfAttribute(atts, "description", "test_group", "string");
	}

	/** Relative Klassennamen (beginnend mit ".") werden um das
	 * Package-Präfix der Tests ergänzt. */
	private String getFullClassName(String sProcedureClassName) {
		String sFullClassName;
		if (sProcedureClassName.startsWith(".")) {
			sFullClassName = App.sPackagePrefixTests + sProcedureClassName;
		} else {
			sFullClassName = sProcedureClassName;
		}
		return sFullClassName;
	}

	private void createTestProcedure() throws InstantiationException,
			IllegalAccessException {
		// Needs a public no-argument constructor. Each call replaces the previous procedure
		// instance, and the back-reference lets the procedure report to this test.
		procedure = procedureClass.newInstance();
		procedure.test = this;
	}

	public boolean isPaused() {
		return bIsPaused;
	}
	
	public void verify() throws ConfigurationException {
		// Zero is a valid order; only negative values are rejected.
		if (nOrder < 0) {
			throw new ConfigurationException("order in Test must be >= 0");
		}
	}
	
	public void initializeResultEvaluator(Attributes atts)	throws Exception {
		// Allowed once per test. addFilter depends on this having run first, because
		// resultEvaluator is null until then.
		if (resultEvaluator != null) {
			throw new RuntimeException("Result evaluator already initialized!");
		}
		resultEvaluator = new ResultEvaluator(atts);
	}
	
	void addFilter(Attributes atts) throws Exception {
		ResultEvaluationFilter filter = new ResultEvaluationFilter();
		filter.initalize(atts);
		// A filter is verified before it is added, so a filter that fails verify never reaches the
		// evaluator.
		filter.verify();
		resultEvaluator.addFilter(filter);
	}
	
	/**
	 * Startet den Test
	 */
	public final void start(ProgressListener progressListener) {
		this.progressListener = progressListener;
		
		// Clears the result and the completed flag of any earlier run. curProcedure is set before
		// run() so getCurrentlyRunningTestProcedure sees it while the procedure runs. It stays set
		// after run() returns until abort clears it.
		result = null;
		bIsCompleted = false;
		curProcedure = procedure;
		try {
			procedure.run();
		} catch (Exception e) {
			// Exceptions from run() do not propagate; they end the test with evaluation 7 through
			// onException.
			onException(e);
		}
	}

	/**
	 * Bricht den Test ab
	 */
	public final void abort() {
		procedure.abort();
		curProcedure = null;
		// bIsCompleted and the evaluation are left as they are.
		proposedSolution = null;
		
		// Abort-Nachricht an die laufenden Testprozedur-Activities
		DiagnosticsActivity.get().sendBroadcast(new Intent(TestProcedureActivity.BROADCAST_ABORT_DIAGNOSTICS));
	}

	/**
	 * Pausiert den Test 
	 */
	public void pause() {
		// The flag is set before the procedure pauses, so a completion reported during the pause
		// is held back by reportCompletion.
		bIsPaused = true;
		procedure.pause();
		
		// Pause-Nachricht an die laufenden Testprozedur-Activities
		DiagnosticsActivity.get().sendBroadcast(new Intent(TestProcedureActivity.BROADCAST_PAUSE_DIAGNOSTICS));
		Logger.verb(TAG,"pause Test");
	}
	
	/**
	 * Setzt den Test fort
	 */
	public void resume() {
		bIsPaused = false;
		Logger.verb(TAG,"resume Test");
		
		// If the test finished while paused, reportCompletion did not notify the listener. That
		// notification is delivered here instead of resuming the procedure.
		if (bIsCompleted) {
			// also, weiterlaufen würde nicht gehen, beenden aber schon!
			progressListener.onTestCompleted(this);
		} else {
			procedure.resume();
			
			// Resume-Nachricht an die laufenden Testprozedur-Activities
			DiagnosticsActivity.get().sendBroadcast(new Intent(TestProcedureActivity.BROADCAST_RESUME_DIAGNOSTICS));			
		}
	}
	
	public void resumeAfterReboot() {
		procedure.resumeAfterBoot();
	}

	/**
	 * Erzeugt die Testprozedur neu und lädt die Konfigurationen
	 * der Testprozeduren neu
	 */
	public void reload() throws Exception {
		// Creates a fresh procedure instance; curProcedure still points to the previous instance
		// until the next start.
		createTestProcedure();
		DiagnosticsModel.get().reloadTestProcedureConfigurations();
	}

	/**
	 * Liefert den momentan gerade ausgeführten Test-Prozess
	 */
	public static TestProcedure getCurrentlyRunningTestProcedure() {
		return curProcedure;
	}

	/**
	 * Wird aufgerufen, wenn der Test im Normalbetrieb sein Ziel erreicht.
	 */
	public void onCompleted(TestResult result) {
		
		this.result = result;
		try {
			// The first matching filter sets both the evaluation and the proposed solution.
			// Finding no match is treated as a configuration error.
			matchedFilter = resultEvaluator.getMatchingFilter(result);
			
			if (matchedFilter == null) {
				throw new ConfigurationException("In test " + getName() 
						+ " no matching filter found to result "
						+ result.toString());
			}
			nResultEvaluation = matchedFilter.nEvaluationIfMatches;
			proposedSolution = matchedFilter.solution;
			
			reportCompletion();
		} catch (Exception e) {
			// Fehler loggen
			final String sErrorMessage = "Error in test " + getName() + ": "
					+ e.getMessage()
					+ "\n"
					+ e.toString();
			Logger.error(TAG, sErrorMessage, e);
			
			// dann wird der Fehler als Result-Evaluation geworfen,
			// damit der Benutzer zumindest korrekt benachrichtigt wird
			nResultEvaluation = TestResult.Evaluation.CONFIG_ERROR;
			DiagnosticsActivity.get().runOnUiThread(new Runnable() {
				public void run() {
					GUIUtils.showPopupBtn1(
							DiagnosticsActivity.get(), 
							R.drawable.bg_popup_bad, 
							App.get().getString(R.string.ERROR), 
							sErrorMessage, 
							R.drawable.status_problem, 
							App.get().getString(R.string.OK),
							R.drawable.button_neutral,
							new View.OnClickListener() {
								public void onClick(View v) {
									GUIUtils.dismissPopup();
									reportCompletion();
								}
							});
				}});
		}
	}

	/**
	 * The test is always marked completed. The listener is called only when the test is not
	 * paused; resume() delivers the notification later. progressListener must already be set by
	 * start or by the two-argument skipOnPrereqMissing.
	 */
	private void reportCompletion() {
		// in jedem Fall compleded
		bIsCompleted = true;
		// falls nicht pausiert, war's das
		if (!bIsPaused) {
			Logger.verb(TAG, "reportCompletion");
			progressListener.onTestCompleted(this);
		} else {
			Logger.warn(TAG, 
					"test is currently paused, can't reportCompletion");
		}
	}

	/**
	 * Wird aufgerufen, wenn der Test übersprungen wurde -- z.B. vom Nutzer 
	 */
	public void onSkipped() {
		nResultEvaluation = TestResult.Evaluation.SKIPPED;
		// With no result and no filter, getResultMessage falls back to the standard message for
		// evaluation 1.
		result = null;
		proposedSolution = null;
		matchedFilter = null;
		reportCompletion();
	}
	
	/**
	 * Wird aufgerufen, wenn der Test übersprungen wurde, weil 
	 * Test-Prerequisites nicht vollständig durchgeführt wurden
	 */
	public void skipOnPrereqMissing(Test missingPrereq) {
		nResultEvaluation = TestResult.Evaluation.PREREQS_MISSING;
		result = new TestResult();
		// $TEST in the message is replaced by the title of the missing prerequisite.
		result.comment = App.get().getString(R.string.TEST_PREREQS_MISSING_MESSAGE)
				.replace("$TEST", missingPrereq.getTitle());
		proposedSolution = null;
		matchedFilter = null;
		// in jedem Fall compleded
		bIsCompleted = true;
		reportCompletion();
	}
	
	/**
	 * Wird aufgerufen, wenn der Test übersprungen wurde, weil 
	 * Test-Prerequisites nicht vollständig durchgeführt wurden
	 */
	public void skipOnPrereqMissing(final Test missingPrereq, ProgressListener progressListener) {
		
		// For tests that never ran, this sets the listener itself. Unlike reportCompletion, it
		// notifies silently and logs nothing when paused.
		this.progressListener = progressListener;
		
		nResultEvaluation = TestResult.Evaluation.PREREQS_MISSING;
		result = new TestResult();
		result.comment = App.get().getString(R.string.TEST_PREREQS_MISSING_MESSAGE)
				.replace("$TEST", missingPrereq.getTitle());
		proposedSolution = null;
		matchedFilter = null;
		// in jedem Fall compleded
		bIsCompleted = true;
		if (!bIsPaused) {
			this.progressListener.onTestCompleted(this);
		}
	}
	
	/**
	 * Wird aufgerufen, wenn der Test kein Ergebnis ermitteln kann
	 */
	public void onResultImpossible(String sExplanation) {
		nResultEvaluation = TestResult.Evaluation.RESULT_IMPOSSIBLE;
		result = new TestResult();
		// The explanation becomes both readableResult and comment. Completion is reported only
		// after the popup is dismissed.
		result.readableResult = sExplanation;
		result.comment = sExplanation;
		proposedSolution = null;
		matchedFilter = null;
		DiagnosticsActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				GUIUtils.showPopupBtn1(
						DiagnosticsActivity.get(), 
						R.drawable.bg_popup_bad, 
						App.get().getString(R.string.NOTE), 
						result.comment,
						0,
						App.get().getString(R.string.CONTINUE),
						R.drawable.button_neutral,
						new View.OnClickListener() {
							public void onClick(View v) {
								GUIUtils.dismissPopup();
								reportCompletion();
							}
						});
			}});
	}

	/**
	 * Wird aufgerufen, wenn bei der Testausführung eine Exception auftritt
	 */
	public void onException(final Exception e) {
		Logger.error("SmartphoneHilfe", "Exception in /engine/test: ", e);
		nResultEvaluation = TestResult.Evaluation.CONFIG_ERROR;
		result = new TestResult();
		// getMessage() may be null. In that case getResultMessage returns the standard message for
		// evaluation 7.
		result.comment = e.getMessage();
		proposedSolution = null;
		matchedFilter = null;
		DiagnosticsActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				GUIUtils.showPopupBtn1(
						DiagnosticsActivity.get(), 
						R.drawable.bg_popup_bad, 
						App.get().getString(R.string.ERROR), 
						result.comment,
						R.drawable.config_error,
						App.get().getString(R.string.CONTINUE),
						R.drawable.button_neutral,
						new View.OnClickListener() {
							public void onClick(View v) {
								GUIUtils.dismissPopup();
								reportCompletion();
							}
						});
			}});
	}

	public void updateProgress(float fProgress) {
		// Progress updates that arrive while paused are dropped, not queued.
		if (!bIsPaused) {
			progressListener.onTestProgress(this, fProgress);
		}
	}

	@Override
	protected void initializeTransientFields() {
	}

	public int getIdaId() {
		return nIdaId;
	}

	public String getName() {
		return sName;
	}

	public int getIndexInFlow() {
		return nIndexInFlow;
	}

	public int getTotalNumTests() {
		return testGroup.getNumTests();
	}

	public String getDescription() {
		return App.get().getString(nDescriptionResId);
	}
	
	public String getTitle() {
		return App.get().getString(nTitleResId);
	}

	public TestProcedure getTestProcedure() {
		return procedure;
	}

	public int getResultEvaluation() {
		return nResultEvaluation;
	}

	public int getResultEvaluationImageResId() {
		// nResultEvaluation indexes this table directly, so it must be a valid index (this class
		// sets values from 0 to 7).
		return TestResult.Evaluation.IMG_RES_ID[nResultEvaluation];
	}

	public TestResult getResult() {
		return result;
	}

	/**
	 * Liefert eine Textmessage, in der das Ergebnis zusammengefasst wird
	 */
	public String getResultMessage() {
		// Order of preference: the matched filter's message if its resource id is non-zero, then
		// the result comment, then the standard text for the evaluation.
		StringBuilder sb = new StringBuilder();
		boolean bIsEmpty = true;
		// 1. Message des Filters, durch den das Ergebnis "gematchet" wurde 
		if (matchedFilter != null) {
			int nMessageResId = matchedFilter.nMessageResId;
			if (nMessageResId != 0) {
				sb.append(App.get().getString(nMessageResId));
				bIsEmpty = false;
			}
		}
		
		// 2. Kommentar des Ergebnisses, falls vorhanden
		if (bIsEmpty && result != null && result.comment != null) {
			sb.append(result.comment);
			bIsEmpty = false;
		}
		
		if (bIsEmpty) {
			// 3. Standard-Textausgabe
			return App.get().getString(
					TestResult.Evaluation.STR_STD_RESULT_MESSAGE_RES_ID[nResultEvaluation]);
		}
		return sb.toString();
	}
	
	/**
	 * War der Test in der Lage, messbare Fortschritte abzugeben?
	 */
	public boolean isProgressMeasurable() {
		return bIsProgressMeasurable;
	}

	/** Gibt an, ob der Nutzer diesen Test freigegeben hat (oder ihn
	 * deaktiviert) */
	public boolean isSelectedToRun() {
		return bIsSelectedToRun;
	}

	public void setSelectedToRun(boolean shouldRun) {
		bIsSelectedToRun = shouldRun;
	}

	/** Wird dann aufgerufen, wenn die Activity, die über startActivityForResult
	 * gestartet wurde, beendet wurde. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		procedure.onActivityResult(requestCode, resultCode, data);
	}

	
	/************** TEST ERGEBNIS ANZEIGE FUNKTIONEN *****************/
	
	
	/**
	 * Liefert ein View zurück, das in der Result-Details-Activity angezeigt wird
	 */
	public View getResultsDetailsView(TestResultDetailsActivity testResultDetailsActivity) throws Exception {
		return procedure.getResultsDetailsView(testResultDetailsActivity);
	}
	
	/**
	 * Return the TestGroup this Test belongs to
	 */
	public TestGroup getTestGroup() {
		return testGroup;
	}
	
	/**
	 * Liefert die Tests, die dieser Test benötigt, um auszuführen
	 */
	public List<Test> getPrerequisites() {
		// Returns the live list; changes made by callers affect this test.
		return prerequisites;
	}

	@Override
	public int compareTo(Test another) {
		// Orders by nOrder only; tests with equal order compare as equal.
		return MathUtils.compareInt(nOrder, another.nOrder);
	}
	
	/**
	 * Liefert den ersten Test, von dem dieser Test abhängig ist und
	 * der nicht mit 'ok' bewertet wurde -- oder null, wenn es keinen gibt
	 */
	public Test getFirstMissingPrereq() {
		for (Test prereq : prerequisites) {
			// Only evaluation 4 ('ok') fulfils a prerequisite. Prerequisites are checked in list
			// order, and an empty list returns null.
			if (prereq.nResultEvaluation != TestResult.Evaluation.OK) {
				Logger.dbg(
						"DiagnosticsModel", 
						"Test '"
								+ prereq.getName()
								+ "' is prereq of '"
								+ this.sName
								+ " but returned result '"
								+ TestResult.Evaluation.STR_ATT_VALUE[prereq.nResultEvaluation]
								+ "' (not 'ok'). Prereq not fulfilled'");
				return prereq;
			}
		}
		return null;
	}

	/**
	 * Der Test muss ausgeführt werden UND das Ergebnis wird als
	 * Problem ausgegeben.
	 */
	public boolean isResultAsIssue() {
		return bIsSelectedToRun
				&&
				(nResultEvaluation == TestResult.Evaluation.PROBLEM
				|| nResultEvaluation == TestResult.Evaluation.WARNING);
	}

	
	/**
	 * Der Test muss ausgeführt werden UND das Ergebnis wird irgendwie 
	 * als nicht gut dargestellt.
	 */
	public boolean isResultNotOk() {
		// Of 0 to 7, only 4 is excluded. A test that is not selected to run always yields false.
		return bIsSelectedToRun
				&& 
				(nResultEvaluation == TestResult.Evaluation.SKIPPED 
				|| nResultEvaluation == TestResult.Evaluation.PREREQS_MISSING 
				|| nResultEvaluation == TestResult.Evaluation.RESULT_IMPOSSIBLE 
				|| nResultEvaluation == TestResult.Evaluation.CONFIG_ERROR 
				|| nResultEvaluation == TestResult.Evaluation.WARNING 
				|| nResultEvaluation == TestResult.Evaluation.PROBLEM
				|| nResultEvaluation == TestResult.Evaluation.NOT_RUN_NOT_SELECTED);
	}

	/**
	 * Der Test muss ausgeführt werden UND das Ergebnis wird als
	 * übersprungen dargestellt
	 */
	public boolean isResultAsSkipped() {
		// Excludes 4, 5 and 6; 5 and 6 are reported by isResultAsIssue instead.
		return bIsSelectedToRun
				&&
				(nResultEvaluation == TestResult.Evaluation.SKIPPED
				|| nResultEvaluation == TestResult.Evaluation.PREREQS_MISSING
				|| nResultEvaluation == TestResult.Evaluation.RESULT_IMPOSSIBLE
				|| nResultEvaluation == TestResult.Evaluation.CONFIG_ERROR
				|| nResultEvaluation == TestResult.Evaluation.NOT_RUN_NOT_SELECTED);
	}

	/**
	 * Liefert eine potenzielle Lösung für den Test, oder null, wenn
	 * keine passende Lösung gefunden wurde
	 */
	public Solution getProposedSolution() {
		return proposedSolution;
	}

	public boolean isSolutionSelectedToRun() {
		return bIsSolutionSelectedToRun;
	}

	public void setSolutionSelectedToRun(boolean bShouldRun) {
		bIsSolutionSelectedToRun = bShouldRun;
	}

	/**
	 * Liefert die erstellte Readable-Result-Message oder, falls keine
	 * vorhanden, die Result-Message als Fallback
	 */
	public String getReadableResult() {
		if (result != null && result.readableResult != null) {
			return result.readableResult;
		}
		return getResultMessage();
	}
	
	
	/**
	 * Called by Test. onTestCompleted runs at most once per reportCompletion, and never while the
	 * test is paused.
	 */
	public interface ProgressListener {
		void onTestProgress(Test test, float fProgress);
		void onTestCompleted(Test test);
	}
}
