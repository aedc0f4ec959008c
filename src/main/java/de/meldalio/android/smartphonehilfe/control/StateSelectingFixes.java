/*
 * Lists each test that has a proposed solution with a checkbox for that solution, and starts the
 * fix-running state when the user continues; if no test has a solution, diagnostics are aborted.
 * The selection is stored on each Test, so onEnter selects all solutions, the checkboxes show and
 * change that stored value, and a rebuilt GUI shows the user's current choice.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsState;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestGroup;
import de.meldalio.android.smartphonehilfe.gui.TelekomTestListItem;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListAdapter;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

import java.util.ArrayList;

/**
 * Showing how the app will try to fix the failures that were found.
 * 
 */
@SuppressWarnings("serial")
public class StateSelectingFixes extends DiagnosticsState {

    private static final long serialVersionUID = -2596286238094994041L;

    /**
     * Filled once in onEnter; a GUI rebuild reuses it without asking the model again.
     */
    private ArrayList<Test> testsWithSolutions;

    @Override
    protected void onEnter() {
        testsWithSolutions = DiagnosticsModel.get().findTestsWithSolutions();
        if (testsWithSolutions.isEmpty()) {
            // With nothing to fix, no layout is shown.
            controller.abortDiagnostics();
        } else {
            // Every solution starts selected. A rebuilt GUI keeps what the user unchecked since.
            for (Test test: testsWithSolutions) {
                test.setSolutionSelectedToRun(true);
            }
            initGUI();
        }
    }

    @Override
    protected void onGUIRebuilt() {
        // Rebuilding calls buildSolutionsList again, which checks each solution as it is selected.
        initGUI();
    }
    
    @Override
    protected void onExit() {
    }

    private void initGUI() {
        // The layout must be set first, since the following steps look up views in it.
        gui.setContentView(R.layout.step_selecting_fixes);
        buildSolutionsList();
        initButtons();
        fillTextViews();
    }
    
    private void buildSolutionsList() {
        ListView listView = (ListView) gui.findViewById(R.id.list_select_fixes);
        final ArrayList<WTGListItem> items = new ArrayList<WTGListItem>();
        for (final Test test: testsWithSolutions) {
            // Each row is built for its test; the checkbox, which rows of the test list do not
            // show, is made visible and enabled here.
            TelekomTestListItem item = new TelekomTestListItem(test, null);
            item.checkBox.setVisibility(View.VISIBLE);
            item.checkBox.setEnabled(true);
            // Each checkbox shows its test's selection before the listener is attached. The
            // initial setChecked therefore triggers no callback.
            item.checkBox.setChecked(test.isSolutionSelectedToRun());
            item.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking only changes the test's flag; the state that runs the fixes reads
                    // it later.
                    test.setSolutionSelectedToRun(isChecked);
                }
            });

            item.txtDescription.setVisibility(View.VISIBLE);
            // Shows the proposed solution's description in place of the test's own text.
            item.txtDescription.setText(test.getProposedSolution().getDesription());
            item.txtDescription.setSelected(true);
            items.add(item);
        }
        listView.setAdapter(new WTGListAdapter(items));
    }    

    private void initButtons() {
        gui.findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gui.showAbortDiagnosticsQ(gui);
            }
        });
        
        RelativeLayout btnContinue = (RelativeLayout) gui.findViewById(R.id.btn_tests_results_continue);
        btnContinue.setBackgroundResource(R.drawable.selector_bottom_button_grey); 
        ((TextView) btnContinue.findViewById(R.id.relbottomtitle)).setText(R.string.FIXES_START);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Continues with whatever solutions are still checked.
                controller.switchToState(StateRunningFixes.class);
            }
        });
    }
    
    private void fillTextViews() {
        // Title and suggestion text come from the first selected group, the same group used while
        // the tests ran.
        TestGroup testGroup = model.getFirstSelectedGroup();
        ((TextView) gui.findViewById(R.id.txt_selecting_fixes_title)).setText(testGroup.getTitleWhileRunning());
        ((TextView) gui.findViewById(R.id.txt_selecting_fixes_we_suggest)).setText(testGroup.getFixSuggestionResId());
    }
}
