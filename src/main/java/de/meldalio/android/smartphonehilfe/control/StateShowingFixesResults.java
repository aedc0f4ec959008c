/*
 * Shows how the fixes that were run turned out for the first selected test group. initGUI loads
 * the layout, wires the Continue button, prepares and fills the inherited solutions list, and then
 * marks every row with a status icon. It finishes by writing a problem count into the top
 * description. onEnter and onGUIRebuilt both rebuild the whole screen this way.
 * showNumNonOkSolutions runs after initTexts because it writes into the topDesc field that
 * initTexts looks up.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.gui.TelekomTestListItem;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.util.Locale;

public class StateShowingFixesResults extends AbstractStateWithSolutionsList
{
	
	//=======================
	// State Machine Methods
	//=======================
	
	/*                                               
	 * Alle Aktionen die einmalig beim Eintrag in den Zustand ausgeführt werden müssen
	 */
	
	@Override
	protected void onEnter()
	{
		initGUI();
	}

	/*                                               
	 * Alle Aktionen die einmalig beim verlassen  des Zustand ausgeführt werden müssen
	 */	
	
	@Override
	protected void onExit()
	{
		
	}
	
	/*                                               						
	 * Alle Aktionen die beim Neuaufbau des GUI's ausgeführt werden müssen
	 */
	@Override
	protected void onGUIRebuilt() {

		initGUI();
	}
	
	//=======================	
	// Seiten spezifische GUI Initialisierungsmethoden
	//=======================
	
	private static final long serialVersionUID = 5479857272768460967L;

	/*
	 * MEthode initGUI()
	 * Diese Methode initialisiert den Oberflächenlayout
	 */
	
	private void initGUI()
	{
		Logger.verb(TAG, "Setting layout for DiagnosticsActivity");
		gui.setContentView(R.layout.step_showing_fixes_results);
		initButtons();
		findSelectedSolutions();
		App.get().initialiseTopMenu(gui);
		// Must run before showNumNonOkSolutions, which writes into the topDesc looked up here.
		initTexts();
		initImages();
		populateSolutionsList((LinearLayout) gui.findViewById(R.id.list_fixes_results));
		setHeader((TextView) gui.findViewById(R.id.header_txt_title));
		
		updateSolutionsResultsDisplay();
		
		showNumNonOkSolutions();
	}

	/** elements from xml resource */
	TextView topTitle;
	TextView topDesc;
	private String TAG = "StateShowingFixesResults";
	
	private void initTexts()
	{
		topTitle = (TextView) gui.findViewById(R.id.reltoptitle);
		if (topTitle != null)
		{
			// The title comes from the first selected group, the one the user chose on the
			// selection screen.
			topTitle.setText(DiagnosticsModel.get().getFirstSelectedGroup().getTitle());
			topTitle.setTypeface(App.fontTopHeader);
		}
		topDesc = (TextView) gui.findViewById(R.id.reltopdesc);
	}
	
	private void initImages()
	{
		// set image from group
		ImageView topImg = (ImageView) gui.findViewById(R.id.reltopicon);
		// The drawable is found by name, so a group named "Battery" uses the drawable resource
		// "battery" from this package.
		int imgID = gui.getResources().getIdentifier(
				DiagnosticsModel.get().getFirstSelectedGroup().getName().toLowerCase(Locale.getDefault()),
				"drawable", gui.getPackageName());
		topImg.setImageResource(imgID);
	}
	
	/*
	 * MEthode initButtons()
	 * Diese Methode initialisiert die Buttons und hängt die Listener
	 */
	
	private void initButtons()
	{
		RelativeLayout btnDone = (RelativeLayout) gui.findViewById(R.id.btn_fixes_results_done);
		
		TextView txtBtnTitle = (TextView)btnDone.findViewById(R.id.relbottomtitle);
		txtBtnTitle.setText(gui.getString(R.string.CONTINUE));
		
		// This looks up the same view as btnDone again; tapping it moves on to writing the test
		// report.
		gui.findViewById(R.id.btn_fixes_results_done).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				controller.switchToState(StateWritingTestReport.class);
			}
		});
	}
	
	/**
	 * Every list row is cast to TelekomTestListItem and gets an icon from its test's proposed
	 * solution: SUCCESS shows ok, SKIPPED shows skipped, and any other result shows the problem
	 * icon.
	 */
	private void updateSolutionsResultsDisplay()
	{
		
		for (WTGListItem i : listItems)
		{
			TelekomTestListItem item = (TelekomTestListItem) i;
			Solution solution = item.test.getProposedSolution();
			int solStatus = solution.getSolutionResult();
			
			int imgResId; 
			
			if (solStatus == Solution.SUCCESS){
				imgResId = R.drawable.status_ok;
			}
			else 
			if (solStatus == Solution.SKIPPED){
				imgResId = R.drawable.skipped;
			}
			else {
				imgResId = R.drawable.status_problem;
			}
				
			
			item.imgStatus.setImageResource(imgResId);
			item.imgStatus.setVisibility(View.VISIBLE);
		}
	}
	
	private void showNumNonOkSolutions()
	{
		int numNonOkSolutions = getNumNonOkSolutions();
		
		if (numNonOkSolutions > 0)
		{ // we have at least one non-ok result
			if (!App.get().bShowProblemIconInFixesResultMsg){
			}
							
			// Exactly one problem uses the singular text; otherwise "$PROBLEMS" is replaced by the
			// count, so 3 gives the plural text with "3" in it.
			String sNumNonOkSolutions;
			if (1 == numNonOkSolutions) {
				sNumNonOkSolutions = gui.getString(R.string.FIXES_RESULTS_1_PROBLEM);                
			} else {
				sNumNonOkSolutions = gui.getString(R.string.FIXES_RESULTS_NUM_PROBLEMS).replace("$PROBLEMS", "" + numNonOkSolutions);                
			}
			
			topDesc.setText(sNumNonOkSolutions);                            		
		}
		else
		{ // solutions all okay.          	                                
			// Reached when the count is 0, including when there are no tests with solutions at
			// all.
			topDesc.setText(gui.getString(R.string.FIXES_RESULTS_FOLLOWING_FIXES));
		}	
	}
	
	/**
	 * Counts every result other than SUCCESS, so a SKIPPED fix adds to the problem total even
	 * though its row shows the skipped icon.
	 */
	private int getNumNonOkSolutions(){
		int result = 0;
		
		for (Test test : testsWithSolutionsToRun){
			if (test.getProposedSolution().getSolutionResult() != Solution.SUCCESS){
				result++;
			}
		}
		
		return result;
	}
}
