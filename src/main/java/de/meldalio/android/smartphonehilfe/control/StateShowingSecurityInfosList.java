/*
 * Lists the API feature infos for the current security test in three sections, each under a
 * coloured header: features turned on that have a status method, features turned off that have
 * one, and info-only features without one. initGUI clears the static featuresToCheck list and the
 * idx counter. It runs sortInGroups once per section over the same model list, adds the rows to
 * the layout and, when App holds a saved list position, scrolls there once. The back button
 * selects only the current security test's group and its tests, then returns to the confirmation
 * state.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.APIFeatureInfo;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestGroup;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class StateShowingSecurityInfosList extends AbstractStateWithTestsList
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
	
	public static ArrayList<WTGListItem> featuresToCheck = new ArrayList<WTGListItem>();
	private static final long serialVersionUID = -6972588072654488397L;
	/**
	 * Running row position shared by all three sortInGroups passes; headers take no index, so
	 * features are numbered 0,1,2… across sections.
	 */
	int idx = 0;
	
	private enum InfoObjectType { TURNED_ON, TURNED_OFF, INFO_ONLY};
	
	public static enum RowType { LIST_ITEM, HEADER_ITEM }
	
	  /**
	   * Section header row whose view is inflated once in the constructor with the given title and
	   * background colour.
	   */
	  public class Header extends WTGListItem implements Item
	  {
		  private final String name;
		  private int color;
		  private View view;
		  
		  public Header(String name, int HeaderColor)
		  {
			  this.name = name;
			  this.color = HeaderColor;
			  buildView();
		  }
		  
		  @Override
		  public int getViewType()
		  {
			  return RowType.HEADER_ITEM.ordinal();
		  }
		  
		  @Override
		  public View getView(LayoutInflater inflater, View convertView, boolean bIsPreviousHeader)
		  {
			  View view;
			  // Reuses convertView when given; otherwise it inflates and applies fonts to a new
			  // header view.
			  if (convertView == null)
			  {
				  view = inflater.inflate(R.layout.telekom_api_feature_list_header, null);
				  // Do some Initialization
				  GUIUtils.applyFontsToViewHierarchy(view);
			  }
			  else
			  {
				  view = convertView;
			  }
			  
			  TextView text = (TextView) view.findViewById(R.id.separator);
			  text.setText(name);
			  text.setTypeface(App.fontCommon);
			  text.setBackgroundColor(color);
			  
			  return view;
		  }
		  
		  private void buildView()
		  {
			  LayoutInflater inflater = (LayoutInflater) App.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  view = inflater.inflate(R.layout.telekom_api_feature_list_header, null);
			  GUIUtils.applyFontsToViewHierarchy(view);
			  TextView text = (TextView) view.findViewById(R.id.separator);
			  text.setText(name);
			  text.setBackgroundColor(color);
		  }

		  /**
		   * Ignores both arguments and returns the view built in the constructor; the scroll
		   * restore in initGUI reads getBottom from it.
		   */
		  @Override
		  public View getView(View convertView, int position)
		  {
			  return view;
		  }
	  }
	  
	  public interface Item
	  {
		  public int getViewType();
		  
		  public View getView(LayoutInflater inflater, View convertView, boolean previousIsaHeader);
	  }
	  
	
	/**
	 * Walks all features once for one section. The first feature that matches is preceded by a
	 * Header and built with buildView(true), while later matches use buildView(false). Each match
	 * gets the next idx. Example: A(on,"ab"), B(off,"cd"), C(on,"ef"), D(no status) give the
	 * on-header, A=0, C=1, then the off-header, B=2, then the info-header, D=3.
	 */
	private void sortInGroups(List<APIFeatureInfo> featuresList, String title, int color, InfoObjectType type)
	{
		boolean HeaderAdded = false;

		for (Iterator<APIFeatureInfo> iter = featuresList.iterator();
				iter.hasNext();) 
		{
			APIFeatureInfo f = iter.next();
			
			if (type == InfoObjectType.TURNED_ON)
			{
				// On/off sections require a non-null status method longer than one character.
				if ((f.isTurnedOn()) && (f.getStatusMethod() != null) && (f.getStatusMethod().length() > 1) && (!HeaderAdded) )
				{					
					featuresToCheck.add(new Header(title, gui.getResources().getColor(color)));
					f.buildView(true);
					f.setPositionInList(idx);
					idx++;
					featuresToCheck.add(f);
					HeaderAdded = true;
					
				}
				else
				if (((f.isTurnedOn()) && (f.getStatusMethod() != null) && (f.getStatusMethod().length() > 1)))
				{
					f.setPositionInList(idx);
					idx++;
					f.buildView(false);
					featuresToCheck.add(f);
				}
				
			}
			else
			if (type == InfoObjectType.TURNED_OFF)
			{
				if ((!f.isTurnedOn()) && (f.getStatusMethod() != null) && (f.getStatusMethod().length() > 1) && (!HeaderAdded) )
				{					
					featuresToCheck.add(new Header(title, gui.getResources().getColor(color)));
					f.buildView(true);
					f.setPositionInList(idx);
					idx++;
					featuresToCheck.add(f);
					HeaderAdded = true;
					
				}
				else
				if (((!f.isTurnedOn()) && (f.getStatusMethod() != null) && (f.getStatusMethod().length() > 1)&& (HeaderAdded))){
					f.setPositionInList(idx);
					idx++;
					f.buildView(false);
					featuresToCheck.add(f);
				}
				
			}
			else
			{
				// Nur Features ohne Status-Methode werden als Info aufgeführt
				if (((f.getStatusMethod() != null) && (f.getStatusMethod().length() >= 1)) || (HeaderAdded))
				{
					// Within this branch, features with a status method are skipped.
					if ((f.getStatusMethod() == null) || (f.getStatusMethod().length() < 1))
					{
						f.setPositionInList(idx);
						idx++;
						f.buildView(false);
						featuresToCheck.add(f);
					}
				}
				else
				{

					// Reached only for a feature with no or empty status method while no info
					// header exists yet, so it opens the section.
					featuresToCheck.add(new Header(title, gui.getResources().getColor(color)));
					f.buildView(true);
					f.setPositionInList(idx);
					idx++;
					featuresToCheck.add(f);
					HeaderAdded = true;	
				}
			}
		}
	}
	
	/*
	 * MEthode initGUI()
	 * Diese Methode initialisiert den Oberflächenlayout
	 */
	
	private void initGUI()
	{
		DiagnosticsActivity.get().setContentView(R.layout.step_showing_feature_security_infos);

		// featuresToCheck is static and idx is an instance field; both are reset so a rebuild does
		// not append duplicates or continue numbering.
		featuresToCheck.clear();
		idx = 0;
		
		final List<APIFeatureInfo> featuresList = DiagnosticsModel.get().getAPIFeaturesList();
		sortInGroups(featuresList, 
					(gui.getString(R.string.SECURITY_TESTS_ON_CATEGORY)), 
					(R.color.color_telekom_list_header_on),
					 InfoObjectType.TURNED_ON);
		sortInGroups(featuresList, 
				(gui.getString(R.string.SECURITY_TESTS_OFF_CATEGORY)), 
				(R.color.color_telekom_list_header_off),
				 InfoObjectType.TURNED_OFF);
		sortInGroups(featuresList, 
				(gui.getString(R.string.SECURITY_TESTS_INFO_CATEGORY)), 
				(R.color.color_telekom_list_header_info),
				 InfoObjectType.INFO_ONLY);
					
				
		initMembersIfNull();
		initButtons();
		initTexts();
		initImages();
		App.get().initialiseTopMenu(gui);
		final LinearLayout listLayout = (LinearLayout) DiagnosticsActivity.get().findViewById(R.id.list_api_check_results);
		final ScrollView listInfosScroll = (ScrollView) gui.findViewById(R.id.security_infos_scroll); 
		// The saved position indexes featuresToCheck, headers included. Posting defers the scroll
		// until after the rows are added below. The bounds check skips a position that is out of
		// range, and resetting it to 0 makes the restore happen only once.
		if (App.get().nCurrentListViewPosition > 0)
		{
			listLayout.postDelayed(new Runnable(){
				  @Override
				  public void run()
				  {
					  int scrollPos = App.get().nCurrentListViewPosition;
					  if (scrollPos < featuresToCheck.size()){
					  listInfosScroll.scrollTo(0,featuresToCheck.get(scrollPos).getView(null, 0).getBottom());
					  }
					  App.get().nCurrentListViewPosition = 0;
				  }
			}, 0);
		}
		
		// Hands a separate list to the layout helper rather than the static list itself.
		ArrayList<WTGListItem> items = new ArrayList<WTGListItem>();
		for (WTGListItem i : featuresToCheck)
		{
			items.add(i);
		}
		fillSecurityItemsList(listLayout, items);
		listLayout.invalidate();
		listLayout.requestLayout();
	}
	
	private void fillSecurityItemsList(LinearLayout layout, ArrayList<WTGListItem> items)    
	{
		GUIUtils.addItemsToLinLayout(layout, items);
	}
	
	private void initButtons()
	{		
		gui.findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// Logik für die Behandlung der Back Taste
				selectGroup(DiagnosticsModel.get().getCurrenSecurityTest().test.getTestGroup().getIndexInFlow());
				controller.switchToState(StateConfirmingTests.class);
			}
		});
	}
	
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
		// Only the group whose flow index matches stays selected to run; all others are
		// deselected.
		for (TestGroup group : model)
		{
			group.setSelectedToRun(group.getIndexInFlow() == selectedGroupIndex);	
		}
	}
	
	/*                                               						
	 * Diese Methode dient für das Bestimmen von den auszuführen Tests
	 */
	
	private void selectToRunOnlyTestsFromGroup(int selectedGroupIndex)
	{
		for (Test test : model.allTests())
	    {
		    // A test is selected to run exactly when its own group has the given flow index.
		    test.setSelectedToRun(test.getTestGroup().getIndexInFlow() == selectedGroupIndex);  
	    }
	}
	
	/*
	 * MEthode initTexts()
	 * Diese Methode initialisiert die Texte des Layouts
	 */
	
	private void initTexts()
	{
		TextView headerTitle = (TextView) gui.findViewById(R.id.header_txt_title);
		headerTitle.setText(""); 
		
		TextView topTitle = (TextView) gui.findViewById(R.id.reltoptitle);
		TextView topDesc = (TextView) gui.findViewById(R.id.reltopdesc);
		
		topTitle.setTypeface(App.fontTopHeader);
		// The title and description come from the current security test; the title is uppercased
		// in the default locale.
		topTitle.setText(DiagnosticsModel.get().getCurrenSecurityTest().test.getTitle().toUpperCase(Locale.getDefault()));
		
		topDesc.setTypeface(App.fontCommon);
		topDesc.setText(DiagnosticsModel.get().getCurrenSecurityTest().test.getDescription());
	}
	
	/*
	 * MEthode initImages()
	 * Diese Methode initialisiert die Bilder des Layouts
	 */
	
	private void initImages()
	{
		ImageView topImg = (ImageView) gui.findViewById(R.id.reltopicon);
		// The drawable is found by the lowercased test name in this package, the same lookup the
		// fixes-results screen uses for groups.
		int imgID = gui.getResources().getIdentifier(
				DiagnosticsModel.get().getCurrenSecurityTest().test.getName().toLowerCase(Locale.getDefault()),
				"drawable", gui.getPackageName());
		topImg.setImageResource(imgID);
	}	
	
}
