/*
 * Runs every selected test of the diagnostics model one after another and paints each test's
 * progress and result into a scrolling list, then switches to the results state once no test is
 * left. Control passes from startRunningTests to proceedToNextTest, which finds the next runnable
 * test and starts it with this object as listener. The test reports back through onTestProgress
 * and onTestCompleted, and processOnTestCompleted posts the next proceedToNextTest to the handler.
 * The fields currentTest, currentListItem, fCurTestProgress and the start timestamp are shared by
 * these steps. A result reached in under 300 ms gets a short simulated progress animation before
 * it is shown. When the first selected group is the hardware group, no list is built and every
 * list-painting step is skipped.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DeviceStateSnapshot;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedureActivity;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestGroup;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.gui.TelekomTestListItem;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.util.Iterator;
import java.util.Locale;

/**
 * Concrete state: Running the tests.<br> Shows a
 * list of the tests and running them, until either all tests are finished or
 * the user aborted it.
 * 
 */
@SuppressWarnings("serial")
public class StateRunningTests extends AbstractStateWithTestsList implements Test.ProgressListener {

    /**
     * Scale of the row progress bar: a progress fraction is multiplied by it, so 0.37 becomes 37.
     */
    private static final int PROGRESS_BAR_MAX_VALUE = 100;
    private static final long serialVersionUID = 5457084251257719668L;

    /**
     * Read once when the class loads; updateGUIOnCurrentTestCompleted only auto-scrolls when it is
     * above FROYO.
     */
    static int nApiLevel = Build.VERSION.SDK_INT;

    /**
     * Views are transient and are looked up again by initGUI after each rebuild.
     */
    private transient LinearLayout listRunningTests;
    private transient ScrollView listRunningTestsScroll;

    /** Whether the tests are paused. */
    private boolean isPaused = false; 
    
    /** Whether the first selected {@link TestGroup} is the hardware group. */
    private boolean isRunningGroupHardware = false; 

    /**
     * Transient, so it is rebuilt by restoreTestIterator from the non-transient currentTest, which
     * is the anchor for restoring the run.
     */
    private transient Iterator<Test> testIterator;
    private Test currentTest;
    /**
     * Row of currentTest, bound by updateGUIOnCurrentTestStarted; every progress and completion
     * paint writes to this row.
     */
    private transient TelekomTestListItem currentListItem;
    /**
     * Fraction from 0 to 1, written by onTestProgress, by the simulated animation and set to 1 on
     * completion.
     */
    private float fCurTestProgress = 0;
    /**
     * Set when a test starts or is skipped for a missing prerequisite; wasCurTestTooFast measures
     * from it.
     */
    private long nCurrentTestStartedTimestamp = 0;
    
    private transient Handler handler;
    private transient Runnable runnableUpdateFakeTestProgress;

    /**
     * Length of one simulated animation in ms; showFakeTestProgressForTooFastTest recomputes it
     * each time.
     */
    private float fFakeTestDuration = App.get().nFakeTestDurationMsec;

    // Position (1-based) of the next list item to scroll to.
    private int scrollingPosition = 1;

    String TAG = "StateRunningTests";

    /** Update interval in milliseconds */
    private long updateIntervalMs = 20;

    /**
     * new Handler() binds to the looper of the calling thread, so the progress updates and
     * next-test steps posted to it run on that thread.
     */
    protected void initializeTransientFields() {
        super.initializeTransientFields();
        handler = new Handler();
        runnableUpdateFakeTestProgress = new Runnable() {
            public void run() {
                updateFakeTestProgress();
            }
        };
    }
    
    @Override
    protected void onEnter() {
        // Must be computed before initGUI and every paint step, since they all branch on this
        // flag.
        isRunningGroupHardware = isRunningHardwareTests();
        initGUI();
        startRunningTests();    
    }
    
    @Override
    protected void onGUIRebuilt() {
        Logger.dbg(TAG, "onGUIRebuilt");
        initGUI();

        // retrieve current test iterator
        restoreTestIterator();
        
        // paint tests before current test:
        // (Current test will be painted when resuming or when current test was started)
        // i.e. set list item icon to result icon.
        restoreGUIForTestsBeforeCurrent();

        // if a test was already started, paint its' list item (again)
        updateGUIOnCurrentTestStarted();
    }
    
    /**
     * Hardware group: no layout, buttons or rows are created, and only the procedure activity's
     * static text index is reset to 0; the header is set in both cases.
     */
    private void initGUI() {
        if (!isRunningGroupHardware) {            
            gui.setContentView(R.layout.step_running_tests);

            initButtons();
            initImages();
            fillItemList();

            listRunningTests = (LinearLayout) gui.findViewById(R.id.list_running_tests);
            listRunningTestsScroll = (ScrollView) gui.findViewById(R.id.list_running_tests_scroll);

            // testItems must already be filled by fillItemList, as these rows are the ones later
            // found by findCurTestListItem.
            GUIUtils.addItemsToLinLayout(listRunningTests, testItems);
            
            App.get().initialiseTopMenu(gui);   
            initTexts();
        } else {
            TelekomTestProcedureActivity.currentTextIdx = 0;
        }
        setHeader((TextView) gui.findViewById(R.id.header_txt_title));
        ((ImageView) gui.findViewById(R.id.header_back_img)).setImageResource(R.drawable.close);
    }
    
    /**
     * Skip aborts and marks the current test skipped; the abort button and the header back button
     * both ask before aborting the whole diagnostics.
     */
    private void initButtons() {
        RelativeLayout btnSkip = (RelativeLayout)gui.findViewById(R.id.btn_skip_tests);        
        ((TextView)btnSkip.findViewById(R.id.relbottomtitle)).setText(R.string.SKIP_TESTS);
        
        ImageView btnImg = ((ImageView)btnSkip.findViewById(R.id.relbottomicon));
        btnImg.setImageResource(R.drawable.close);
        
        btnSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                skipCurrentTest();
            }
        });
        
        RelativeLayout btnCancel = (RelativeLayout)gui.findViewById(R.id.btn_abort_tests);
        btnCancel.setBackgroundResource(R.drawable.selector_bottom_button_grey);
        ((TextView)btnCancel.findViewById(R.id.relbottomtitle)).setText(R.string.ABORT_TESTS);
        ImageView btnImgCancel = ((ImageView)btnCancel.findViewById(R.id.relbottomicon));
        btnImgCancel.setImageResource(R.drawable.close);
        
        if (!isRunningGroupHardware) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gui.showAbortDiagnosticsQ(gui);
                }
            });
        }

        gui.findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gui.showAbortDiagnosticsQ(gui);
            }
        });
    }
    
    /**
     * The icon is found by name, e.g. a group named "Wifi" loads the drawable "wifi";
     * getIdentifier gives 0 when no such drawable exists.
     */
    private void initImages() {
        
        ImageView topImg = (ImageView) gui.findViewById(R.id.reltopicon);
        
        int imgID = gui.getResources().getIdentifier(
                DiagnosticsModel.get().getFirstSelectedGroup().getName().toLowerCase(Locale.getDefault()),
                 "drawable",
                 gui.getPackageName());

        topImg.setImageResource(imgID);
    }
    
    private void initTexts() {
        TextView topTitle = (TextView)gui.findViewById(R.id.reltoptitle);
        TextView topDesc = (TextView)gui.findViewById(R.id.reltopdesc);
        topTitle.setTypeface(App.fontTopHeader);
        topTitle.setText(DiagnosticsModel.get().getFirstSelectedGroup().getTitle().toUpperCase(Locale.getDefault()));
        topDesc.setTypeface(App.fontCommon);
        topDesc.setText(DiagnosticsModel.get().getFirstSelectedGroup().getDescription());
    }
    
    /**
     * Detection compares the group's title with the localized hardware title string, so only an
     * exact text match counts.
     */
    private boolean isRunningHardwareTests() {
        String groupTitle = DiagnosticsModel.get().getFirstSelectedGroup().getTitle();
        String hdwTitle = App.get().getString(R.string.TEST_GROUP_HARDWARE_TITLE);
        return groupTitle.equals(hdwTitle);
    }
    
    private void skipCurrentTest() {
        // Clearing pending callbacks first stops a simulated animation or a paused-start retry
        // from acting on the test being skipped.
        handler.removeCallbacksAndMessages(null);
        currentTest.abort();
        currentTest.onSkipped();
    }
    
    @Override
    protected void onExit() {
        // Leaving the state stops the running test and clears currentTest.
        abort();
    }

    private void startRunningTests() {
        Logger.dbg(TAG, "startRunningTests");
        // Each pass over the tests starts from the first one; proceedToNextTest then picks the
        // first runnable one.
        testIterator = model.allTests().iterator();
        proceedToNextTest();
    }

    private void proceedToNextTest() {
        // Runs once per finished test. On the first call currentTest is null, so nothing is
        // reported. A SKIPPED evaluation is neither broadcast nor saved.
        if (currentTest != null && currentTest.getResultEvaluation() != TestResult.Evaluation.SKIPPED) {
            if (App.useServerIntegration) {
                App.get().broadcastTestCompletion(currentTest);
            }
            if (App.bSaveEachTestResultAsFile) {
                App.get().saveTestResultAsFile(currentTest);
            }
        }
        
        Logger.dbg(TAG, "proceedToNextTest");
        // After this, currentTest is the next runnable test or null.
        skipTestsTillNextToRun();
        if (currentTest == null) {
            onAllTestsDone();
        } else {
            startCurrentTestWhenNotPaused();
        }
    }

    private void startCurrentTestWhenNotPaused() {
        Logger.dbg(TAG, "startCurrentTestWhenNotPaused");
        // While paused, the start is retried every 1000 ms until resume clears isPaused.
        if (isPaused) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    startCurrentTestWhenNotPaused();
                }
            }, 1000);
        } else {
            // Drops any other queued retry so the test is started only once.
            handler.removeCallbacksAndMessages(null);
            startCurrentTest();
        }
    }

    private void startCurrentTest() {
        // The timestamp and the row binding come before start, so progress callbacks find a bound
        // row and the 300 ms check measures from here.
        nCurrentTestStartedTimestamp = System.currentTimeMillis();
        Logger.dbg(TAG,"Starting test: " + currentTest.getName());
        updateGUIOnCurrentTestStarted();
        currentTest.start(this);
    }

    /** Advances currentTest to the next test to run, or sets it to null if there are no more. */ 
    private void skipTestsTillNextToRun() {
        Logger.dbg(TAG, "skipTestsTillNextToRun");
        
        while (testIterator.hasNext()) {
            currentTest = testIterator.next();
            // Unselected tests are passed over without a row update or callback.
            if (!currentTest.isSelectedToRun()) {
                continue;
            }
            
            Logger.dbg(TAG, "skipTestsTillNextToRun - trying " + currentTest.getName());
            
            // null means every prerequisite is present, so this test is the one to run.
            Test missingPrereq = currentTest.getFirstMissingPrereq();
            if (missingPrereq == null) {
                // no missing prereq found
                return;
            } 
            // A skipped test gets a fresh timestamp, so its completion is also judged by the 300
            // ms rule. Its own row is bound first, so its completion is painted there.
            nCurrentTestStartedTimestamp = System.currentTimeMillis();
            updateGUIOnCurrentTestStarted();
            // The loop then goes on to the next test, so several tests in a row may be skipped
            // this way.
            currentTest.skipOnPrereqMissing(missingPrereq, this);
        }
        currentTest = null; // no next test - we're at the end
    }

    private void onAllTestsDone() {
        Logger.dbg(TAG, "onAllTestsDone");
        if (App.bSaveStatusMsgAsFile) {
            Logger.dbg(TAG, "write file 'finished.txt'");
            App.get().saveStatusFile("finished.txt", "success", " ");
        }
        
        // Runs before the state switch, so the popup or Wi-Fi restore happens while this state is
        // still current.
        showPopupsAllGreatOrRestoreState();
        
        controller.switchToState(StateShowingTestsResults.class);
    }

    private void showPopupsAllGreatOrRestoreState() {
        if (allTestsGreat()) {
            showSuccessPopup();
        } else {
            restoreWifiState();
        }
    }

    /**
     * Both must hold: a group whose message resource id is 0 never shows the popup, even when all
     * tests pass.
     */
    private boolean allTestsGreat() {
        TestGroup group = DiagnosticsModel.get().getFirstSelectedGroup();
        return group.getMessageIfAllOkResId() != 0 && group.areAllTestsSuccessful();
    }

    private void showSuccessPopup() {
        Logger.dbg(TAG,"all tests perfect, showing popup");

        TestGroup group = DiagnosticsModel.get().getFirstSelectedGroup();
        // The OK handler restores the saved device state when a snapshot exists and otherwise only
        // dismisses the popup.
        GUIUtils.showPopupBtn1(gui, R.drawable.bg_popup_neutral,
                R.string.NO_FAILURE_FOUND_HEADER, group.getMessageIfAllOkResId(),
                R.drawable.status_ok, R.string.OK, R.drawable.button_neutral,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Logger.dbg(TAG, "Checking if snapshot exists...");
                        if (DeviceStateSnapshot.exists()) {
                            restoreWifiState();
                        } else {
                            GUIUtils.dismissPopup();
                            Logger.dbg(TAG, "close popup without restoring WiFi state");
                        }
                    }
                });
        Logger.dbg(TAG, "all tests perfect, popup shown");
    }

    private void restoreWifiState() {
        if (DeviceStateSnapshot.exists()) {
            Logger.dbg(TAG, "found it, now restoring...");
            // The snapshot is cleared right after restoring, so it is applied at most once.
            DeviceStateSnapshot.restoreToSnapshot(DiagnosticsActivity.get());
            Logger.dbg(TAG, "clearing snapshot...");
            DeviceStateSnapshot.clear();
        }
    }
    
    private void updateGUIOnCurrentTestStarted() {
        if (!isRunningGroupHardware) {
            Logger.dbg(TAG, "updateGUIOnCurrentTestStarted");
            // Binds the row before the bar is reset, since initTestProgressBar writes to
            // currentListItem.
            currentListItem = findCurTestListItem();
            initTestProgressBar();
        }
    }
    
    private TelekomTestListItem findCurTestListItem() {
        // Rows are matched to the test by reference, not by equals; no match throws.
        for (WTGListItem i: testItems) {
            TelekomTestListItem item = (TelekomTestListItem)i;
            if (item.test == currentTest) {
                return item;
            }
        }
        throw new RuntimeException("Couldn't find list item for test " + currentTest.getName());
    }

    private void initTestProgressBar() {
        fCurTestProgress = 0f;

        // Rows without a description view keep their state; the bar is INVISIBLE rather than GONE
        // for tests without measurable progress, so the row keeps its layout.
        if (currentListItem.txtDescription != null) {
            currentListItem.txtDescription.setVisibility(View.GONE);
            currentListItem.progressBar.setVisibility(currentTest.isProgressMeasurable() ? View.VISIBLE
                    : View.INVISIBLE);
            currentListItem.progressBar.setMax(PROGRESS_BAR_MAX_VALUE);
            currentListItem.progressBar.setProgress(0);
        }
    }
    
    @Override
    protected void pause() {
        // Pausing twice has no extra effect; removing callbacks also halts a simulated animation
        // and any posted next-test step.
        if (!isPaused) {
            isPaused = true;

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            
            pauseCurrentTest();
            
            // The paused toast needs both flags set.
            if (App.get().bShowPauseResumeDiagnosticsToast && App.get().bShowPauseResumeDiagnosticsToastPowerBtn) {
                Logger.info(TAG, "show toast: DIAGNOSTICS_PAUSED");
                showDiagnosticsPausedToast();
            } else {
                Logger.info(TAG, "not showing toast: DIAGNOSTICS_PAUSED");
            }
        }
    }

    private void pauseCurrentTest() {
        Logger.dbg(TAG, "pauseCurrentTest");
        if (currentTest != null) {
            currentTest.pause();
        }
    }

    private void abortCurrentTest() {
        Logger.dbg(TAG, "aborting CurrentTest");
        if (currentTest != null) {
            currentTest.abort();
            Logger.dbg(TAG, "test aborted");
            updateGUIOnCurrentTestAborted();
        }
    }

    /**
     * Resets the current row after an abort: empty bar, no icon animation, icon hidden.
     */
    public void updateGUIOnCurrentTestAborted() {
        if (!isRunningGroupHardware) {
            currentListItem.progressBar.setProgress(0);
            currentListItem.imgStatus.setAnimation(null);
            currentListItem.imgStatus.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Toasts are posted to the UI thread and skipped when there is no gui.
     */
    private void showDiagnosticsPausedToast() {
        if (gui != null) {
            gui.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(gui, R.string.DIAGNOSTICS_PAUSED,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void resume() {
        // Only acts after a pause; when the toast is not shown, the first flag is set to true for
        // later pause and resume events.
        if (isPaused) {
            Logger.dbg(TAG, "resuming...");
            isPaused = false;

            if (App.get().bShowPauseResumeDiagnosticsToast && App.get().bShowPauseResumeDiagnosticsToastPowerBtn) {
                Logger.info(TAG, "show toast: DIAGNOSTICS_RESUMING");
                showDiagnosticsResumingToast();
            } else {
                Logger.info(TAG, "not showing toast: DIAGNOSTICS_PAUSED");
                App.get().bShowPauseResumeDiagnosticsToast = true;
            }
            
            // Earlier rows are repainted before the current test's row is rebound and the test
            // resumed.
            restoreGUIForTestsBeforeCurrent();
            resumeCurrentTest();
        }
    }

    private void resumeCurrentTest() {
        updateGUIOnCurrentTestStarted();
        try {
            // A failure while resuming is shown as an error popup instead of propagating.
            currentTest.resume();
        } catch (Exception e) {
            if (e != null) {
                GUIUtils.showPopupError(gui, "Error: "+e.getMessage());
            }
        }
    }

    private void showDiagnosticsResumingToast() {
        if (gui != null) {
            gui.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(gui, R.string.DIAGNOSTICS_RESUMING,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void resumeAfterReboot() {
        Logger.dbg(TAG, "resumeAfterReboot");
        initGUI();
        restoreTestIterator();
        showDiagnosticsResumingToast();
        restoreGUIForTestsBeforeCurrent();
        updateGUIOnCurrentTestStarted();
        currentTest.resumeAfterReboot();
    }

    private void restoreTestIterator() {
        // Advances a fresh iterator past currentTest, so its next element is the test after it;
        // when currentTest is null or absent the iterator ends exhausted.
        testIterator = DiagnosticsModel.get().allTests().iterator();
        while (testIterator.hasNext()) {
            Test t = testIterator.next();
            if (t == currentTest) {
                break;
            }
        }
    }

    private void abort() {
        // Pending callbacks are removed before the abort, so no queued step starts a test
        // afterwards.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        abortCurrentTest();
        // Clearing currentTest means a later restore finds no test to continue.
        currentTest = null;
    }
    
    public void onTestProgress(Test test, float fProgress) {
        // A report from an unexpected test is logged and that test is adopted as current.
        if (!currentTest.equals(test)) {
            Logger.warn(TAG,"assertion failed");
            currentTest = test;
        }
        fCurTestProgress = fProgress;
        // Progress is stored at once but painted through the handler, so the view is touched on
        // the handler's thread.
        handler.post(new Runnable() {
            public void run() {
                updateTestProgressDisplay();
            }
        });
    }

    /** Must be called from UI thread. */
    private void updateTestProgressDisplay() {
        // Fraction to bar value with clamping: 0.374 gives 37, 1.2 gives 120 then 100, -0.1 gives
        // -10 then 0.
        int nProgress = (int) (fCurTestProgress * PROGRESS_BAR_MAX_VALUE);
        nProgress = Math.max(0, Math.min(PROGRESS_BAR_MAX_VALUE, nProgress));
        // The hardware group shows no list, so there is no row to paint.
        if (!isRunningGroupHardware) currentListItem.progressBar.setProgress(nProgress);
    }

    public void onTestCompleted(Test test) {
        Logger.dbg(TAG, "onTestCompleted: "+ test.getName());
        // A completion from a different test than expected is logged and that test becomes current
        // before its result is painted.
        if (test != null && currentTest != null && !currentTest.equals(test)) {
            Logger.warn(TAG,"assertion failed");
            currentTest = test;
        }

        // A fake progress bar is animated only when the test finished in under 300 ms with an
        // evaluation of OK, WARNING or PROBLEM. Otherwise the result is processed at once.
        if (wasCurTestTooFast() && shouldShowFakeBarForTestResult(currentTest.getResultEvaluation())) {
            showFakeTestProgressForTooFastTest();
        } else {
            processOnTestCompleted();
        }
    }

    private boolean wasCurTestTooFast() {
        // E.g. started at t and completed at t+120 ms gives 120 < 300, so the test counts as too
        // fast.
        final long MINIMUM_TEST_RUNNING_TIME = 300;
        return System.currentTimeMillis() - nCurrentTestStartedTimestamp < MINIMUM_TEST_RUNNING_TIME;
    }

    /**
     * Any other evaluation, such as SKIPPED, returns false and is shown without animation.
     */
    private boolean shouldShowFakeBarForTestResult(int nResultEvaluation) {
        switch (nResultEvaluation) {
            case TestResult.Evaluation.OK:
            case TestResult.Evaluation.WARNING:
            case TestResult.Evaluation.PROBLEM:
                return true;
        }
        return false;
    }

    private void processOnTestCompleted() {
        if (currentTest != null) {
            Logger.dbg(TAG, "processOnTestCompleted, currentTest=" + currentTest.getName());
        }
        // The row is painted now, but the next test is posted rather than called, so it starts
        // only after the current callback returns.
        updateGUIOnCurrentTestCompleted();
        handler.post(new Runnable() {
            @Override
            public void run() {
                proceedToNextTest();
            }
        });
    }    

    /**
     * Duration is the configured value times a factor in [0.5, 1.5), e.g. 1000 ms gives 500 to
     * 1500 ms; the bar is shown even for tests without measurable progress.
     */
    private void showFakeTestProgressForTooFastTest() {
        if (!isRunningGroupHardware) currentListItem.progressBar.setVisibility(View.VISIBLE);
        fFakeTestDuration = App.get().nFakeTestDurationMsec * ((float) Math.random() + 0.5f);
        handler.postDelayed(runnableUpdateFakeTestProgress, updateIntervalMs);
    }

    /** Must be called from UI thread. */
    private void updateFakeTestProgress() {
        // Each tick adds interval over duration, e.g. 20 / 1000 = 0.02, about 50 ticks from 0; it
        // starts from any real progress already reported and reposts itself until reaching 1.
        fCurTestProgress += updateIntervalMs / fFakeTestDuration;
        if (fCurTestProgress >= 1.0f) {
            fCurTestProgress = 1.0f;
            updateTestProgressDisplay();
            // Once the bar is full the real completion runs, exactly as for a test that took long
            // enough.
            processOnTestCompleted();
        } else {
            updateTestProgressDisplay();
            handler.postDelayed(runnableUpdateFakeTestProgress, updateIntervalMs);
        }
    }

    /**
     * Paints the finished row: full then hidden bar, result icon and readable result text, then
     * scrolls one row further down the list.
     */
    @SuppressLint("NewApi")
    public void updateGUIOnCurrentTestCompleted()
    {
        if (!isRunningGroupHardware) {
            fCurTestProgress = 1;
            // show result icon
            currentListItem.progressBar.setProgress(PROGRESS_BAR_MAX_VALUE);
            currentListItem.imgStatus.setAnimation(null);
            currentListItem.imgStatus.setVisibility(View.VISIBLE);
            currentListItem.imgStatus.setImageResource(currentTest.getResultEvaluationImageResId());
            currentListItem.progressBar.setVisibility(View.GONE);
            // show result description
            currentListItem.txtDescription.setVisibility(View.VISIBLE);
            currentListItem.txtDescription.setText(currentTest.getReadableResult());
            
            if (nApiLevel > Build.VERSION_CODES.FROYO) {
                // scrollingPosition is 1-based, so with 5 rows it scrolls for positions 1 to 5 and
                // stops once it reaches 6.
                if ((scrollingPosition - 1) < testItems.size()) {
                    listRunningTestsScroll.smoothScrollTo(0,
                        testItems.get(scrollingPosition - 1).getView(null, 0).getBottom());
                    scrollingPosition++;
                }
            }
        }
    }

    private void restoreGUIForTestsBeforeCurrent() {
        if (!isRunningGroupHardware) {
            // currentTest and currentListItem are borrowed to paint earlier rows through
            // updateGUIOnCurrentTestCompleted, then restored. Each painted row also advances
            // scrollingPosition, which therefore counts again from the first row.
            scrollingPosition = 1;
            Test cashedCurTest = currentTest;
            // Walks from the first test and stops at the saved current test, passing over
            // unselected tests just as the runner does.
            for (Test test: DiagnosticsModel.get().allTests()) {
                if (!test.isSelectedToRun()) {
                    continue;
                }
                if (test == cashedCurTest) {
                    break;
                }
                currentTest = test;
                currentListItem = findCurTestListItem();
                updateGUIOnCurrentTestCompleted();
            }
            // Restores the real current test and its row after the borrowed repaint.
            currentTest = cashedCurTest;
            currentListItem = findCurTestListItem();
        }
    }
}
