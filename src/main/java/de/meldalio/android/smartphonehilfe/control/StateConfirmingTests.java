/*
 * Shows which tests the chosen group will run and lets the user start them. initGUI runs both when
 * the state is entered and when the GUI is rebuilt. It sets the layout, fills the header and
 * banner from the first selected group, and lists the tests with detail popups through the base
 * class. The group with ID 7 gets a different screen: the banner replaces the group icon, there is
 * no start button or bottom margin, and back goes to StateSelectingTests instead of the previous
 * state.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.util.Locale;

public class StateConfirmingTests extends AbstractStateWithTestsList {

	private static final long serialVersionUID = -6972588072654488397L;
	private View animationView = null;

	@Override
	protected void onEnter() {
		initGUI();
	}

	@Override
	protected void onGUIRebuilt() {
		initGUI();
	}
	
	@Override
	protected void onExit() {	}
	
	private void initGUI() {

		// Must come first: every findViewById below looks up views in this layout.
		gui.setContentView(R.layout.step_confirming_tests);
		initMembersIfNull();
		initButtons();
		initTexts();
		initImages();

		// group 7 is the security advisor: it shows the banner instead of the group icon
		if(DiagnosticsModel.get().getFirstSelectedGroup().getIdaId() != 7){
			// Exactly one of banner and group icon is hidden, depending on whether the group is
			// the security advisor.
			ImageView relTopBanner = (ImageView)gui.findViewById(R.id.img_banner_security);
			relTopBanner.setVisibility(View.INVISIBLE);
		}else{
			ImageView relTopIcon = (ImageView)gui.findViewById(R.id.reltopicon);
			relTopIcon.setVisibility(View.INVISIBLE);
		}

		App.get().initialiseTopMenu(gui);

		adjustScrollViewForSecurityTestGroup();


		populateTestsListWithDetailsPopups((LinearLayout)gui.findViewById(R.id.list_confirming_tests));
	}

	private void adjustScrollViewForSecurityTestGroup() {

		if(DiagnosticsModel.get().getFirstSelectedGroup().getIdaId() == 7) {
			ScrollView scrollView = (ScrollView) gui.findViewById(R.id.list_running_tests_scroll);
			// The cast assumes the scroll view sits in a RelativeLayout. Another parent would make
			// its layout params another type and throw ClassCastException.
			LayoutParams scrollParams = (LayoutParams) scrollView.getLayoutParams();
			// Security advisor test group doesnt have the bottom button, so remove the
			// bottom margin from the scroll view
			scrollParams.bottomMargin = OSUtils.getDip(gui, 0);
			scrollView.setLayoutParams(scrollParams);
		}

	}

	private void initTexts() {
		((TextView)gui.findViewById(R.id.header_txt_title)).setText(
				DiagnosticsModel.get().getFirstSelectedGroup().getTitle());
		TextView   topTitle = (TextView)gui.findViewById(R.id.reltoptitle);
		TextView   topDesc = (TextView)gui.findViewById(R.id.reltopdesc);
		topTitle.setTypeface(App.fontTopHeader);
		// The top title shows the group title in upper case for the default locale. The header
		// title above keeps the title's original case.
		topTitle.setText(DiagnosticsModel.get().getFirstSelectedGroup().getTitle().toUpperCase(Locale.getDefault()));
		topDesc.setTypeface(App.fontCommon);
		topDesc.setText(DiagnosticsModel.get().getFirstSelectedGroup().getDescription());
	}
	private void initImages() {
		ImageView topImg = (ImageView)gui.findViewById(R.id.reltopicon);
		// The icon is looked up as a drawable named after the group name in lower case.
		// getIdentifier returns 0 when no drawable has that name.
		int imgID = gui.getResources().getIdentifier(
				DiagnosticsModel.get().getFirstSelectedGroup().getName().toLowerCase(Locale.getDefault()), "drawable", gui.getPackageName());
		topImg.setImageResource(imgID);
	}

	private void initButtons() {
		gui.findViewById(R.id.header_btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/*
				 * Security advisor group direct to list
				 */
				if(DiagnosticsModel.get().getFirstSelectedGroup().getIdaId() == 7){
						// The security group goes back to the test selection state, because it
						// skips the start-button path.
						DiagnosticsController.get().switchToState(StateSelectingTests.class);
				}else{
					DiagnosticsController.get().switchToPreviousState();
				}
			}
		});
		final RelativeLayout btnStart = (RelativeLayout)gui.findViewById(
				R.id.btn_confirm_tests_start);
		((TextView)btnStart.findViewById(R.id.relbottomtitle)).setText(R.string.CONFIRM_START_TESTS);
		((ImageView)btnStart.findViewById(R.id.relbottomicon)).setImageResource(R.drawable.arrow_highlighted);
		/*
		 * Security advisor Hide start button: directs to the list
		 */
		if(model.getFirstSelectedGroup().getIdaId() == 7) {
			// GONE frees the button's space, which matches the zero bottom margin set on the
			// scroll view.
			btnStart.setVisibility(View.GONE);
		}

		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The listener is removed on the first tap, so repeated taps cannot trigger the
				// switch again.
				btnStart.setOnClickListener(null);
				
				
				// Switching only when not already running guards against entering
				// StateRunningTests twice.
				if(!controller.isInState(StateRunningTests.class))
					controller.switchToState(StateRunningTests.class);
			}
		});
	
	}
}
