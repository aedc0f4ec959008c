package de.meldalio.android.smartphonehilfe.control;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsState;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestGroup;
import de.meldalio.android.smartphonehilfe.gui.TelekomListItem;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

import java.util.ArrayList;

/**
 * State in which the user picks one test group. Picking marks only that group and its tests to
 * run, then moves on to StateConfirmingTests.
 */
public class StateSelectingTests extends DiagnosticsState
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
	 * Alle Aktionen die beim Klick auf die Back Taste ausgeführt werden müssen
	 */	
	
	@Override
	protected boolean onBackPressed()
	{
		// Back aborts the whole diagnostics run. Returning true reports the key press as handled.
		DiagnosticsController.get().abortDiagnostics();
		return true;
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

	private static final long serialVersionUID = 7464691654493377117L;

	/*
	 * MEthode initGUI()
	 * Diese Methode initialisiert den Oberflächenlayout
	 */
	
	private void initGUI()
	{
		// This replaces the whole view tree. It runs on every enter and every GUI rebuild, so each
		// time the list is filled into a fresh layout rather than added to an old one.
		gui.setContentView(R.layout.step_selecting_tests);
		
		fillTestGroupsList();		
		initTexts();
		initButtons();
		initImages();
		App.get().initialiseTopMenu(gui);
		
	}
	
	/*
	 * MEthode initTexts()
	 * Diese Methode initialisiert die Texte des Layouts
	 */
	
	private void initTexts()
	{
		TextView topTitle = (TextView) gui.findViewById(R.id.reltoptitle);
		TextView topDesc = (TextView) gui.findViewById(R.id.reltopdesc);
		
		TextView headerTitle = (TextView) gui.findViewById(R.id.header_txt_title);
		headerTitle.setText("");
		
		LinearLayout headerBackBtn = (LinearLayout) gui.findViewById(R.id.header_btn_back);
		// INVISIBLE keeps the back button's space in the header, while GONE would let the rest of
		// the header shift.
		headerBackBtn.setVisibility(View.INVISIBLE);
		
		topTitle.setTypeface(App.fontTopHeader);
		topTitle.setText(gui.getString(R.string.SELECT_TESTS_HEADER).toUpperCase());
		
		topDesc.setTypeface(App.fontCommon);
		topDesc.setText(gui.getString(R.string.TOP_SUBTITLE_WHAT_TO_TEST));
	}
	
	/*
	 * MEthode initImages()
	 * Diese Methode initialisiert die Bilder des Layouts
	 */
	
	private void initImages()
	{
		ImageView topImg = (ImageView) gui.findViewById(R.id.reltopicon);
		topImg.setImageResource(R.drawable.sph_image);
	}
	
	/*
	 * MEthode fillTestGroupsList()
	 * Diese initialisiert die Test-Gruppe Liste
	 */
	
	private void fillTestGroupsList()
	{
		LinearLayout listLayout = (LinearLayout) gui.findViewById(R.id.list_select_tests);
		ArrayList<WTGListItem> items = getListItems();
		
		GUIUtils.addItemsToLinLayout(listLayout, items);
	}

	private ArrayList<WTGListItem> getListItems()
	{
		ArrayList<WTGListItem> result = new ArrayList<WTGListItem>();

		addTestGroupsItemsToList(result);

		return result;
	}

	private void addTestGroupsItemsToList(ArrayList<WTGListItem> list)
	{
		// There is one list entry per test group, in model order. The listener keeps the final group,
		// so each entry selects its own group.
		for (final TestGroup group : model.testGroups)
		{
			list.add(new TelekomListItem(group.getIconResId(), group.getTitleResId(), null, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The selection is made before the state switch so that it is already in place
					// when StateConfirmingTests is entered.
					selectGroup(group.getIndexInFlow());
					
					controller.switchToState(StateConfirmingTests.class);
				}
			}));
		}
	}
	
	//=======================
	// Business Logika Methoden
	//=======================	
	
	/*                                               						
	 * Diese Methode wählt nur die angegebene Test-Gruppe und deren Tests zur Ausführung aus
	 */
	private void selectGroup(int selectedGroupIndex)
	{
		selectToRunOnlyGroup(selectedGroupIndex);
		selectToRunOnlyTestsFromGroup(selectedGroupIndex);
	}
	
	/*                                               						
	 * Diese Methode dient für das Bestimmen von den auszuführen Test-Gruppen
	 */
	
	private void selectToRunOnlyGroup(int selectedGroupIndex)
	{
		for (TestGroup group : model.testGroups)
		{
			// Every group is written, not only the chosen one, so a selection left over from an
			// earlier pass is cleared. Afterwards only groups whose getIndexInFlow equals the
			// index are selected.
			group.setSelectedToRun(group.getIndexInFlow() == selectedGroupIndex);	
		}
	}
	
	/*                                               						
	 * Diese Methode dient für das Bestimmen von den auszuführen Tests
	 */
	
	private void selectToRunOnlyTestsFromGroup(int selectedGroupIndex)
	{
		try
		{
			if(DiagnosticsModel.get() == null){model = (new DiagnosticsModel());}
		
			for (TestGroup group : model.testGroups)
			{
				for (int nTest = 0; nTest < group.tests.size(); nTest++)
				{
					Test test = group.tests.get(nTest);
					// A test follows its group's index, so the selected tests are exactly the
					// tests of the selected group. With index 2, only tests in the group with
					// index 2 stay selected.
					test.setSelectedToRun(group.getIndexInFlow() == selectedGroupIndex);
				}
			}
		}catch (Exception e){e.printStackTrace();}
	}

	/*
	 * MEthode initButtons()
	 * Diese Methode initialisiert die Buttons und hängt die Listener
	 */
	
	private void initButtons()
	{
		gui.findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				controller.abortDiagnostics();
			}
		});		
	}
	
}
