/*
 * Drives a diagnostics run as a serializable singleton state machine that can be saved and loaded
 * through App.StateSave. runDiagnostics picks the first state from App settings: a single chosen
 * test, manual selection, or an automatic run of flow group 0. switchToState exits the current
 * state, remembers its class, creates the next state with its no-argument constructor and enters
 * it. Pause, resume, back, activity results and GUI rebuilds go to the current state, and the
 * abort paths also clear both singletons and restore the device snapshot.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.content.Intent;

import de.meldalio.android.smartphonehilfe.control.StateConfirmingTests;
import de.meldalio.android.smartphonehilfe.control.StateSelectingTests;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.SerializableObject;

public class DiagnosticsController extends SerializableObject {
	
	private static final long serialVersionUID = 3131366104408775762L;
	/**
	 * Holds the class of the last state left; switchToPreviousState builds a new instance of it,
	 * so none of the old instance's fields carry over.
	 */
	private Class<? extends DiagnosticsState> previousStateClass;
	private DiagnosticsState currentState;
	private static DiagnosticsController instance;
	
	private String TAG = "DiagnosticsController";
	
	/**
	 * Only one controller may exist until purge(), and a second construction throws. Building a
	 * controller also clears any saved device snapshot.
	 */
	public DiagnosticsController() {
		if (instance != null) {
			throw new RuntimeException("Attempting to initialize duplicate singleton " + getClass().getName());
		}
		instance = this;
		
		DeviceStateSnapshot.clear();
	}
	
	public static DiagnosticsController get() {
		return instance;
	}
	
	public static void purge() {
		instance = null;
	}

	/**
	 * Replaces the singleton directly, without the constructor's duplicate check or snapshot
	 * clearing.
	 */
	public static void loadFromStateSave(App.StateSave stateSave) {
		instance = stateSave.controller;
	}
		
		
	public void runDiagnostics() {

		if(App.get().bStartWithSpecificTest) {
			selectToStartWithTestFromGroup(App.get().nSpecificTestID, App.get().nSpecificTestGroupID);
		}
		else {			
			// In manual mode a model is created if none exists. A creation failure is only
			// printed, and the switch to test selection still happens.
			if (!App.bRunTestsAutomatically) {
				try {
					if(DiagnosticsModel.get() == null) {
						new DiagnosticsModel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				switchToState(StateSelectingTests.class);
				Logger.dbg(TAG, "StateSelectingTests");
			} else {
				// In automatic mode the group whose flow index is 0 is selected along with its
				// tests, and then confirmation starts.
				int selectedGroupIndex = 0;
				selectToRunOnlyGroup(selectedGroupIndex);			
				selectToRunOnlyTestsFromGroup(selectedGroupIndex);
				
				switchToState(StateConfirmingTests.class);
			}
		}
	}
		

	private void selectToRunOnlyGroup(int selectedGroupIndex) {
		for (TestGroup group : DiagnosticsModel.get()) {
			group.setSelectedToRun(group.getIndexInFlow() == selectedGroupIndex);
		}
	}	
	
	/**
	 * The test id comes first and the group index second. A test is selected only when both match,
	 * and every other test is deselected; for example (5, 2) selects only test id 5 in the group
	 * with flow index 2.
	 */
	public void selectToStartWithTestFromGroup(int selectedTestIndex, int selectedGroupIndex) {
		for (Test test : DiagnosticsModel.get().allTests()) {
			test.setSelectedToRun(test.getTestGroup().getIndexInFlow() == selectedGroupIndex && test.getIdaId() == selectedTestIndex);
		}
	}	
	
	private void selectToRunOnlyTestsFromGroup(int selectedGroupIndex) {
		for (Test test : DiagnosticsModel.get().allTests()) {
			test.setSelectedToRun(test.getTestGroup().getIndexInFlow() == selectedGroupIndex);
		}
	}	
	
	public void abortDiagnostics() {
		Logger.dbg(TAG, "abortDiagnostics");
		
		abortDiagnosticsBeforeClosingActivity();
		DiagnosticsActivity activity = DiagnosticsActivity.get();
		activity.finish();
		
		if(App.useServerIntegration) {
			App.get().broadcastSessionFinish();
		}
	}

	/**
	 * Exits the current state and clears both singletons, then restores the snapshot through the
	 * activity, which stays open.
	 */
	public void abortDiagnosticsBeforeClosingActivity() {
		if (currentState != null) {
			currentState.onExit();
		}
		
		purge();
		
		DiagnosticsModel.purge();
		if(DeviceStateSnapshot.exists()) {
			DeviceStateSnapshot.restoreToSnapshot(DiagnosticsActivity.get());
			DeviceStateSnapshot.clear();
		}		
	}

	public void switchToState(Class<? extends DiagnosticsState> nextStateClass) {

		Logger.dbg(TAG, "switching to state " + nextStateClass.getName());
		
		if (currentState != null) {
			currentState.onExit();
			previousStateClass = currentState.getClass();
		}
		
		try {
			// If creation throws, currentState still holds the state already exited. If onEnter
			// throws, the new state stays current. Either way the error is only logged.
			currentState = nextStateClass.newInstance();
			launchCurrentState();
		} catch (Exception e) {
			Logger.error("DiagnosticsController", "Can't switch to state " + nextStateClass.getName());
			if (e != null) {
				Logger.error("DiagnosticsController", "Error: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}	
	
	private void launchCurrentState() {
		currentState.onEnter();
	}	
	
	public void switchToPreviousState() {
		if (previousStateClass != null) switchToState(previousStateClass);
	}
	
	public boolean isInState(Class<? extends DiagnosticsState> clazz) {
		// Only an exact class match counts, so a subclass of clazz does not.
		return currentState != null && currentState.getClass() == clazz;
	}	
	
	@Override
	protected void initializeTransientFields() {
	}
	
	void pause() {
		if (currentState != null) {
			currentState.pause();
		}
	}
	
	void resume() {
		if (currentState != null) {
			currentState.resume();
		}
	}
	
	
	public boolean onBackPressed() {
		if (currentState != null) {
			return currentState.onBackPressed();
		}
		// Returning false with no state lets the activity use default back handling.
		return false;
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		currentState.onActivityResult(requestCode, resultCode, data);
	}
	
	void resumeAfterReboot() {
		currentState.resumeAfterReboot();
	}
	
	void onGUIRebuilt() {
		if (currentState != null) {
			currentState.onGUIRebuilt();
		}
	}

	
	/**
	 * Tears down any running session, then clears both singletons so the constructor's duplicate
	 * check passes. It creates the model before the controller and enters the given state.
	 */
	public static void resetDiagnosticsAndSwitchToState(Class<? extends DiagnosticsState> nextStateClass)
			throws Exception {
		
		if(DiagnosticsController.get() != null) {
			DiagnosticsController.get().abortDiagnosticsBeforeClosingActivity();
		}
		
		DiagnosticsController.purge();
		
		DiagnosticsModel.purge(); 
		new DiagnosticsModel();

		new DiagnosticsController();
		
		DiagnosticsController.get().switchToState(nextStateClass);
	}

}
