/*
 * Shows the screen-timeout step of a diagnostics run: it displays the current system screen-off
 * timeout, lists the values of the screen_timeout_value array as a single-choice checkbox list and
 * writes the chosen value. onCreate fetches the running ScreenTimeOutFixProcedure and formats the
 * current timeout in setTextviewContents. Next comes initButtons, which loads the array, and only
 * after that populateTimeoutOptions, which reads it. CheckBoxListener keeps one row ticked and
 * stores that row's index in selectedChoise. Optimize writes the matching array entry as
 * SCREEN_OFF_TIMEOUT and reports SUCCESS, Skip reports SKIPPED, and either button closes the
 * screen.
 */
package de.meldalio.android.smartphonehilfe.fixes.battery;

import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.Fix;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.gui.TelekomFixListItem;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ScreenTimeOutFixActivity extends TestProcedureActivity{

	
	private TextView fixTitleTxt;
	private TextView fixDescTxt;
	private ScreenTimeOutFixProcedure fixProcedure;
	private LinearLayout fixesList;
	private String sTimeoutBefore;
	/**
	 * Timeout choices in milliseconds; loaded in initButtons and read by populateTimeoutOptions
	 * and the Optimize listener.
	 */
	private int[] screenTimeoutArray;
	/**
	 * Current system timeout in milliseconds, read in setTextviewContents.
	 */
	int msTimeoutOld;
	int msTimeoutNew;
	// A "minute" in milliseconds.
	private int MILLI_SECONDS_PER_MINUTE=1000*60;
	/**
	 * Filled only with TelekomFixListItem objects, which the listener's casts depend on.
	 */
	private ArrayList<WTGListItem> listItems = new ArrayList<WTGListItem>();
	/**
	 * Index into screenTimeoutArray of the ticked row; the initial 0 matches the first row, which
	 * populateTimeoutOptions ticks by default.
	 */
	private int selectedChoise=0;
	
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		fixProcedure = (ScreenTimeOutFixProcedure) Fix.getCurrentlyRunningFixProcedure();

		setContentView(R.layout.fix_active_connections_and_brightness);

		fixTitleTxt = (TextView) this.findViewById(R.id.reltoptitle);
		fixDescTxt = (TextView) this.findViewById(R.id.reltopdesc);
		fixesList = (LinearLayout) this.findViewById(R.id.list_fixes_results);

		fixTitleTxt.setVisibility(RelativeLayout.VISIBLE);
		fixDescTxt.setVisibility(RelativeLayout.VISIBLE);
		
		fixDescTxt.setText(this.getString(R.string.FIX_SCREEN_TIMEOUT_INFO));

		// Adjust top paddings
		fixTitleTxt.setTypeface(App.fontCommon, Typeface.BOLD);
		RelativeLayout.LayoutParams topP = (RelativeLayout.LayoutParams) fixTitleTxt.getLayoutParams();
		RelativeLayout.LayoutParams descP = (RelativeLayout.LayoutParams) fixDescTxt.getLayoutParams();
		topP.topMargin = OSUtils.getDip(this, getResources().getDimension(R.dimen.listview_header_height));
		topP.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		descP.topMargin = OSUtils.getDip(this, -(getResources().getDimension(R.dimen.defaultSpacing)));
		fixTitleTxt.setLayoutParams(topP);
		fixDescTxt.setLayoutParams(descP);
		
		// Initialize the top header
		App.get().initialiseTopMenu(this);
		
		setTextviewContents();
		initButtons();

		// Must run after initButtons, which is where screenTimeoutArray is assigned.
		populateTimeoutOptions();

	}
	

	private void initButtons() {
		screenTimeoutArray = getResources().getIntArray(R.array.screen_timeout_value);
		RelativeLayout btnOptimize = (RelativeLayout) this.findViewById(R.id.btn_action);
		RelativeLayout btnSkip = (RelativeLayout) this.findViewById(R.id.btn_skip);
		btnOptimize.setBackgroundResource(R.drawable.selector_bottom_button_magenta);
		btnSkip.setBackgroundResource(R.drawable.selector_bottom_button_grey);
		TextView btnTopText = (TextView) btnOptimize.findViewById(R.id.relbottomtitle);
		btnTopText.setText(this.getString(R.string.OPTIMIZE));
		TextView btnBottomText = (TextView) btnSkip.findViewById(R.id.relbottomtitle);
		btnBottomText.setText(this.getString(R.string.SKIP));
		((TextView) btnSkip.findViewById(R.id.relbottomshadow)).setVisibility(RelativeLayout.INVISIBLE);
		((ImageView) btnSkip.findViewById(R.id.relbottomicon)).setImageResource(R.drawable.skip);

		btnOptimize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: if selectedChoise is 1 and the second array entry is 30000, the setting
				// becomes 30000 ms and the text shows 30; the division is integer, so 1500 would
				// show 1.
				msTimeoutNew = screenTimeoutArray[selectedChoise];			
				Settings.System.putInt(DiagnosticsActivity.get().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, msTimeoutNew );
				String sTimeoutAfter = ScreenTimeOutFixActivity.this.getString(R.string.FIX_SCREENTIMEOUT_AFTER_OPTIMIZATION).replace("$TIMEOUT", Integer.toString(msTimeoutNew/1000));
				String selectTimeout = ScreenTimeOutFixActivity.this.getString(R.string.FIX_SELECT_SCREEN_TIMEOUT);
				String	totalMessage  = sTimeoutAfter +"\n" +selectTimeout;
				
				fixDescTxt.setText(fixDescTxt.getText() + "\n" + totalMessage);
				//disable Optimize button
				btnOptimize.setEnabled(false);
				// The details sent with SUCCESS are the after-optimization text alone, without the
				// selection prompt added to the on-screen description.
				String sDetails = ScreenTimeOutFixActivity.this.getString(R.string.FIX_SCREENTIMEOUT_AFTER_OPTIMIZATION).replace("$TIMEOUT", String.valueOf(msTimeoutNew/1000));
				fixProcedure.reportResult(Solution.SUCCESS, sDetails);
				ScreenTimeOutFixActivity.this.finish();
			
			}
		});

		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip tolerates a missing procedure and still closes the screen.
				if (fixProcedure != null) {
					fixProcedure.reportResult(Solution.SKIPPED, "");
				}
				ScreenTimeOutFixActivity.this.finish();
			}
		});
		// Get the back button.
		LinearLayout btnBack = (LinearLayout) this.findViewById(R.id.header_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DiagnosticsActivity.get().showAbortDiagnosticsQ(ScreenTimeOutFixActivity.this);
			}
		});
		// Adjust icon 
		((ImageView) this.findViewById(R.id.header_back_img)).setImageResource(R.drawable.close);
		
	}


	private void setTextviewContents() {
		fixTitleTxt.setText(this.getString(R.string.TEST_BATTERY_SCREEN_TIME_OUT_TITLE)+"\n");
		// If the setting is missing, FAILURE is reported and finish() is requested, but finish()
		// does not return, so the formatting below still runs with msTimeoutOld still at 0.
		try {
			msTimeoutOld = Settings.System.getInt(DiagnosticsActivity.get().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			
		} catch (Settings.SettingNotFoundException e) {
			Logger.error(TAG, e.getMessage());
			fixProcedure.reportResult(Solution.FAILURE, e.getMessage());
			this.finish(); 
		}
		

		// Examples: 30000 ms uses the seconds text with 30, exactly 60000 uses the singular minute
		// text with 1, and 120000 uses the minutes text with 2; 90000 also shows 1 minute because
		// of integer division.
		if(msTimeoutOld <MILLI_SECONDS_PER_MINUTE){
			sTimeoutBefore = App.get().getString(R.string.SCREEN_TIMEOUT_SECONDS_COMMENT).replace("$TIMEOUT", Integer.toString(msTimeoutOld/1000));
		} else if(msTimeoutOld == MILLI_SECONDS_PER_MINUTE) {
			sTimeoutBefore = App.get().getString(R.string.SCREEN_TIMEOUT_MINUTE_COMMENT).replace("$TIMEOUT", Integer.toString(msTimeoutOld/MILLI_SECONDS_PER_MINUTE));
		} else sTimeoutBefore = App.get().getString(R.string.SCREEN_TIMEOUT_MINUTES_COMMENT).replace("$TIMEOUT", Integer.toString(msTimeoutOld/MILLI_SECONDS_PER_MINUTE));

		
		String selectTimeout= ScreenTimeOutFixActivity.this.getString(R.string.FIX_SELECT_SCREEN_TIMEOUT);
		String	totalMessage  = sTimeoutBefore +"\n" +selectTimeout;
		fixDescTxt.setText(totalMessage);
		
	}
	
	private void populateTimeoutOptions(){
		for(int i=0; i<screenTimeoutArray.length;i++){
			// The label is the value in whole seconds, e.g. 30000 gives "30 " plus the SECONDS
			// string; the raw millisecond value, as a string, becomes the item's data, which the
			// listener compares.
			TelekomFixListItem fixItem = new TelekomFixListItem((screenTimeoutArray[i]/1000)+" " +this.getString(R.string.SECONDS),""+screenTimeoutArray[i], null);
	
			// One listener per row, bound to that row's item, serves both the row click and the
			// checkbox change.
			CheckBoxListener listener = new CheckBoxListener();
			listener.setFixItem(fixItem);

			CheckBox box = (CheckBox) fixItem.getView(null, 0).findViewById(R.id.fix_list_checkbox);

			// Only the first row starts ticked, matching the initial selectedChoise of 0.
			if(i==0) {
				fixItem.setChecked(true);
				box.setChecked(true);
			} else { 
				fixItem.setChecked(false);
				box.setChecked(false);
			}
			
			fixItem.getView(null, 0).setOnClickListener(listener);
			box.setOnCheckedChangeListener(listener);
			
			listItems.add(fixItem);
		}

		// All rows are built before they are added, so each listener's loop over listItems sees
		// the complete list.
		GUIUtils.addItemsToLinLayout(fixesList, listItems);

		fixesList.invalidate();
		fixesList.requestLayout();
	}
	
	/**
	 * Keeps exactly one row ticked and records which row that is in selectedChoise, identifying
	 * rows by their data string.
	 */
	private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
		
		private TelekomFixListItem item;

		public void setFixItem(TelekomFixListItem item) {
			this.item = item;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Acts only when the box state differs from the item's stored state, so events that
			// repeat an existing state change nothing. Unticking a box, also the one a newly ticked
			// row unticks, changes only its own item; ticking one unticks the others.
			if (!isChecked) {
				item.setChecked(false);
			} else if (item.isChecked() != isChecked) {
				int idx = 0;
				// listItems is typed WTGListItem, so it is cast through Object; this holds because
				// populateTimeoutOptions adds only TelekomFixListItem objects.
				for (TelekomFixListItem itemWTG : ((Iterable<TelekomFixListItem>) (Object) listItems)) {
					
					
					if (itemWTG.data != item.data) {
						((CheckBox) itemWTG.getView(null, 0).findViewById(R.id.fix_list_checkbox)).setChecked(false);
						itemWTG.setChecked(false);
					}
					else {
						((CheckBox) itemWTG.getView(null, 0).findViewById(R.id.fix_list_checkbox)).setChecked(isChecked);
						itemWTG.setChecked(isChecked);
					}
					// The index is matched by data value, so if two entries had equal data,
					// selectedChoise would end on the later index.
					if (itemWTG.data.equals(item.data))
						selectedChoise=idx;
					idx++;
				}
			}
		}

		@Override
		public void onClick(View v) {			
			int idx = 0;
			// A row click always ticks its own box and unticks every other box, so clicking the
			// already ticked row keeps it ticked; each setChecked that changes a box also fires
			// that box's onCheckedChanged.
			for (TelekomFixListItem itemWTG : ((Iterable<TelekomFixListItem>) (Object) listItems)) {
				if (itemWTG.data != item.data) {
					((CheckBox) itemWTG.getView(null, 0).findViewById(R.id.fix_list_checkbox)).setChecked(false);
					// The item's state is copied back from its checkbox right after setting it,
					// keeping item and box in step.
					itemWTG.setChecked(((CheckBox) itemWTG.getView(null, 0).findViewById(R.id.fix_list_checkbox)).isChecked());
				}  else {
					((CheckBox) itemWTG.getView(null, 0).findViewById(R.id.fix_list_checkbox)).setChecked(true);
					itemWTG.setChecked( ((CheckBox) itemWTG.getView(null, 0).findViewById(R.id.fix_list_checkbox)).isChecked());
				}
				if (itemWTG.data.equals(item.data))
					selectedChoise=idx;
				idx++;
			}
		}
	}

}
