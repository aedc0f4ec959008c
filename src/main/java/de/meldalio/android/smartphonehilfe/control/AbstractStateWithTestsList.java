/*
 * Builds the list of tests selected to run, group by group, for states that show what a run will
 * cover. fillItemList makes plain items. fillItemsWithPopupList gives each item a click handler:
 * for the group with ID 7 it either offers to open SecurityAdvisorActivity or starts running from
 * the tapped test, and for other groups it shows the test's title and description in a popup. Both
 * builders leave out the menu-button test when the device has no hardware menu button, and the
 * back-button test when App.bIsAmazonDevice is set. testItems is transient and is rebuilt on every
 * populate call.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsState;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestGroup;
import de.meldalio.android.smartphonehilfe.gui.SecurityAdvisorActivity;
import de.meldalio.android.smartphonehilfe.gui.TelekomTestListItem;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListAdapter;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

import java.util.ArrayList;

public abstract class AbstractStateWithTestsList extends DiagnosticsState {
	
	private static final long serialVersionUID = -4016613477033464148L;

	/**
	 * Transient; it is replaced as a whole by each fill method rather than updated.
	 */
	protected transient ArrayList<WTGListItem> testItems; 

	protected void fillItemList() 
	{
		testItems = new ArrayList<WTGListItem>();
		for(final TestGroup group : model.testGroups) {
			for(int nTest = 0; nTest < group.tests.size(); nTest++) {
				Test test = group.tests.get(nTest);
				// A test is skipped if it is not selected. It is also skipped if it is the named
				// hardware-button test that does not apply to this device.
				if(!test.isSelectedToRun() 
				|| (!App.get().bHasHardwareMenuButton && test.getName().equals("TestHardwareButtonMenu"))
				|| (App.bIsAmazonDevice && test.getName().equals("TestHardwareButtonBack")))
				{
					continue;
				}

				testItems.add(new TelekomTestListItem(test, null));
			}
		}
	}

	protected void populateTestsList(ListView listView)
	{
		fillItemList();
		listView.setAdapter(new WTGListAdapter(testItems));
	}

	protected void populateTestsList(LinearLayout linLayout)
	{
		fillItemList();
		GUIUtils.addItemsToLinLayout(linLayout, testItems);
	}

	private void fillItemsWithPopupList(){
		testItems = new ArrayList<WTGListItem>();
		for(final TestGroup group : model.testGroups) {
			for(int nTest = 0; nTest < group.tests.size(); nTest++) {
				Test test = group.tests.get(nTest);
				// The menu-button exclusion is checked before the selection check, so unselected
				// tests and not-applicable tests both produce no item.
				if((!App.get().bHasHardwareMenuButton && test.getName().equals("TestHardwareButtonMenu"))){
					continue;
				}
				if(test.isSelectedToRun()){
					// Copied to a final local so the anonymous click listener below can capture
					// it.
					final Test fTest = test;
					if(!App.get().bHasHardwareMenuButton && fTest.getName().equals("TestHardwareButtonMenu")){
						continue;
					}
					
					if(App.bIsAmazonDevice && test.getName().equals("TestHardwareButtonBack")){
						continue;
					}
					

					
					testItems.add(new TelekomTestListItem(test, new OnClickListener() {
						@Override
	                    public void onClick(View v) {
	                    	// group 7 is the security advisor
	                    	if(model.getFirstSelectedGroup().getIdaId() == 7) {
	                    		/*
								 Security advisor: open the external advisor page or start running with the selected test
								 */
	                    		if (fTest.getName().equals("TestInfo")) {
									// The "TestInfo" item asks for confirmation before leaving the
									// app's flow. Cancel only closes the popup, while OK closes it
									// and starts SecurityAdvisorActivity.
									GUIUtils.showPopupBtn2(DiagnosticsActivity.get(), R.drawable.bg_popup_neutral, 0, R.string.EXTERNAL_LINK_DESC, 0,
											R.string.CANCEL, R.drawable.button_neutral, new OnClickListener() {
												@Override
												public void onClick(View view) {
													GUIUtils.dismissPopup();
												}
											}, R.string.OK, R.drawable.button_neutral, new OnClickListener() {
												@Override
												public void onClick(View view) {
													GUIUtils.dismissPopup();
													DiagnosticsActivity.get().startActivity(new Intent(DiagnosticsActivity.get(),SecurityAdvisorActivity.class));
												}
											}, false);
								}else{
									// Any other test in the security group is stored on App as the
									// test to start with, together with its group's index in the
									// flow. It is then selected in the controller before
									// switching, so StateRunningTests is entered with that
									// starting point already set.
									App.get().nSpecificTestID = fTest.getIdaId();
									App.get().nSpecificTestGroupID = fTest.getTestGroup().getIndexInFlow();
									controller.selectToStartWithTestFromGroup(App.get().nSpecificTestID, App.get().nSpecificTestGroupID);
									App.get().bStartWithSpecificTest = false;
									controller.switchToState(StateRunningTests.class);

								}
		                    } else {
		                    	// Tests outside the security group only show a popup with an OK
		                    	// button that dismisses it.
		                    	GUIUtils.showPopupBtn1(gui, R.drawable.bg_popup_neutral,
		                    			fTest.getTitle(), fTest.getDescription(), 0, App.get().getString(R.string.OK),
		                    			R.drawable.button_neutral,  GUIUtils.DISMISS_POPUP);
		                    }
		                }
	
					}));
				}
			}
		}
	}

	protected void populateTestsListWithDetailsPopups(final LinearLayout linLayout) {
		fillItemsWithPopupList();
		GUIUtils.addItemsToLinLayout(linLayout, testItems);
	}
	
	protected void setHeader(TextView txtHeader) {
		txtHeader.setText(model.getFirstSelectedGroup().getTitleWhileRunning());
	}
	
}
