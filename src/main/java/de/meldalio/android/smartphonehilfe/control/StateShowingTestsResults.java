/*
 * Builds the screen shown once the diagnostics tests have finished. It lays out the results view
 * and fills the test list through the inherited populateTestsList. Each list item then gets its
 * result icon and readable result text, and a problem background when the result is a warning or a
 * problem. The continue button goes to StateRunningFixes after marking every test that has a
 * solution, or straight to StateWritingTestReport when no test has one. initGUI runs both on
 * entering the state and after the GUI is rebuilt, so all view wiring is redone against the fresh
 * layout each time.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.gui.TelekomTestListItem;
import de.meldalio.android.smartphonehilfe.gui.TestResultDetailsActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

import java.util.ArrayList;
import java.util.Locale;

public class StateShowingTestsResults extends AbstractStateWithTestsList {
 
	private static final long serialVersionUID = 485734011028731477L;

	public StateShowingTestsResults() {}

	@Override
    protected void onEnter() {
    	initGUI();
    }

    protected void onGUIRebuilt() {
    	initGUI();
    }

    protected void onExit() {
    }
    
    private void initGUI() {
        gui.setContentView(R.layout.step_showing_tests_results);

        initButtons();
        initTexts();
        initImages();
 
        // This must run before updateTestsResultsDisplay, which iterates testItems and scrolls to
        // their last entry.
        populateTestsList((LinearLayout) gui.findViewById(R.id.list_tests_results));
        
        updateTestsResultsDisplay();
        showNumNonOkTests();
        App.get().initialiseTopMenu(gui);
        setHeader((TextView) gui.findViewById(R.id.header_txt_title));
   }  
    
    private void initButtons() {
        RelativeLayout btnStart = (RelativeLayout) gui.findViewById(R.id.btn_tests_results_continue);
        ((TextView) btnStart.findViewById(R.id.relbottomtitle)).setText(R.string.CONTINUE);
        ((ImageView) btnStart.findViewById(R.id.relbottomicon)).setImageResource(R.drawable.arrow_highlighted);
        gui.findViewById(R.id.header_btn_back).setOnClickListener(new OnClickListener() { public void onClick(View v) {
	        gui.showAbortDiagnosticsQ(gui);
    	}});
        // The continue target is decided once here from the model as it stands now, and is checked
        // again only on the next initGUI.
        ArrayList<Test> testsWithSolutions = DiagnosticsModel.get().findTestsWithSolutions();
        if (!testsWithSolutions.isEmpty()) {
            gui.findViewById(R.id.btn_tests_results_continue).setOnClickListener(new OnClickListener() { public void onClick(View v) {
                // Every test with a solution is marked to run before the switch, so
                // StateRunningFixes starts with all of them selected.
                selectAllFixesToRun();
                controller.switchToState(StateRunningFixes.class);
            }});
        } else {
            gui.findViewById(R.id.btn_tests_results_continue).setOnClickListener(new OnClickListener() { public void onClick(View v) {
            	controller.switchToState(StateWritingTestReport.class);
            }});            
        }
        View imgSelectTestsInfo = (gui.findViewById(R.id.img_select_tests_info));
        imgSelectTestsInfo.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            GUIUtils.showPopupInfo(gui, gui.getString(R.string.CALL_SUPPORT_COSTS)); 
        }});
    }
    
    private void initImages() {
        ImageView topImg = (ImageView) gui.findViewById(R.id.reltopicon);
        // The drawable is looked up by the first selected group's name, lower-cased in the default
        // locale; getIdentifier returns 0 when no drawable has that name.
        int imgID = gui.getResources().getIdentifier(DiagnosticsModel.get().getFirstSelectedGroup()
                 .getName().toLowerCase(Locale.getDefault()), "drawable", gui.getPackageName());
        topImg.setImageResource(imgID);
    }
 
    private void initTexts() {
        TextView topTitle = (TextView) gui.findViewById(R.id.reltoptitle);
        TextView topDesc = (TextView) gui.findViewById(R.id.reltopdesc);
        
        topTitle.setTypeface(App.fontTopHeader);
        topTitle.setText(DiagnosticsModel.get().getFirstSelectedGroup().getTitle().toUpperCase(Locale.getDefault()));
        
        topDesc.setTypeface(App.fontCommon);
        topDesc.setText(DiagnosticsModel.get().getFirstSelectedGroup().getDescription());        
    }
    
    private void selectAllFixesToRun() {
        // The model is queried again at click time rather than reusing the list from initButtons.
        for (Test test : DiagnosticsModel.get().findTestsWithSolutions()) {
            test.setSolutionSelectedToRun(true);
        } 
    }
 
    private void updateTestsResultsDisplay() {    	
        
        // The scroll view is captured as final so the delayed Runnable can use it after this
        // method returns.
        final ScrollView listRunningTestsScroll = (ScrollView) gui.findViewById(R.id.list_running_tests_scroll);
        
        // Must delay this scroll...will not scroll before drawing is completed.
        new Handler().postDelayed(new Runnable() { @Override public void run() {
            // Scrolls so that the bottom edge of the last item's view, taken from its laid-out
            // position, comes into view.
            listRunningTestsScroll.scrollTo(0, testItems.get(testItems.size() - 1).getView(null, 0).getBottom());          
        } }, 50);
        
        for (WTGListItem i : testItems) {
        	final TelekomTestListItem item = (TelekomTestListItem) i;
        	
            // WARNING and PROBLEM evaluations get the problem background
            if ((item.test.getResultEvaluation() == TestResult.Evaluation.WARNING) | (item.test.getResultEvaluation() == TestResult.Evaluation.PROBLEM)) {
				// Items with any other evaluation keep the background given by the layout.
				item.getView(null, 0).setBackgroundColor(DiagnosticsActivity.get().getResources().getColor(R.color.color_telekom_list_item_problem));
            }
        	item.imgStatus.setImageResource(item.test.getResultEvaluationImageResId());
        	item.imgStatus.setVisibility(View.VISIBLE);
        	item.txtDescription.setVisibility(View.VISIBLE);
        	
        	
        	final Test test = item.test;
			item.txtDescription.setText(test.getReadableResult());
			// Because the same Test reference is captured for each item, a click opens the details
			// of exactly the test shown in that row.
			item.txtDescription.setSelected(true); // makes it scroll
            
            item.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                    showTestDetails(test);
            }});
            
        }
        
    }
   
    private void showTestDetails(Test test) {
        Intent intent = new Intent(gui, TestResultDetailsActivity.class);
        // TestResultDetailsActivity finds the test from these two indices; request code 42 comes
        // back to gui when that activity returns a result.
        intent.putExtra("test_group_index_in_flow", test.getTestGroup().getIndexInFlow());
        intent.putExtra("test_index_in_flow", test.getIndexInFlow());
        gui.startActivityForResult(intent, 42); 
    }
    
    private void showNumNonOkTests() {
        int numNonOkTests = getNumNonOkTests();
        
        // The contact-support group is hidden only when no test counts as an issue; otherwise it
        // stays as the layout shows it.
        if (numNonOkTests <= 0) {
            gui.findViewById(R.id.group_tests_results_contact_support).setVisibility(View.GONE);
        }
    }
    
    private int getNumNonOkTests() {
        int result = 0;
        
        // Counts over the model's allTests rather than the displayed testItems, using
        // isResultAsIssue as the test.
        for (Test test : DiagnosticsModel.get().allTests()) {
            if (test.isResultAsIssue()) { result++; }
        }
        return result;
    }
    
}
