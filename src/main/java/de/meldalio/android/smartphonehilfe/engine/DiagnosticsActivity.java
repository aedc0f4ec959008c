/*
 * Runs the screen that hosts a diagnostics run. On creation it does one of three things: it
 * resumes an existing controller, restores saved state when the launching intent flags a reboot
 * during a test, or builds a fresh model and controller and starts the run. Back presses, activity
 * results, pause and resume prompts and app exit are passed to the controller singleton when one
 * exists. The latest instance is kept in a static field so other code can reach it through get().
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.util.Locale;

public class DiagnosticsActivity extends ActivityControllingDiagnosticsProcess {
	/**
	 * Set in onCreate to the most recently created activity, so get() returns null before any
	 * creation.
	 */
	private static DiagnosticsActivity instance;
	
	private String TAG = DiagnosticsActivity.class.getSimpleName();
	
	/**
	 * When set, onResume and onPause cast it to StartScreenActivity and pass true or false to its
	 * widget update, so it must hold that type.
	 */
	public static Activity startActivity = null;
	
	public static DiagnosticsActivity get() {
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		if ("hungary".equals("romania")) {
			String currentLang = Locale.getDefault().getLanguage();
			if (!currentLang.equals("en") && !currentLang.equals("de")) {
				Resources res = getResources();
		        DisplayMetrics dm = res.getDisplayMetrics();
		        Configuration conf = res.getConfiguration();
		        conf.locale = new Locale("ro");
		        res.updateConfiguration(conf, dm);
			}
		}

		// A live controller singleton means a session already exists, for example when the
		// activity is recreated, so it is resumed rather than started again.
		if(!isDiagnosticsSessionInitialized()) {
			if (isRebootingDuringTest(savedInstanceState)) {
				restoreDiagnosticsStateAfterReboot();
			} else {
				// Only a fresh run reaches the service start; the reboot-restore and resume paths
				// never call it.
				boolean res = startNewDiagnosticsRun();
				if(App.useServerIntegration) {
					App.get().tryToStartService(res, this);
				}
			}
		} else {
			Logger.warn(TAG, "onCreate, isDiagnosticsSessionInitialized");
			resumeDiagnostics();
		}
	}
	
	/**
	 * Pauses the current state before showing a yes/no abort popup. No dismisses the popup and
	 * resumes, and Yes dismisses it and aborts, so both buttons leave the paused state.
	 */
	public void showGoTOWebpageQ(final Activity ctx) {
		Logger.dbg(getClass().getSimpleName(), "showAbortDiagnosticsQ");
		
		DiagnosticsActivity.get().pauseDiagnostics();
		
		GUIUtils.showPopupBtn2(ctx, R.drawable.bg_popup_bad, 0, R.string.ABORT_DIAGNOSTICS_Q, 0, R.string.NO, R.drawable.button_neutral,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils. dismissPopup();
						DiagnosticsActivity.get().resumeDiagnostics();
					}
				}, R.string.YES, R.drawable.button_neutral,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						doAbortDiagnostics();
					}
				}, false);
		
	}

	
	/**
	 * The model is built before the controller because runDiagnostics reads
	 * DiagnosticsModel.get(). Any throwable, including a duplicate-controller error from the
	 * constructor, is logged, shown in an error popup and reported as false.
	 */
	protected boolean startNewDiagnosticsRun() {
		boolean res = true;
		try {
			Logger.dbg(TAG, "startNewDiagnosticsRun");
			new DiagnosticsModel();
			new DiagnosticsController();
			
			DiagnosticsController.get().runDiagnostics();
		} catch (Throwable e) {
			Logger.error(TAG, "Error in startNewDiagnosticsRun");
			e.printStackTrace();
			res = false;
			if (e != null) {
				GUIUtils.showPopupError(this, "Error: " + e.getMessage());
			}
		}
		return res;
	}

	
	/**
	 * The saved bundle plays no part. Only the launching intent's REBOOT_DURING_TEST extra
	 * decides, and it counts as false when the extras or the key are missing.
	 */
	private boolean isRebootingDuringTest(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		
		return extras != null && extras.getBoolean("REBOOT_DURING_TEST", false);
	}
	
	private void restoreDiagnosticsStateAfterReboot() {
		Logger.dbg(TAG, "restoreDiagnosticsStateAfterReboot");
		
		try {
			App.get().loadState();
			
			// If loadState leaves no controller, nothing is resumed and no error is shown.
			if(DiagnosticsController.get() != null) {
				DiagnosticsController.get().resumeAfterReboot();
			} 
			
		} catch (Exception e) {
			Logger.error(TAG, "Error in restoreDiagnosticsStateAfterReboot", e);
			GUIUtils.showPopupError(this, "Error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	void pauseDiagnostics() {
		Logger.dbg(TAG, "pauseDiagnostics " + TAG);
		if(DiagnosticsController.get() != null) {
			DiagnosticsController.get().pause();
		}
	}	
	
	public void resumeDiagnostics() {
		Logger.dbg(TAG, "resumeDiagnostics " + TAG);
		if(DiagnosticsController.get() != null) {
			DiagnosticsController.get().resume();
		}
	}	
	
	private boolean isDiagnosticsSessionInitialized() {
		return DiagnosticsController.get() != null;
	}	

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		try {
			// Any throwable from the controller, including a missing controller, is logged and
			// swallowed so a result never crashes the activity.
			DiagnosticsController.get().onActivityResult(requestCode, resultCode, data);
		} catch (Throwable e) {
			Logger.error(TAG, "handleActivityResult error", e);
		}
	}

	@Override
	protected boolean isLaunchedAboveDiagnosticsActivity() {
		
		return false;
	}

	@Override
	protected void onDiagnosticsAborted() {
	}
	@Override
	protected void onAppExiting() {
		// With a controller, its abort path exits the state and purges the model and snapshot.
		// Without one, the same model and snapshot cleanup is done here. Either way the start
		// counter drops by one.
		if(DiagnosticsController.get() != null) {
			Logger.dbg(TAG, "onAppExiting: diagnosticsController != null");
			DiagnosticsController.get().abortDiagnosticsBeforeClosingActivity();
		} else {
			Logger.dbg(TAG, "onAppExiting: diagnosticsController == null");
			DiagnosticsModel.purge();
			if(DeviceStateSnapshot.exists()) {
				DeviceStateSnapshot.restoreToSnapshot(get());
				DeviceStateSnapshot.clear();
			}
		}
		App.get().nTimesAppStarted -= 1;
	}
	
	@Override 
	public void onBackPressed() {
		
		// The current state gets the first chance at the back key; a true return means it was
		// consumed, so default navigation is skipped.
		boolean bGoPrevious = true;
		if(DiagnosticsController.get() != null) {
			if(DiagnosticsController.get().onBackPressed() == true) {
				bGoPrevious = false;
			}
		}	
		
		if (bGoPrevious)
		    super.onBackPressed();
	}	
	
	@Override
	public void onRestart() {
		App.get().initialiseTopMenu(this);
		Logger.verb(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public void onStart() {
		Logger.verb(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		App.get().initialiseTopMenu(this);
		Logger.verb(TAG, "onResume");
		if(startActivity != null) {
			((StartScreenActivity) startActivity).updateWidget(true);
		}
	}

	@Override
	public void onPause() {
		Logger.verb(TAG, "onPause");
		super.onPause();
		if(startActivity != null) {
			((StartScreenActivity) startActivity).updateWidget(false);
		}
	}

	@Override
	public void onStop() {
		Logger.verb(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy, isFinishing: " + isFinishing());
		
		// A destroy that is not finishing, such as one from a configuration change, turns off the
		// pause/resume toast flag.
		if(!isFinishing()) {
			App.get().bShowPauseResumeDiagnosticsToast = false;
		}
		super.onDestroy();
	}

}
