/*
 * A base activity that gives every screen the same fonts and routes every launch through
 * startActivityForResult, so that child results come back to onActivityResult. A child that
 * returns RESULT_EXIT_APP makes the parent call exitApp, which sets the same result and finishes,
 * so the exit passes down the stack one activity at a time. Subclasses react to results through
 * doOnActivityResult and to shutdown through onAppExiting. The menu key toggles the right-hand
 * drawer, and the back key can close the diagnostics screens.
 */
package de.meldalio.android.smartphonehilfe.utils.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.view.WindowManager;

import de.meldalio.android.smartphonehilfe.control.StateSelectingTests;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.CloseAppActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 * This class is used to provide the same look and feel for all screens of the
 * UI
 * 
 */
public abstract class WTGActivity extends FragmentActivity {

	/**
	 * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), that a finishing
	 * activity returns to tell its parent to exit as well.
	 */
	protected static final int RESULT_EXIT_APP = 911;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

	}

	protected String TAG = "SPH 2.0";

	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
		GUIUtils.applyFontsToActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override 
	public void startActivityForResult(Intent requestIntent, int request)
	{
		// handler for result code
		if (request == 0) {
			// A request code of 0 becomes 666, the same code startActivity uses.
			request = 666; // use 666 when no caller was specified
		}

		try {
			if (requestIntent.getAction() != null)
				Logger.dbg("Starting activity for result", requestIntent.getAction());
			
			// If no activity handles the intent, the exception is swallowed and nothing is
			// launched; only the airplane-mode settings case is logged.
			super.startActivityForResult(requestIntent, request);
		} catch (ActivityNotFoundException e) {

			if ((requestIntent != null)
					&& "android.settings.AIRPLANE_MODE_SETTINGS".equals(
					requestIntent.getAction())) {
				Logger.dbg(TAG, "Airplane mode settings not found");
			}

		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Launching for a result is what lets a RESULT_EXIT_APP from the new activity reach this
		// one.
		startActivityForResult(intent, 666);
	}



	/**
	 * This method is final so the exit check always runs; subclasses override doOnActivityResult
	 * instead.
	 */
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		if (resultCode == RESULT_EXIT_APP) {
			Logger.warn("SmartphoneHilfe/WTGactivity", "exit app");
			exitApp();
		} else {
			doOnActivityResult(requestCode, resultCode, data);
		}
	}

	protected void exitApp() {

		// The subclass hook runs before the result is set and the activity finishes.
		onAppExiting();

		// bubble up the exit command to all activities in stack
		setResult(RESULT_EXIT_APP);
		finish();

		// The task root has no parent to receive the result, so it launches CloseAppActivity with
		// CLEAR_TOP.
		if (isTaskRoot()) {
			// send intent to close all child activities and tasks
			Intent intent = new Intent(this, CloseAppActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	protected void doOnActivityResult(int requestCode, int resultCode, Intent data) {
		// override this in child classes
	}

	protected void onAppExiting() {
		// override this in child classes
	}

	@Override
	public void finish() {

		// The transition override is called after super.finish so that this activity closes
		// without an animation.
		super.finish();

		// Disable the activity transition animation
		overridePendingTransition(0, 0);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		boolean consumeClick = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The top menu is set up before the drawer layout is read. consumeClick stays false,
			// so the menu key is not reported as consumed.
			App.get().initialiseTopMenu(this); 
			if (App.get().getmDrawerLayout() != null) {
				if (App.get().getmDrawerLayout().isDrawerOpen(GravityCompat.END)) {
					App.get().getmDrawerLayout().closeDrawer(GravityCompat.END);
				} else {
					App.get().getmDrawerLayout().openDrawer(GravityCompat.END);
				}
			}
		} else {

			if (keyCode == KeyEvent.KEYCODE_BACK) {

				// startActivity must be a StartScreenActivity, or the cast fails.
				if (DiagnosticsActivity.startActivity != null) {
					((StartScreenActivity) DiagnosticsActivity.startActivity).updateWidget(true);

					// Both screens are finished when there is no controller, or when the
					// controller is in StateSelectingTests.
					if ((DiagnosticsController.get() != null && DiagnosticsController.get().isInState(StateSelectingTests.class)) 
							|| DiagnosticsController.get() == null) {
						DiagnosticsActivity.get().finish();
						DiagnosticsActivity.startActivity.finish();
					}
				}
			}

			// super still handles the back key, so by default this activity finishes as well.
			consumeClick = super.onKeyDown(keyCode, event);
		}
		return consumeClick;
		
	}

}
