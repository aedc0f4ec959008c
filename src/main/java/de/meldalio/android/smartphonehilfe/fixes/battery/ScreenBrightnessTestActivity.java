/*
 * Shows the screen-brightness step of a diagnostics run and lets the user switch the system
 * brightness mode to automatic or skip the step. onCreate builds the shared fix layout and hides
 * its result list. It then fetches the running ScreenBrightnessFixTestProcedure through Fix and
 * reads the current mode before initButtons wires the controls. Optimize writes the automatic mode
 * through the diagnostics activity's content resolver. Optimize and Skip both report a Solution to
 * that procedure and close the screen, while the header back button asks the diagnostics activity
 * whether to abort.
 */
package de.meldalio.android.smartphonehilfe.fixes.battery;

import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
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
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.util.ArrayList;

/**
 * Manages the activity that is displayed when the screen brightness test is run. 
 */
public class ScreenBrightnessTestActivity extends TestProcedureActivity {

	TextView txtBrightnessMode;
	TextView fixTitleTxt;
	TextView fixDescTxt;
	ArrayList<WTGListItem> listItems = new ArrayList<WTGListItem>();
	/**
	 * Mode as read in onCreate; Optimize changes the system setting but does not update this
	 * field.
	 */
	int nBrightnessMode;
	/**
	 * Fetched in onCreate before initButtons runs; the Optimize and Skip listeners report their
	 * Solution to it.
	 */
	ScreenBrightnessFixTestProcedure fixProcedure;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fix_active_connections_and_brightness);

		fixTitleTxt = (TextView) this.findViewById(R.id.reltoptitle);
		fixDescTxt = (TextView) this.findViewById(R.id.reltopdesc);

		// Set title
		fixTitleTxt.setText(this.getString(R.string.TEST_GROUP_BATTERY_TITLE));
		fixTitleTxt.setText(this.getString(R.string.TEST_BATTERY_SCREEN_BRIGHTNESS_TITLE));
		
		// Hide list of results
		LinearLayout list = (LinearLayout) this.findViewById(R.id.list_fixes_results);
		// INVISIBLE hides the list but keeps its space in the layout, unlike GONE.
		list.setVisibility(RelativeLayout.INVISIBLE);
		
		// Build top text
		fixDescTxt.setText(fixDescTxt.getText() + "\n\n" + this.getString(R.string.FIX_SCREEN_BRIGHTNESS_DESC2));

		// Adjust top paddings
		RelativeLayout.LayoutParams topP = (RelativeLayout.LayoutParams) fixTitleTxt.getLayoutParams();
		RelativeLayout.LayoutParams descP = (RelativeLayout.LayoutParams) fixDescTxt.getLayoutParams();
		// The title's top margin equals the header height, converted through OSUtils.getDip, so
		// the title starts below the top menu that initialiseTopMenu sets up.
		topP.topMargin = OSUtils.getDip(this, getResources().getDimension(R.dimen.listview_header_height));
		topP.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		// A negative margin of one default spacing pulls the description up toward the title.
		descP.topMargin = OSUtils.getDip(this, -(getResources().getDimension(R.dimen.defaultSpacing)));
		fixTitleTxt.setLayoutParams(topP);
		fixDescTxt.setLayoutParams(descP);

		fixTitleTxt.setTypeface(App.fontCommon, Typeface.BOLD);
		
		// Initialize the top header
		App.get().initialiseTopMenu(this);
		
		// The fix
		fixProcedure = (ScreenBrightnessFixTestProcedure) Fix.getCurrentlyRunningFixProcedure();

		// If the setting is absent, the manual constant is returned as the default, so an unset
		// mode is handled like manual.
		nBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// Any mode other than automatic, including the manual default above, appends the notice
		// that automatic brightness is off.
		if (nBrightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			fixDescTxt.setText(fixDescTxt.getText() + "\n"
					+ App.get().getString(R.string.FIX_SCREEN_BRIGHTNESS_OFF));

		initButtons();
		
	}

	/**
	 * Initializes the buttons in the activity (Optimize and Skip).
	 * Also initializes the top back button.
	 */
	private void initButtons() {
		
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
		// Writes the mode, replaces the whole description with the success text, disables itself,
		// then reports SUCCESS with empty details and finishes at once.
		btnOptimize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Actually change brightness mode
				Settings.System.putInt(DiagnosticsActivity.get()
						.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				
				// Update description
				fixDescTxt
						.setText(ScreenBrightnessTestActivity.this
								.getString(R.string.FIX_SCREEN_BRIGHTNESS_SUCCESS));

				// Disable the fix button
				btnOptimize.setEnabled(false);
				fixProcedure.reportResult(Solution.SUCCESS, "");
				ScreenBrightnessTestActivity.this.finish();
			}
		});
		
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fixProcedure.reportResult(Solution.SKIPPED, "");
				ScreenBrightnessTestActivity.this.finish();
			}
		});
		
		// Get the back button.
		LinearLayout btnBack = (LinearLayout) this.findViewById(R.id.header_btn_back);
		// The back button does not finish this screen itself; it hands this activity to the
		// diagnostics activity, which asks whether to abort the run.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DiagnosticsActivity.get().showAbortDiagnosticsQ(ScreenBrightnessTestActivity.this);
			}
		});
		// Adjust icon 
		((ImageView) this.findViewById(R.id.header_back_img)).setImageResource(R.drawable.close);
		
	}



}
