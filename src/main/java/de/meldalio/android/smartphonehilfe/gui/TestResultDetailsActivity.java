/*
 * Popup for one test's results, looked up in DiagnosticsModel by group and test index passed as
 * intent extras. It adds the test's optional graphical view to a container about 200 dp high, then
 * fills in the title, result message, description and evaluation icon. The OK button closes the
 * popup. While App.bSaveStatusMsgAsFile is set, the title is written to "popup.txt" on open and
 * that file is deleted on OK. The popup's height is fitted to its content last.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.ActivityControllingDiagnosticsProcess;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.LayoutUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 * Popup showing the result details of a single test.
 *
 */
public class TestResultDetailsActivity extends ActivityControllingDiagnosticsProcess {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Test test;
		// Any failure here, such as missing extras or an absent model, finishes the activity
		// before a layout is set. A missing int extra reads as 0 rather than failing.
		try {
			Bundle extras=getIntent().getExtras();
			int nGroupIndex = extras.getInt("test_group_index_in_flow");
			int nTestIndex = extras.getInt("test_index_in_flow");
			test = DiagnosticsModel.get().getTestByIndex(nGroupIndex, nTestIndex);
		} catch (Exception e) {
			Logger.error(TAG, "DiagnosticsModel null. Not showing TestDetails.", e);
			finish();
			return;
		}

		setContentView(R.layout.test_results_details);

		View view = null;
		
		// If building the graph fails, an error popup is shown but the text fields are still
		// filled. view stays null, so no graph is added.
		try {
			view = test.getResultsDetailsView(this);
		} catch (Exception ex)
		{
			GUIUtils.showPopupError(this, ex==null?"UNKNOWN":"Error: " + ex.getMessage());
			if (ex != null)
				Logger.error(TAG, "onCreate error ", ex);
		}
		if (view != null)
		{
			LinearLayout container = (LinearLayout) findViewById(R.id.graphical_view);
			DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    // scale is densityDpi / 160: on a 320 dpi screen it is 2.0, so the graph is 400 px
		    // high.
		    float scale = metrics.densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT;
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * scale));
		}

		String sTitle;
		// A flashlight test whose result counts as an issue gets the "broken" title instead of its
		// own title.
		if ( App.get().getString(R.string.TEST_FLASHLIGHT_TITLE).equals(test.getTitle()) && test.isResultAsIssue())
			sTitle = App.get().getString(R.string.TEST_FLASHLIGHT_BROKEN_TITLE);
		else
			sTitle = test.getTitle();
		((TextView) findViewById(R.id.txt_test_details_title)).setText(sTitle);
		// The same sTitle shown on screen is saved, so the file matches what the user sees.
		if (App.bSaveStatusMsgAsFile)
		{
			Logger.dbg(TAG, "saving popup");
			App.get().saveStatusFile("popup.txt", sTitle, "test description");
		}
			
		((TextView) findViewById(R.id.txt_test_details_result_message)).setText(test.getResultMessage());
		((TextView) findViewById(R.id.txt_test_details_description)).setText(test.getDescription());
		((ImageView) findViewById(R.id.img_test_details_evaluation_icon)).setImageResource(test.getResultEvaluationImageResId());

		((Button) findViewById(R.id.btn_test_details_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removes the file written in onCreate, only under the same flag that created it.
				if (App.bSaveStatusMsgAsFile)
					App.get().deleteStatusFile("popup.txt");
				finish();
			}
		});
		
		// Called after every text, icon and graph is set.
		centerPopupRemoveEmptyspace();
	}
	
	/**
	 * Fits the popup height to its scrollable content.
	 */
	private void centerPopupRemoveEmptyspace() {
		// The root, the scroll view and its inner content layout are handed together to
		// LayoutUtils.scheduleWrapContent.
		LinearLayout groupRoot = (LinearLayout) findViewById(R.id.dialog_root_layout);
		ScrollView scrl = (ScrollView) findViewById(R.id.scrl_popup_content);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_popup_content);
		LayoutUtils.scheduleWrapContent(groupRoot, scrl, layout);
	}		
	
	@Override
	public void onResume() {
		super.onResume();
		App.get().initialiseTopMenu(this);
	}
}
