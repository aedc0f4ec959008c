/*
 * Shows the phone's active radios (Bluetooth, Wi-Fi, GPS, network location) as selectable rows,
 * switches the selected ones off, and reports to the running ActiveConnectionFixProcedure how far
 * the user got. The radio states are snapshotted at construction into activeBeforeFix, and the
 * done/skip button compares that snapshot with the live states to choose the result. The optimize
 * button runs UpdateUI, which disables Bluetooth and Wi-Fi in the background and adds up a wait
 * time; a CountDownTimer then prunes rows and finally rebuilds the list through updateGUI.
 * updateGUI also runs on every onResume, so coming back from the location settings refreshes the
 * rows. Once no row is left, updateDisableButton can report success and close the activity.
 */
package de.meldalio.android.smartphonehilfe.fixes.battery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.control.StateWritingTestReport;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.engine.Fix;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.util.ArrayList;

public class ActiveConnectionFixActivity extends TestProcedureActivity {
	/**
	 * The rows currently shown, each an ActiveConnectionType. updateActiveConnectionList rebuilds
	 * it from live radio states, and removeDisabledConnectionsFromList prunes it in place.
	 */
	private ArrayList<WTGListItem> lsActiveConnectionList = new ArrayList<WTGListItem>();
	private LinearLayout listView;
	RelativeLayout btnDisable;
	RelativeLayout btnDoneOrSkip;
	private ActiveConnectionFixProcedure fixProcedure;
	
	/**
	 * Row ids stored in ActiveConnectionType.nID; they only tell the rows apart and do not index
	 * activeBeforeFix.
	 */
	final int BLUETOOTH = 1;
	final int WIFI = 2;
	final int GPS = 3;
	final int NETLOCATION = 4;
	/**
	 * Milliseconds the countdown lasts after a disable run. It is only ever added to, so it grows
	 * across presses: Wi-Fi on a first press gives 350, and Bluetooth on a second press then makes
	 * it 400.
	 */
	long timeWaitToDisableAll = 0;
	
	/**
	 * States in the order Bluetooth, Wi-Fi, GPS, network location. The three comparison methods
	 * build their live arrays in the same order, so index i means the same radio in both.
	 */
	private final boolean activeBeforeFix[];
	
	/**
	 * Takes the snapshot when the activity object is created, before onCreate, so it records the
	 * states the user started from.
	 */
	public ActiveConnectionFixActivity () {
		
		activeBeforeFix = new boolean[] {
							NetworkUtils.isBlueToothEnabled(),
							NetworkUtils.isWiFiEnabled(),
							NetworkUtils.isGPSEnabled(),
							NetworkUtils.isNetlocationEnabled()
		};
	}

	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fix_active_connections_and_brightness);
		setTitle(getString(R.string.TEST_BATTERY_ACTIVE_CONNECTION_TITLE));

		TextView relTitle = (TextView) findViewById(R.id.reltoptitle);
		TextView relDesc = (TextView) findViewById(R.id.reltopdesc);
		
		RelativeLayout.LayoutParams tParams;
		RelativeLayout.LayoutParams dParams;
		
		tParams = (RelativeLayout.LayoutParams) relTitle.getLayoutParams();
		dParams = (RelativeLayout.LayoutParams) relDesc.getLayoutParams();
		
        // Pushes the title below the header and the description a double margin lower, converting
        // dimension resources through OSUtils.getDip.
        tParams.topMargin = OSUtils.getDip(this,getResources().getDimension(R.dimen.listview_header_height)); 
        tParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,1);
        dParams.topMargin = OSUtils.getDip(this,getResources().getDimension(R.dimen.header_back_img_bottom_margin_double));
        
        relTitle.setLayoutParams(tParams);
        relDesc.setLayoutParams(dParams);
		
		relTitle.setText(getString(R.string.TEST_BATTERY_ACTIVE_CONNECTION_TITLE));
		relTitle.setTypeface(App.fontCommon,Typeface.BOLD);
		relTitle.setGravity(Gravity.CENTER);
		
		relDesc.setText(getString(R.string.FIX_ACTIVE_CONNECTION_HEADER));
		relDesc.setGravity(Gravity.CENTER);
		
		// The cast requires that the fix currently running is an ActiveConnectionFixProcedure.
		// Both button handlers and updateDisableButton report through this field.
		this.fixProcedure = (ActiveConnectionFixProcedure)Fix.getCurrentlyRunningFixProcedure();
		listView = (LinearLayout) findViewById(R.id.list_fixes_results);

		// Init top menu
		App.get().initialiseTopMenu(this);
		
		// The list itself is not filled here; onResume, which follows onCreate, builds it via
		// updateGUI.
		initButtons();
		
	}
	
	private void initButtons() {
		btnDisable = (RelativeLayout) findViewById(R.id.btn_action);
		btnDisable.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// if gps or netlocation is selected we need to wait for the user to go to the phones gps settings and come back
				if(isGpsOrNetlocationSelected())
					showGpsDisableDialog();
				
				// The popup does not block, so UpdateUI starts at once. Location rows only add
				// waiting time, and returning from the settings refreshes the list through
				// onResume.
				new UpdateUI().execute("");
			}
		});
		btnDoneOrSkip = (RelativeLayout) findViewById(R.id.btn_skip);
		btnDoneOrSkip.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				// Re-reads live states so the message and the result reflect the radios as they
				// are now, not the rows last shown.
				updateActiveConnectionList();
				String sDetails;
				
				// getActiveConnectionNames is called only here, on a non-empty list, so its null
				// result for an empty list never reaches replace.
				if (lsActiveConnectionList.size() > 0 ) {
					String sActiveConnections = getActiveConnectionNames();
					sDetails = getString(R.string.BATTERY_ACTIVE_CONNECTION_NOK_MESSAGE).replace("$MESSAGE", sActiveConnections);
				} else {
					sDetails = getString(R.string.BATTERY_ACTIVE_CONNECTION_OK_MESSAGE);
				}
				// Example: Bluetooth and Wi-Fi were on before and only Wi-Fi is on after. Not all
				// radios are off, none was turned on, and the active count fell from 2 to 1, so
				// the result is PARTIAL_SUCCESS. With all radios off, SUCCESS is chosen even if
				// they were already off before.
				if ( didUserDisableALL()) {
					fixProcedure.reportResult(Solution.SUCCESS, sDetails);
				} else if (didUserDisableSomething() && !didUserDisableALL()) {
					fixProcedure.reportResult(Solution.PARTIAL_SUCCESS, sDetails);
				} else if (!hasUserChangedSomething()) {
					fixProcedure.reportResult(Solution.SKIPPED, sDetails);
				} else {
					fixProcedure.reportResult(Solution.FAILURE, sDetails);
				}
				finish();
			}
		});
		
		btnDisable.setBackgroundResource(R.drawable.selector_bottom_button_magenta);
		btnDoneOrSkip.setBackgroundResource(R.drawable.selector_bottom_button_grey);

	    TextView btnTopText = (TextView) btnDisable.findViewById(R.id.relbottomtitle);
	    btnTopText.setText(getString(R.string.OPTIMIZE));
	    TextView btnBottomText = (TextView) btnDoneOrSkip.findViewById(R.id.relbottomtitle);
	    // Starts as Skip; checkIfListEmpty relabels it Continue once no active radio is left.
	    btnBottomText.setText(getString(R.string.SKIP));
		
		TextView btnShadow =  (TextView)btnDoneOrSkip.findViewById(R.id.relbottomshadow);
	    btnShadow.setVisibility(TextView.INVISIBLE);
		
	    ImageView btnIcon = (ImageView) btnDoneOrSkip.findViewById(R.id.relbottomicon);
		btnIcon.setImageResource(R.drawable.skip);
		
		// Back asks DiagnosticsActivity whether to abort the whole diagnostics run; updateGUI
		// installs the same handler again.
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.header_btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DiagnosticsActivity.get().showAbortDiagnosticsQ(ActiveConnectionFixActivity.this);
			}
		});
		
	}
	
	/**
	 * True when any of the four radios differs from the snapshot, in either direction.
	 */
	private boolean hasUserChangedSomething() {
		//a boolean array the states of all connections
		boolean activeAfterFix[] = {
				NetworkUtils.isBlueToothEnabled(),
				NetworkUtils.isWiFiEnabled(),
				NetworkUtils.isGPSEnabled(),
				NetworkUtils.isNetlocationEnabled()
		};
		
		for (int i = 0; i < activeBeforeFix.length; i++) {
			if (activeAfterFix[i] != activeBeforeFix[i]) {
				// the state of a connection has changed
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks only the current states: true when all four are off, whatever they were before.
	 */
	private boolean didUserDisableALL() {
		// a boolean array of the states after the fix
		boolean activeAfterFix[] = {
				NetworkUtils.isBlueToothEnabled(),
				NetworkUtils.isWiFiEnabled(),
				NetworkUtils.isGPSEnabled(),
				NetworkUtils.isNetlocationEnabled()
		};
		
		for (int i = 0; i < activeBeforeFix.length; i++) {
			if(activeAfterFix[i]) {
				// one of the connections has not been disabled by the user
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True only when no radio went from off to on and the number of active radios dropped.
	 * Example: before 1,1,0,0 and after 0,1,0,0 gives counts 1 < 2, so true; after 0,1,1,0 returns
	 * false at the GPS index.
	 */
	private boolean didUserDisableSomething() {
		boolean bDisabledSomething = false;
		
		boolean activeAfterFix[] = {
				NetworkUtils.isBlueToothEnabled(),
				NetworkUtils.isWiFiEnabled(),
				NetworkUtils.isGPSEnabled(),
				NetworkUtils.isNetlocationEnabled()
		};
		
		int nActiveAfterCount = 0;
		int nActiveBeforeCount = 0;
		for(int i = 0; i < activeBeforeFix.length; i++) {
			// nActiveAfter holds the state after the fix and nActiveBefore the state before it.
			int nActiveAfter = activeAfterFix[i] ? 1 : 0;
			int nActiveBefore = activeBeforeFix[i] ? 1 : 0;
			
			// Any radio switched on during the fix ends the scan with false, even if others were
			// switched off.
			if(nActiveAfter > nActiveBefore) {
				return bDisabledSomething;
			} else {
				nActiveAfterCount += nActiveAfter;
				nActiveBeforeCount += nActiveBefore;
			}
		}
		if (nActiveAfterCount < nActiveBeforeCount) {
			bDisabledSomething = true;
		}
		
		return bDisabledSomething;
	}
	
	/**
	 * Runs after onCreate and again after returning from the location settings, each time
	 * rebuilding the rows from live states.
	 */
	@Override
	public void onResume () {
		super.onResume();
		
		updateGUI();
	}
	
	/**
	 * Joins the row names with ", " in list order, so two rows give "name1, name2"; returns null
	 * for an empty list.
	 */
	private String getActiveConnectionNames() {
		
		String sActiveConnections = null;
		
		if ( lsActiveConnectionList.size() > 0 ) {
			for (int i = 0 ; i < lsActiveConnectionList.size(); i++ ) {
				if (i == 0) {
					sActiveConnections = ((ActiveConnectionType)lsActiveConnectionList.get(i)).sName;
				} else {
					sActiveConnections += ", " + ((ActiveConnectionType)lsActiveConnectionList.get(i)).sName;
				}
			}
		}
		
		return sActiveConnections;
		
	}

	/**
	 * Discards the user's selection: every rebuilt row starts selected, in the fixed order
	 * Bluetooth, Wi-Fi, GPS, network location, and only radios currently on get a row.
	 */
	private void updateActiveConnectionList() {
		lsActiveConnectionList.clear();
		
		boolean bBlueToothEnabled = NetworkUtils.isBlueToothEnabled();
		boolean bWiFiEnabled = NetworkUtils.isWiFiEnabled();
		boolean bGPSEnabled = NetworkUtils.isGPSEnabled();
		boolean bNetlocationEnabled = NetworkUtils.isNetlocationEnabled();
		
		ActiveConnectionType actConnectionType = null;
				
		if ( bBlueToothEnabled ) {
			actConnectionType = new ActiveConnectionType();
			actConnectionType.sName = getString(R.string.BATTERY_ACTIVE_CONNECTION_BLUETOOTH);
			actConnectionType.bSelected = true;
			actConnectionType.nID = BLUETOOTH;
			// buildView receives the same object it is called on, so its listeners update this
			// row's own bSelected.
			actConnectionType.buildView(actConnectionType);			
			lsActiveConnectionList.add(actConnectionType);
		}
		
		if ( bWiFiEnabled ) {
			actConnectionType = new ActiveConnectionType();
			actConnectionType.sName = getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI);
			actConnectionType.bSelected = true;
			actConnectionType.nID = WIFI;
			actConnectionType.buildView(actConnectionType);			
			lsActiveConnectionList.add(actConnectionType);
		}
		
		if ( bGPSEnabled ) {
			actConnectionType = new ActiveConnectionType();
			actConnectionType.sName = getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS);
			actConnectionType.bSelected = true;
			actConnectionType.nID = GPS;
			actConnectionType.buildView(actConnectionType);			
			lsActiveConnectionList.add(actConnectionType);
		}
		
		if ( bNetlocationEnabled ) {
			actConnectionType = new ActiveConnectionType();
			actConnectionType.sName = getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION);
			actConnectionType.bSelected = true;
			actConnectionType.nID = NETLOCATION;
			actConnectionType.buildView(actConnectionType);			
			lsActiveConnectionList.add(actConnectionType);			
		}
		
		// Update the ui to show recent changes.
		listView.removeAllViews();
		// The views are replaced wholesale from the list; invalidate and requestLayout make the
		// LinearLayout redraw with the new rows.
		GUIUtils.addItemsToLinLayout(listView, lsActiveConnectionList);
		listView.invalidate();
		listView.requestLayout();
		
	}
	
	/**
	 * One row: its radio id, display name and selection flag, plus the view that buildView builds
	 * once.
	 */
	private class ActiveConnectionType extends WTGListItem {
		boolean bSelected;
		int nID;
		String sName;
		
		private View view; // the view that will be returned

		@SuppressLint("InflateParams")
		public void buildView(final ActiveConnectionType connection) {

			// Inflates with no parent; GUIUtils.addItemsToLinLayout attaches the row later.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.telekom_fix_list_item, null);
			GUIUtils.applyFontsToViewHierarchy(view);

			ImageView imgApp = (ImageView)view.findViewById(R.id.fix_list_image);
			imgApp.setVisibility(View.GONE);
			
			TextView txtName = (TextView) view.findViewById(R.id.fix_list_text);
			txtName.setText(connection.sName);

			final CheckBox checkIsSelected = (CheckBox) view.findViewById(R.id.fix_list_checkbox);
			// Starts checked to match bSelected, which the list builder sets to true.
			checkIsSelected.setChecked(true);
			checkIsSelected.setButtonDrawable(R.drawable.radiobutton);
			checkIsSelected.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Need to keep track of what was toggeled
					connection.bSelected = isChecked;
					// Apply the button state
					updateDisableButton();
				}
			});
			
			// Tapping anywhere on the row flips the flag and the checkbox. setChecked then fires
			// the checkbox listener too, which writes the same value and updates the button again.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					connection.bSelected = !connection.bSelected;
					checkIsSelected.setChecked(connection.bSelected);
					updateDisableButton();
				}
			});
		}
	
		/**
		 * Ignores convertView and position and returns the prebuilt view, so buildView must have
		 * run before the row is added.
		 */
		@Override
		public View getView( View convertView, int position ) {
			return view;
		}
	
	}	
	
	/**
	 * Scans the selected rows and stops at the first GPS or network-location one; the result
	 * decides whether the settings popup is shown.
	 */
	private boolean isGpsOrNetlocationSelected() {
		boolean isSelected = false;
		
		for (int i = 0; i < lsActiveConnectionList.size(); i++) {
			if ( ((ActiveConnectionType)lsActiveConnectionList.get(i)).bSelected ) {
				if ( ((ActiveConnectionType)lsActiveConnectionList.get(i)).nID == GPS || 
					 ((ActiveConnectionType)lsActiveConnectionList.get(i)).nID == NETLOCATION ) { 
					isSelected = true;
					break;
					}
			}
		}
		
		return isSelected;
	}
	
	/**
	 * Runs on UpdateUI's background thread. Only Bluetooth and Wi-Fi are switched off here. Each
	 * selected row adds its own wait; Bluetooth plus GPS selected adds 50 + 4000 = 4050 ms.
	 */
	private void disableActiveConnectionList() {
		
		for (int i = 0; i < lsActiveConnectionList.size(); i++) {
			if ( ((ActiveConnectionType)lsActiveConnectionList.get(i)).bSelected ) {
				if ( ((ActiveConnectionType)lsActiveConnectionList.get(i)).nID == BLUETOOTH )  {
					NetworkUtils.disableBluetooth();
					timeWaitToDisableAll += 50; // this is the time to wait for only this state change
				} else if ( ((ActiveConnectionType)lsActiveConnectionList.get(i)).nID == WIFI ) {
					NetworkUtils.disableWiFi();
					timeWaitToDisableAll += 350; // this is the time to wait for only this state change
				} else if ( ((ActiveConnectionType)lsActiveConnectionList.get(i)).nID == GPS ||
							((ActiveConnectionType)lsActiveConnectionList.get(i)).nID == NETLOCATION) {
					// location has to be disabled by the user in the settings
					timeWaitToDisableAll += 4000;
				}
			}
		}
		
	}
	
	/**
	 * Two-button popup: Cancel only closes it, while OK closes it and opens the system location
	 * settings.
	 */
	private void showGpsDisableDialog() {
		GUIUtils.showPopupBtn2(this, R.drawable.bg_popup_neutral, 0, R.string.BATTERY_DISABLE_GPS_DESC, 0,
				R.string.CANCEL, R.drawable.button_neutral, new OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
					}
				}, R.string.OK, R.drawable.button_neutral, new OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						goToGpsSettings();
					}
				}, false);
	}
	
	private void goToGpsSettings() {
		// Started for a result with request code 0; on return, onResume rebuilds the list from the
		// new states.
		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
	}
	
	/**
	 * Moves the disable calls off the main thread; the string parameter and the result are not
	 * used.
	 */
	public class UpdateUI extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			disableActiveConnectionList();

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread after disableActiveConnectionList has added
			// its waits, so the timer uses the final total and its callbacks can touch views.
			waitForChange(timeWaitToDisableAll);
			
			super.onPostExecute(result);
		}
		
	}

	
	/**
	 * Ticks prune switched-off rows about every 1500 ms. onFinish does the full rebuild, skipped
	 * once the list is no longer visible or the user has left the fix, which then has reported.
	 */
	private void waitForChange(long lWaitTime) {
		
		new CountDownTimer(lWaitTime, 1500) {
		
			public void onTick(long millisUntilFinished) {
				removeDisabledConnectionsFromList();
				// If pruning emptied the list, the description is shown and the skip button reads
				// Continue.
				checkIfListEmpty();
			}
			
			public void onFinish() {
				if (listView != null && listView.getVisibility() == View.VISIBLE && !isFinishing())
					updateGUI();
			}
		}.start();
		
	}
	
	/**
	 * Reads the Bluetooth, Wi-Fi and GPS states and removes the rows of radios that are now off.
	 */
	private void removeDisabledConnectionsFromList(){
		boolean bBlueToothEnabled = NetworkUtils.isBlueToothEnabled();
		boolean bWiFiEnabled = NetworkUtils.isWiFiEnabled();
		boolean bGPSEnabled = NetworkUtils.isGPSEnabled();
		
		for (int i = 0; i < lsActiveConnectionList.size(); i++) {
			int curId = ((ActiveConnectionType)lsActiveConnectionList.get(i)).nID; 
			if((curId == BLUETOOTH && !bBlueToothEnabled) ||
				curId == WIFI && !bWiFiEnabled ||
				curId == GPS && !bGPSEnabled ) {
				lsActiveConnectionList.remove(i);
				// stay on the same index, the next element moved here
				i--;
		    }
		}
		// the rows shown follow the list
		listView.removeAllViews();
		GUIUtils.addItemsToLinLayout(listView, lsActiveConnectionList);
	}
	
	/**
	 * A full refresh: rebuild the rows, apply the empty-list state, then set the disable button,
	 * which may report success and finish when no row is left.
	 */
	private void updateGUI() {

		updateActiveConnectionList();
		
		checkIfListEmpty();
		
		updateDisableButton();
		
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.header_btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DiagnosticsActivity.get().showAbortDiagnosticsQ(ActiveConnectionFixActivity.this);
			}
		});
		
		// Switches the header's back icon to a close icon.
		ImageView btnIcon = (ImageView) findViewById(R.id.header_back_img);
		btnIcon.setImageResource(R.drawable.close);
		
	}
	
	/**
	 * With no rows left, shows the top description and relabels the skip button Continue; a
	 * non-empty list changes nothing.
	 */
	private void checkIfListEmpty() {
		
		TextView txtEmpty = (TextView)findViewById(R.id.reltopdesc);
		if (lsActiveConnectionList.isEmpty()) {
			txtEmpty.setVisibility(TextView.VISIBLE);

		    TextView btnBottomText = (TextView) btnDoneOrSkip.findViewById(R.id.relbottomtitle);
		    btnBottomText.setText(getString(R.string.CONTINUE));
		    
		}
		
	}

	/**
	 * The disable button is enabled only while at least one row is selected.
	 */
	private void updateDisableButton() {
		if (btnDisable != null)
			btnDisable.setEnabled(isAtLeastOneConnectionTypeSelected());

		// if the last connection type was disabled
		if (lsActiveConnectionList != null &&
			lsActiveConnectionList.size() == 0 &&
			listView != null &&
			listView.getVisibility() == View.VISIBLE &&
			!DiagnosticsController.get().isInState(StateWritingTestReport.class)) {
			
			// Reached with an empty list on a visible screen outside the test-report writing
			// state: the fix is reported successful with no details and the activity closes.
			fixProcedure.reportResult(Fix.SUCCESS, null);
			
			finish();
		}
	}	
	
	/**
	 * Returns true at the first selected row and false for an empty list.
	 */
	private boolean isAtLeastOneConnectionTypeSelected() {
		for (WTGListItem connectionType : lsActiveConnectionList) {
			if (((ActiveConnectionType) connectionType).bSelected)
				return true;
		}
		return false;
	}

}
