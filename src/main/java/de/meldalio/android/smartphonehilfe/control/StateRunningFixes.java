/*
 * Runs the selected proposed solutions one after another and shows their progress and results in
 * the list built by the base class. onEnter copies the selected solutions and aborts diagnostics
 * if there are none. Otherwise it walks testIterator, starting each solution with this object as
 * its listener. onSolutionCompleted posts the step to the next solution, and the walk ends in
 * StateShowingFixesResults. While paused, starting the next solution is retried each second.
 * onGUIRebuilt and resumeAfterReboot rebuild the transient iterator and list items from the
 * serialized currentTest. Leaving the state aborts the running solution.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.gui.TelekomTestListItem;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.util.Iterator;

public class StateRunningFixes extends AbstractStateWithSolutionsList implements Solution.ProgressListener {

	private static final long serialVersionUID = -2057267426431258636L;
	
	private transient Handler handler;
	/**
	 * The test whose solution is running. It is null before the first start, after the last
	 * solution, and after an abort.
	 */
	private Test currentTest;

	private boolean isPaused = false;
	/** Whether the current solution completed, so a resume moves on instead of resuming it. */
	private boolean bCurSolutionCompleted = false;
	
	/**
	 * Transient, so it is rebuilt by restoreTestIterator to point just past currentTest.
	 */
	private transient Iterator<Test> testIterator;
	private transient TelekomTestListItem currentListItem;
	/**
	 * Progress as a fraction, where 1 means complete. It is scaled by PROGRESS_BAR_MAX_VALUE for
	 * display.
	 */
	private float fCurSolutionProgress = 0;
	private static final int PROGRESS_BAR_MAX_VALUE = 100;
	
	private String TAG = "StateRunningFixes";
	
	@Override
	protected void initializeTransientFields() {
		super.initializeTransientFields();
		// Recreated here because a Handler is transient and is not restored by deserialization.
		handler = new Handler();
	}

	@Override
	protected void onEnter() {
		findSelectedSolutions();
		// With nothing to run, the whole diagnostics run is aborted instead of showing an empty
		// list.
		if(testsWithSolutionsToRun.isEmpty())
			controller.abortDiagnostics();
		else {
			initGUI();
			startRunningSolutions();
		}
	}
	
	@Override
	protected void onGUIRebuilt() {
		// The order matters. initGUI rebuilds listItems, which findCurListItem searches. The
		// iterator must point past currentTest so the walk continues from there.
		initGUI();
		restoreTestIterator();
		restoreGUIForSolutionsBeforeCurrent();
		updateGUIOnCurrentSolutionStarted();
	}
	
	private void initGUI() {
		
		gui.setContentView(R.layout.step_running_fixes);
		setHeader((TextView)gui.findViewById(R.id.header_txt_title));
		populateSolutionsList((ListView)gui.findViewById(R.id.list_running_fixes));
		initButtons();
		
	}
	
	private void initButtons() {
		
		RelativeLayout btnAbort = (RelativeLayout)gui.findViewById(
				R.id.btn_running_fixes_skip);
		btnAbort.setBackgroundResource(R.drawable.selector_bottom_button_grey);
		((TextView)btnAbort.findViewById(R.id.relbottomtitle)).
				setText(R.string.ABORT_FIXES);
		btnAbort.findViewById(R.id.relbottomshadow).setVisibility(View.INVISIBLE);
		((ImageView)btnAbort.findViewById(R.id.relbottomicon)).
				setImageResource(R.drawable.close);
		
		RelativeLayout btnSkip = (RelativeLayout)gui.findViewById(
				R.id.btn_running_fixes_continue);
		btnSkip.setBackgroundResource(R.drawable.selector_bottom_button_green);
		((TextView)btnSkip.findViewById(R.id.relbottomtitle)).
				setText(R.string.SKIP_FIXES);
		((ImageView)btnSkip.findViewById(R.id.relbottomicon)).
				setImageResource(R.drawable.skip);
		
		btnAbort.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gui.showAbortDiagnosticsQ(gui);
			}
		});
		
		btnSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.switchToState(StateShowingFixesResults.class);
			}
		});
		
	}

	private void startRunningSolutions() {
		
		testIterator = testsWithSolutionsToRun.iterator();
		proceedToNextSolution();
		
	}
	
	private void proceedToNextSolution() {
		
		skipTestsTillNextSolutionToRun();
		if(currentTest == null)
			onAllSolutionsDone();
		else
			startCurrentSolutionWhenNotPaused();
		
	}
	
	private void startCurrentSolutionWhenNotPaused() {
		
		// While paused, the start is retried every 1000 ms until resume clears isPaused.
		if(isPaused)
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startCurrentSolutionWhenNotPaused();
				}
			}, 1000);
		else
			startCurrentSolution();
		
	}

	private void startCurrentSolution() {
		
		// Reset before each start, so a resume during this solution resumes it rather than moving
		// on.
		bCurSolutionCompleted = false;
		updateGUIOnCurrentSolutionStarted();
		// This object is passed as the listener, so the solution reports progress, completion and
		// skipping back here.
		currentTest.getProposedSolution().start(this, currentTest);  // this = solution progress listener
		
	}
	
	private void skipTestsTillNextSolutionToRun() {
		
		while(testIterator.hasNext()) {

			currentTest = testIterator.next();
			// Tests whose solution was deselected meanwhile are passed over. If the iterator runs
			// out, currentTest ends as null, which proceedToNextSolution treats as all done.
			if(currentTest.isSolutionSelectedToRun())
				return;

		}
		
		currentTest = null;
		
	}
	
	private void onAllSolutionsDone() {
		
		controller.switchToState(StateShowingFixesResults.class);
		
	}
	
	private void updateGUIOnCurrentSolutionStarted() {
		
		currentListItem = findCurListItem();
		initSolutionProgressBar();
		
	}
	
	private TelekomTestListItem findCurListItem() {
		
		for(WTGListItem i : listItems) {
			
			TelekomTestListItem item = (TelekomTestListItem)i;
			// Matched by identity, so the item must wrap the very same Test object. If no item
			// wraps it, a RuntimeException is thrown.
			if(item.test == currentTest)
				return item;
			
		}
		
		throw new RuntimeException("Couldn't find list item for test "
				+ currentTest.getName());
		
	}
	
	private void initSolutionProgressBar() {
		
		fCurSolutionProgress = 0;

		// The bar is shown only for solutions that can measure progress. It is reset to 0 either
		// way.
		currentListItem.progressBar.setVisibility(currentTest.getProposedSolution().
				isProgressMeasurable() ? View.VISIBLE : View.INVISIBLE);
		currentListItem.progressBar.setMax(PROGRESS_BAR_MAX_VALUE);
		currentListItem.progressBar.setProgress(0);
		
	}
	
	@Override
	protected void pause() {
		
		// Pausing twice has no effect. Pending handler posts, including a queued step to the next
		// solution, are dropped, and bCurSolutionCompleted lets resume make up for that step.
		if(!isPaused) {
			
			isPaused = true;
			
			if(handler != null)
				handler.removeCallbacksAndMessages(null);
			pauseCurrentSolution();
			showDiagnosticsPausedToast();

		}
		
	}
	
	private void pauseCurrentSolution() {
		
		if(currentTest != null)
			currentTest.getProposedSolution().pause();
		
	}
	
	private void abortCurrentSolution() {
		
		if(currentTest != null) {
			
			currentTest.getProposedSolution().abort();
			updateGUIOnCurrentSolutionAborted();
			
		}
		
	}

	public void updateGUIOnCurrentSolutionAborted() {
		currentListItem.progressBar.setProgress(0);
		currentListItem.imgStatus.setAnimation(null);
		currentListItem.imgStatus.setVisibility(View.INVISIBLE);
	}
	
	private void showDiagnosticsPausedToast() {
		
		// gui may be null here, so the toast is skipped then. Otherwise it is shown on the UI
		// thread.
		if(gui != null)
			gui.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(gui, R.string.DIAGNOSTICS_PAUSED, Toast.LENGTH_SHORT).show();
				}
			});
		
	}
	
	@Override
	protected void resume() {
		
		if(isPaused) {
			
			isPaused = false;
			showDiagnosticsResumingToast();
			// Marks all earlier solutions as completed in the list again before the current one
			// continues or the walk moves on.
			restoreGUIForSolutionsBeforeCurrent();
			
			// The solution may have been deselected during the pause, or have completed before
			// the pause dropped the posted step; if so, move on instead of resuming it.
			if(currentTest.isSolutionSelectedToRun() && !bCurSolutionCompleted)
				resumeCurrentSolution();
			else
				proceedToNextSolution();
		
		}
		
	}
	
	private void resumeCurrentSolution() {

		updateGUIOnCurrentSolutionStarted();
		// Any exception from the solution's resume is shown to the user as an error popup instead
		// of propagating.
		try {
			currentTest.getProposedSolution().resume();
		} catch (Exception e) {
			if (e != null)
				GUIUtils.showPopupError(gui, "Error: " + e.getMessage());
		}
		
	}
	
	private void showDiagnosticsResumingToast() {
		
		if(gui != null)
			gui.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(gui, R.string.DIAGNOSTICS_RESUMING, Toast.LENGTH_SHORT).show();
				}
			});
		
	}
	
	
	@Override
	protected void resumeAfterReboot() {
		
		// After a reboot, only currentTest is known from the serialized state. The iterator and
		// earlier rows are rebuilt from it before the solution continues.
		restoreTestIterator();
		showDiagnosticsResumingToast();
		restoreGUIForSolutionsBeforeCurrent();
		currentTest.getProposedSolution().resumeAfterReboot();
		
	}
	
	private void restoreTestIterator() {
		
		// This walks all tests in the model, not only testsWithSolutionsToRun. Later steps still
		// pass over tests whose solution is not selected. If currentTest is not found, the
		// iterator ends up exhausted.
		testIterator = DiagnosticsModel.get().allTests().iterator();

		while(testIterator.hasNext()) {
			
			Test t = testIterator.next();
			if(t == currentTest)
				break;
			
		}
		
	}
	
	private void abort() {
		
		if(handler != null)
			handler.removeCallbacksAndMessages(null);

		abortCurrentSolution();
		// Cleared after the abort, so a late callback can restore it only through setTestIfNull.
		currentTest = null;
		
	}
	
	@Override
	public void onSolutionProgress(Solution solution, float fProgress) {
		
		setTestIfNull(solution);
		
		// A mismatch is only logged; processing continues with currentTest.
		if(!currentTest.getProposedSolution().equals(solution))
			Logger.warn(TAG, "assertion failed");
		
		fCurSolutionProgress = fProgress;
		// Only the value is stored here. The bar update is posted through handler rather than done
		// inside the solution's callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateSolutionProgressDisplay();
			}
		});
		
	}
	
	private void updateSolutionProgressDisplay() {
		
		// For example, 0.375 gives 37. Clamping turns 1.2 into 100 and -0.1 into 0.
		int nProgress = (int)(fCurSolutionProgress * PROGRESS_BAR_MAX_VALUE); 
		nProgress = Math.max(0, Math.min(PROGRESS_BAR_MAX_VALUE, nProgress));
		currentListItem.progressBar.setProgress(nProgress);
		
	}

	@Override
	public void onSolutionCompleted(Solution solution) {
		
		Logger.dbg("", "onSolutionCompleted: " + solution.getClass().getName());
		setTestIfNull(solution);
		
		if(!currentTest.getProposedSolution().equals(solution))
			Logger.warn(TAG, "assertion failed");
		
		updateGUIOnCurrentSolutionCompleted();
		// Set after the row is updated, so a resume that follows a pause advances instead of
		// resuming a finished solution.
		bCurSolutionCompleted = true;
		
		// Posted, so the next solution starts after this callback returns. pause can drop this
		// post.
		handler.post(new Runnable() {
			@Override
			public void run() {
				proceedToNextSolution();
			}
		});
		
	}
	
	private void setTestIfNull(Solution solution) {
		
		if(currentTest == null)   // restore the current test from the solution that triggered it
			currentTest = solution.getTriggeringTest();
		
	}
	
	public void updateGUIOnCurrentSolutionCompleted() {
		
		fCurSolutionProgress = 1;
		currentListItem.imgStatus.setAnimation(null);
		currentListItem.imgStatus.setVisibility(View.VISIBLE);
		
		// SUCCESS shows the OK image and SKIPPED shows the skipped image. Every other result shows
		// the problem image.
		int solStatus = currentTest.getProposedSolution().getSolutionResult();

		int imgResId;
		if(solStatus == Solution.SUCCESS)
			imgResId = R.drawable.status_ok;
		else if(solStatus == Solution.SKIPPED)
			imgResId = R.drawable.skipped;
		else
			imgResId = R.drawable.status_problem;

		currentListItem.imgStatus.setImageResource(imgResId);
		currentListItem.progressBar.setProgress(PROGRESS_BAR_MAX_VALUE);
	}

	@Override
	public void onSolutionSkipped(Solution solution) {

		// A skipped solution gets the skipped image and its progress bar is hidden. currentTest
		// and the walk are not changed here.
		currentListItem.imgStatus.setAnimation(null);
		currentListItem.imgStatus.setVisibility(View.VISIBLE);
		currentListItem.imgStatus.setImageResource(R.drawable.skipped);
		currentListItem.progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * For example, with selected solutions A, B, C and C current, A and B get their result images
	 * and full bars. currentTest and currentListItem are then restored to C.
	 */
	private void restoreGUIForSolutionsBeforeCurrent() {
		
		Test cashedCurTest = currentTest;
		
		for(Test test : testsWithSolutionsToRun) {
			
			if(!test.isSolutionSelectedToRun())
				continue;
			
			if(test == cashedCurTest)
				break;
			
			currentTest = test;
			currentListItem = findCurListItem();
			updateGUIOnCurrentSolutionCompleted();
			
		}
		
		currentTest = cashedCurTest;
		currentListItem = findCurListItem();
		
	}
	
	@Override
	protected void onExit() {
		// Leaving the state by any path stops pending posts and aborts the running solution.
		abort();
	}
	
}
