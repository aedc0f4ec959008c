/*
 * Shows the proposed solutions of the current diagnostics run as a list. findSelectedSolutions
 * copies the tests whose solution is selected to run into testsWithSolutionsToRun. Either
 * populateSolutionsList overload then builds one item per copied test and attaches the items to a
 * ListView or a LinearLayout. A subclass must call findSelectedSolutions before populating,
 * because the items are built only from that copy.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.engine.DiagnosticsState;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.gui.TelekomTestListItem;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListAdapter;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

import java.util.ArrayList;

/**
 * Abstract state that displays tests' proposed solutions in a list.
 * If a solution isn't selected to run, the test is not included in the list.
 */
public abstract class AbstractStateWithSolutionsList extends DiagnosticsState {
	
	private static final long serialVersionUID = -8222196917547169769L;
	
	/**
	 * Serialized with the state, so it survives a GUI rebuild. Its order is the order of
	 * model.allTests().
	 */
	protected ArrayList<Test> testsWithSolutionsToRun = new ArrayList<Test>();
	/**
	 * Transient, so it is null after deserialization until a populate call rebuilds it.
	 */
	protected transient ArrayList<WTGListItem> listItems; 
	
	protected void findSelectedSolutions() {
		// Cleared first, so calling this again replaces the snapshot instead of adding duplicate
		// tests.
		testsWithSolutionsToRun.clear();
		for (Test test : model.allTests())
			if (test.isSolutionSelectedToRun())
				testsWithSolutionsToRun.add(test);
	}
	
	private void fillItemList() {

		listItems = new ArrayList<WTGListItem>();
		for (Test test : testsWithSolutionsToRun) {
			// No click listener is passed, so solution items react to no taps.
			TelekomTestListItem item = new TelekomTestListItem(test, null);
			item.txtDescription.setVisibility(View.VISIBLE);
			item.txtDescription.setText(test.
					getProposedSolution().getDesription());
			item.txtDescription.setSelected(true);
			// INVISIBLE rather than GONE keeps the icon's space, so a status image shown later
			// does not shift the row.
			item.imgStatus.setVisibility(View.INVISIBLE);
			listItems.add(item);
		}

	}

	protected void populateSolutionsList(ListView listView) {

		fillItemList();
		listView.setAdapter(new WTGListAdapter(listItems));

	}
	
	protected void populateSolutionsList(LinearLayout linLayout) {

		fillItemList();
		GUIUtils.addItemsToLinLayout(linLayout, listItems);

	}
	
	protected void setHeader(TextView txtHeader) {

		txtHeader.setText(model.getFirstSelectedGroup().getTitleWhileRunning());
		
	}
	
}
