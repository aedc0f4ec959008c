/*
 * Shows the final report screen. It picks a summary message and icon from the model's counts of
 * tests and solutions, and offers two buttons: one discards the run, the other writes a report;
 * both end in a reset to StateSelectingTests. initGUI runs on entering and on every GUI rebuild.
 * It wires the buttons and starts a Handler loop that first fires after 500 ms, makes the status
 * icon visible and refills the status messages every 20 ms until msWaited reaches 300. onExit
 * removes all pending callbacks, so no tick touches the screen after the state is left.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsState;
import de.meldalio.android.smartphonehilfe.engine.TaskWriteTestReport;
import de.meldalio.android.smartphonehilfe.gui.ContactActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.ClickSpan;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

public class StateWritingTestReport extends DiagnosticsState {

	private static final long serialVersionUID = 6922473738726503198L;

	private String TAG = "SmartphoneHilfe / final Screen";
	
	/**
	 * Milliseconds before the first run of runMaybeShowImage.
	 */
	private int iconDisplayDelay = 500;
	/**
	 * Upper bound for msWaited. With a 20 ms step the runnable reposts itself 15 times, while
	 * msWaited is 0, 20, ..., 280. The sixteenth run, at msWaited 300, only refreshes the
	 * messages, so the refreshes span roughly 500 to 800 ms after initGUI.
	 */
	private int maxCheckInterval = 300;
	private int msCheckInterval = 20;
	/**
	 * Reset to 0 by each scheduleChangeStatusIcon, so the count starts over after a rebuild.
	 */
	private int msWaited = 0;
	/**
	 * Not serialized with the state. All three are recreated in scheduleChangeStatusIcon on every
	 * initGUI.
	 */
	private transient Runnable runMaybeShowImage;
	private transient Handler handler;
	private transient ImageView vImageIcon;
	 

	public StateWritingTestReport() {}

	@Override
	protected void onEnter() {
		initGUI();
	}

	@Override
	protected void onExit() {
		// handler is still null if the state is left before any initGUI; clearing it afterwards
		// lets a repeated onExit skip the removal.
		if (handler != null) {
			// A null token removes every pending callback and message of this handler, including
			// the self-reposting runnable.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@Override
	protected void onGUIRebuilt() {
		initGUI();
	}

	private void initGUI() {
		gui.setContentView(R.layout.step_writing_test_report);
		initButtons();
		scheduleChangeStatusIcon();
		App.get().initialiseTopMenu(gui);
	}

	private void fillStatusMessages() {
		TextView txtExclamation = (TextView) gui.findViewById(R.id.txt_writing_report_exclamation);
		TextView txtOverallStatus = (TextView) gui.findViewById(R.id.txt_writing_report_overall_status);
		ImageView imgStatus = (ImageView) gui.findViewById(R.id.img_writing_report_overall_status);

		// A test counted both as skipped and as selected is what lets the all-skipped case compare
		// these two numbers directly.
		int numAvailableTests = DiagnosticsModel.get().getNumTestsSelectedToRun();
		int numWarningOrProblem = DiagnosticsModel.get().getNumTestsWithIssues();
		int numTestNotOk = DiagnosticsModel.get().getNumTestsNotOk();
		int numSkippedTests = DiagnosticsModel.get().getNumSkippedTests();

		int numOfferedSolutions = DiagnosticsModel.get().getNumOfferedSolutions();
		int numFailedSolutions = DiagnosticsModel.get().getNumFailedSolutions();
		int numSkippedSolutions = DiagnosticsModel.get().getNumSkippedSolutions();
		int numSuccessSolutions = DiagnosticsModel.get().getNumSuccessSolutions();
		int numPartialSuccessSolutions = DiagnosticsModel.get().getNumPartialSuccessSolutions();
		int numAnySuccessSolutions = numSuccessSolutions + numPartialSuccessSolutions;

		// eachTestGreat rests on getNumTestsNotOk, while noTestFailed and someTestFailed rest on
		// getNumTestsWithIssues; these are separate counts from the model.
		boolean eachTestGreat = (numTestNotOk == 0);
		boolean noTestFailed = (numWarningOrProblem == 0);
		boolean noTestSkipped = (numSkippedTests == 0);
		boolean someTestFailed = (numWarningOrProblem > 0);
		// A run where every test is skipped is excluded here and handled by the later all-skipped
		// case.
		boolean someTestsSkipped = (numSkippedTests > 0 && numSkippedTests < numAvailableTests);

		// With 0 offered solutions, allSolutionsSuccessful and allSolutionsSkipped are both true
		// (0 == 0), which is why the cases using them also require someSolutionAvailable or a
		// success count.
		boolean allSolutionsSuccessful = (numSuccessSolutions == numOfferedSolutions);
		boolean noAvailableSolutions = (numOfferedSolutions == 0);
		boolean someSolutionAvailable = (numOfferedSolutions > 0);
		boolean allSolutionsSkipped = (numSkippedSolutions == numOfferedSolutions);

		boolean someWarningOrProblem = (numWarningOrProblem > 0);
		boolean someOptimisationsSuccessful = (numOfferedSolutions > 0 && numAnySuccessSolutions > 0);

		boolean wasRunningHardwareTests = wasRunningHardwareTestGroup();

		Logger.dbg(TAG, "numAvailableTests=" + numAvailableTests);
		Logger.dbg(TAG, "numWarningOrProblem=" + numWarningOrProblem);
		Logger.dbg(TAG, "numTestNotOk=" + numTestNotOk);
		Logger.dbg(TAG, "numSkippedTests=" + numSkippedTests);
		Logger.dbg(TAG, "numOfferedSolutions=" + numOfferedSolutions);
		Logger.dbg(TAG, "numFailedSolutions=" + numFailedSolutions);
		Logger.dbg(TAG, "numSkippedSolutions=" + numSkippedSolutions);
		Logger.dbg(TAG, "numSuccessSolutions=" + numSuccessSolutions);
		Logger.dbg(TAG, "numPartialSuccessSolutions=" + numPartialSuccessSolutions);
		Logger.dbg(TAG, "numAnySuccessSolutions=" + numAnySuccessSolutions);

		// The branches are tried in order and the first match wins. Example: 10 selected, 0
		// skipped and 0 not OK lands here, whatever the solution counts are.
		if (noTestSkipped && eachTestGreat) {
			txtExclamation.setVisibility(View.VISIBLE);
			txtExclamation.setText(R.string.RESULT_OK_HEADER);
			txtOverallStatus.setText(R.string.RESULT_OK_MESSAGE);
			imgStatus.setImageResource(R.drawable.generic_smartphone_icon_grey_successful);
			Logger.dbg(TAG, "Case p48: Keine Optimierungsmöglichkeit gefunden, alles bereits optimal eingestellt.");

		} else if (noTestSkipped && someWarningOrProblem && someSolutionAvailable && allSolutionsSuccessful) {
			// Example: 0 skipped, 2 tests with issues, 2 offered and 2 fully successful solutions.
			txtExclamation.setVisibility(View.VISIBLE);
			txtExclamation.setText(R.string.RESULT_OK_HEADER);

			txtOverallStatus.setText(R.string.RESULT_FIXES_SUCCESSFUL_MESSAGE);
			imgStatus.setImageResource(R.drawable.generic_smartphone_icon_grey_successful);
			Logger.dbg(TAG, "Case p47: mind. 1 Optimierung gefunden und alle Optimierungsvorschläge durchgeführt.");

		} else if (someOptimisationsSuccessful && !allSolutionsSuccessful) {
			// Skipped tests are not checked in this case. Example: 3 offered, 1 successful and 1
			// partial gives numAnySuccessSolutions 2 > 0 with 1 != 3, so it lands here.
			txtExclamation.setVisibility(View.GONE);
			txtOverallStatus.setText(R.string.RESULT_SMARTPHONE_WAS_OPTIMISED);
			imgStatus.setImageResource(R.drawable.generic_smartphone_icon_grey_neutral);
			Logger.dbg(TAG, "Case p49: mind. 1 Test geskipped und mind. 1 Optimierung erfolgreich durchgeführt.");

		} else if (someWarningOrProblem && someSolutionAvailable && allSolutionsSkipped) {
			// Example: 2 tests with issues, 2 offered and 2 skipped solutions, with no success to
			// match the case above.
			txtExclamation.setVisibility(View.GONE);
			txtOverallStatus.setText(R.string.RESULT_ALL_OPTIMISATIONS_SKIPPED);
			imgStatus.setImageResource(R.drawable.generic_smartphone_icon_grey_warning);
			Logger.dbg(TAG, "Case p50: alle Optimierungsvorschläge geskipped.");

		} else if (someTestsSkipped && (noTestFailed || (someTestFailed && someSolutionAvailable && allSolutionsSuccessful))) {
			// Example: 10 selected, 3 skipped and 0 with issues. The first case cannot match
			// because it requires noTestSkipped.
			txtExclamation.setVisibility(View.GONE);
			txtOverallStatus.setText(R.string.RESULT_SOME_TESTS_SKIPPED_REST_OK);
			imgStatus.setImageResource(R.drawable.generic_smartphone_icon_grey_neutral);
			Logger.dbg(TAG, "Case 3: some tests skipped rest ok");

		} else if (wasRunningHardwareTests && someWarningOrProblem && noAvailableSolutions) {
			// Only this case adds the clickable contact link. wasRunningHardwareTests depends on
			// the first selected group's title.
			txtExclamation.setVisibility(View.GONE);
			txtOverallStatus.setText(R.string.RESULT_FAIL_MESSAGE);
			imgStatus.setImageResource(R.drawable.generic_smartphone_icon_grey_warning);
			showViewAndAddHyperlink();
			Logger.dbg(TAG, "Case p52: Optimierung durch App nicht möglich, Screen dürfte nur bei Hardware-Tests relevant sein "
					+ "wenn defekte Hardware gefunden");

		} else if (!wasRunningHardwareTests && someWarningOrProblem && noAvailableSolutions) {
			txtExclamation.setVisibility(View.GONE);
			txtOverallStatus.setText(R.string.RESULT_OPTIMISATION_IMPOSSIBLE_NOTHING_BROKEN);
			imgStatus.setImageResource(R.drawable.generic_smartphone_icon_grey_warning);
			Logger.dbg(TAG, "Case p51: Das Gerät kann nicht optimiert werden, da es z.B. einen zu kleinen Arbeitsspeicher hat. Auch eine Hilfe im Shop ist nicht möglich. ");

		} else if (numSkippedTests == numAvailableTests) {
			// Example: 5 selected and 5 skipped. someTestsSkipped is false because it needs fewer
			// skips than selected tests, so the case above never takes such a run.
			txtExclamation.setVisibility(View.GONE);
			txtOverallStatus.setText(R.string.RESULT_ALL_TESTS_SKIPPED);
			imgStatus.setImageResource(R.drawable.generic_smartphone_icon_grey_neutral);
			Logger.dbg(TAG, "Case added: Alle Tests übersprungen. ");

		} else {
			// The fallback shows the same message and icon as the non-hardware case without
			// solutions.
			txtExclamation.setVisibility(View.GONE);
			txtOverallStatus.setText(R.string.RESULT_OPTIMISATION_IMPOSSIBLE_NOTHING_BROKEN);
			imgStatus.setImageResource(R.drawable.generic_smartphone_icon_grey_warning);
			Logger.dbg(TAG, "Case 4: else");

		}

	}
	
	private void showViewAndAddHyperlink() {

		// The link opens the shop finder or sends feedback, depending on the support type
		String clickText = gui.getString(R.string.RESULT_CONTACT_TELEKOMSHOP_CLICKABLE_PART);
		// The view is made visible only from here, and is reached only through the hardware case
		// in fillStatusMessages.
		TextView vShop =  (TextView) gui.findViewById(R.id.txt_contact_shop_finder);
		vShop.setVisibility(View.VISIBLE);
		// clickify attaches the listener to the clickText portion of vShop's text.
		ClickSpan.clickify(vShop, clickText, new ClickSpan.OnClickListener() {
			public void onClick() {
				Logger.dbg(TAG, "link clicked");
				// This runs on every click, before the branch on App.get().howToContactSupport
				// picks the shop finder dialog or the feedback mail.
				ContactActivity.initForProblemFeedback(gui);
				if (App.get().howToContactSupport == ContactActivity.SUPPORT_TYPE_OPEN_TELEKOMSHOP) {
					Logger.dbg(TAG, "showTelekomShopFinderDialog");
					ContactActivity.showTelekomShopFinderDialog(gui);
				} else {
					Logger.dbg(TAG, "sendFeedbackMail");
					ContactActivity.sendFeedback(gui);
				}
			}
		});
	}

	// Shows the status icon after a delay and refreshes the status messages repeatedly for a short while
	private void scheduleChangeStatusIcon() {
		msWaited = 0;
		// The icon is looked up again because initGUI has just set a fresh content view, and the
		// old view no longer belongs to the screen.
		vImageIcon = (ImageView) gui.findViewById(R.id.img_writing_report_overall_status);

		// Ticks still pending from an earlier initGUI are dropped with their handler.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// A Handler created with no arguments posts to the looper of the thread running initGUI,
		// so the ticks run on that same thread.
		handler = new Handler();
		runMaybeShowImage = new Runnable() {

			public void run() {
				// Trace: the runs see msWaited as 0, 20, ..., 280 and repost; the run that sees
				// 300 stops the loop.
				if (msWaited < maxCheckInterval) {
					Logger.verb(TAG, "runnable check - show overall results icon");
					msWaited += msCheckInterval;
					vImageIcon.setVisibility(View.VISIBLE);
					// The runnable reposts itself through the field, which is assigned before the
					// first post below, so it is never null when run.
					handler.postDelayed(runMaybeShowImage, msCheckInterval);
				}
				// This sits outside the if, so the final, non-reposting run still refreshes the
				// messages.
				fillStatusMessages();
			}

		};
		handler.postDelayed(runMaybeShowImage, iconDisplayDelay);
	}
	
	private boolean wasRunningHardwareTestGroup() {
		// Compares the first selected group's title with the hardware group title resource, using
		// exact equals with no locale folding.
		String groupTitle = DiagnosticsModel.get().getFirstSelectedGroup().getTitle();
        String hdwTitle = App.get().getString(R.string.TEST_GROUP_HARDWARE_TITLE);
		return groupTitle.equals(hdwTitle);
	}

	private void initButtons() {
		((TextView) gui.findViewById(R.id.header_txt_title)).setText(R.string.LABEL_TEST_REPORT);
		RelativeLayout btnReportNo = (RelativeLayout) gui.findViewById(R.id.btn_writing_report_no);
    	btnReportNo.setBackgroundResource(R.drawable.selector_bottom_button_grey);
		((TextView) btnReportNo.findViewById(R.id.relbottomtitle)).setText(R.string.RESULT_SAVE_REPORT_NO);
        btnReportNo.findViewById(R.id.relbottomshadow).setVisibility(View.INVISIBLE);
        ((ImageView) btnReportNo.findViewById(R.id.relbottomicon)).setImageResource(R.drawable.close);
        
		RelativeLayout btnReportYes = (RelativeLayout) gui.findViewById(R.id.btn_writing_report_yes);
    	btnReportYes.setBackgroundResource(R.drawable.selector_bottom_button_magenta);
        ((TextView) btnReportYes.findViewById(R.id.relbottomtitle)).setText(R.string.RESULT_SAVE_REPORT_YES);
        ((ImageView) btnReportYes.findViewById(R.id.relbottomicon)).setImageResource(R.drawable.save);
        
        btnReportNo.setOnClickListener(new OnClickListener() { public void onClick(View v) {
        	try {
				// Resets the diagnostics without writing a report. Any exception is shown to the
				// user as an error popup holding its message.
				DiagnosticsController.resetDiagnosticsAndSwitchToState(StateSelectingTests.class); 
			} catch (Exception e) {
				GUIUtils.showPopupError(DiagnosticsActivity.get(), "Error: "+e.getMessage());
			}
        }});
       
		btnReportYes.setOnClickListener(new OnClickListener() { public void onClick(View v) {
			writeTestReport();
		}});
       
        gui.findViewById(R.id.header_btn_back).setOnClickListener(new OnClickListener() { public void onClick(View v) {
	        gui.showAbortDiagnosticsQ(gui);
    	}});
	}

    private void writeTestReport() {
    	
        // The reset back to StateSelectingTests happens only in onCompleted, so the screen stays
        // in place until the task reports completion.
        TaskWriteTestReport task = new TaskWriteTestReport(gui, new TaskWriteTestReport.OnCompletedListener() {
            public void onCompleted() {
            	try {
					DiagnosticsController.resetDiagnosticsAndSwitchToState(StateSelectingTests.class); 
				} catch (Exception e) {
					GUIUtils.showPopupError(DiagnosticsActivity.get(), "Error: "+e.getMessage());
				}
            }
        });
        // gui is passed both to the constructor and to execute.
        task.execute(gui);

    }

}
