/*
 * Tests the orientation sensor by waiting for the screen to rotate before a timeout. start lets
 * the system choose the orientation, asks the user to turn on auto-rotation if that setting is
 * off, and schedules a finish after nTimeoutMsec. The first configuration change sets
 * bRotationDetected on the shared procedure, cancels pending callbacks and shows a success layout
 * with an OK button. A pause removes every pending callback, and a resume calls start again while
 * no rotation has been seen.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

public class OrientationSensorTestActivity extends TestProcedureActivity {
	private OrientationSensorTestProcedure testProcedure;
	private Handler handler = new Handler();
	/**
	 * Set while the enable-rotation dialog is open, so start() does not schedule the timeout. The
	 * timer then starts only after the user taps enable.
	 */
	private Boolean isTimerStarted = false;
    /**
     * Only the first configuration change counts as a detected rotation; later ones take the other
     * branch in onConfigurationChanged.
     */
    private boolean reactToRotation = true;
    private boolean okPressed = false;
    /**
     * Set when the user skips, so onDestroy does not call doAfterActivityDestroyed after skipTest
     * has already been reported.
     */
    private boolean skipPressed = false;
    private String TAG = "OrientationSensorTestActivity";
	
    @Override
	public void onCreate(Bundle bd) {
		super.onCreate(bd);
		testProcedure = (OrientationSensorTestProcedure)Test.getCurrentlyRunningTestProcedure();
       
        // A procedure that already saw a rotation goes straight to the success screen instead of
        // waiting again.
        if (!testProcedure.bRotationDetected)
        {
			start();
		}
        else{
        	showSuccess();
        }
	}

    public void checkAutoRotationEnabled(){
    	int orientationValue;
		try {
			Logger.dbg(TAG, "*************** Orientation value: " + Settings.System.getInt(getContentResolver(),  Settings.System.ACCELEROMETER_ROTATION));
			// A value of 0 means auto-rotation is off, so the screen would not turn and the user
			// is asked to enable it.
			orientationValue = Settings.System.getInt(getContentResolver(),  Settings.System.ACCELEROMETER_ROTATION);
			if(orientationValue == 0){
				showEnableOrientationDialog();
			}
		} catch (SettingNotFoundException e) {
			Logger.dbg(TAG, "*************** Orientation setting not found");
			e.printStackTrace();
			// Without the setting, pending callbacks are removed before the result is reported as
			// impossible.
			cleanUp();
			testProcedure.resultImpossible();
		}
    	
    }

    
    private void start(){
    	// SCREEN_ORIENTATION_UNSPECIFIED lets the system pick the orientation, so turning the
    	// device can change it and trigger onConfigurationChanged.
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setContentView(R.layout.test_hardware_orientation_neutral);
		
		checkAutoRotationEnabled();
				
		// checkAutoRotationEnabled sets isTimerStarted when it opens the dialog, so the timeout is
		// not scheduled here while the dialog waits.
		if (!isTimerStarted)
		{
			startTimer();
		}

    }
    
    private void startTimer(){
		// Each call posts one more delayed runnable; cleanUp removes all of them at once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onTimeout();
			}
		}, testProcedure.nTimeoutMsec);
	}
    
    private void onTimeout()
    {
    	// The timeout dismisses any open popup and finishes without setting bRotationDetected.
    	GUIUtils.dismissPopup();
    	
    	finish();
    }
	
	public void showEnableOrientationDialog() {
		isTimerStarted = true;
		GUIUtils.showPopupBtn2(this, R.drawable.bg_popup_neutral, 0, R.string.ORIENTATION_DISABLED_MESSAGE, 0,
				R.string.SKIP, R.drawable.button_neutral, new OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
						cleanUp();
						skipPressed = true;
						testProcedure.skipTest();
						finish();
					}
				}, R.string.ORIENTATION_ENABLE, R.drawable.button_neutral, new OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							GUIUtils.dismissPopup();
							// Writing system settings needs the write-settings permission. If this
							// throws, the error is only printed; the timer starts either way.
							Settings.System.putInt( getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,1);   
						}catch(Exception e){
							e.printStackTrace();
						}
						// Starts the full timeout only after the user answers, whether or not the
						// write succeeded.
						startTimer();
					}
				},false);
	}
	
	@Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (reactToRotation)
        {
            reactToRotation = false;
            Logger.info(TAG, "Orientation changed");
            // Removing pending callbacks keeps the timeout from closing the success screen.
            cleanUp();
            testProcedure.bRotationDetected = true;
            showSuccess();
        }else{
        	Logger.info(TAG, "rotating screen");
        	// After OK, a further rotation finishes the activity one second later.
        	if(okPressed){
        		handler.postDelayed(new Runnable() {
			@Override
				public void run() {
                    if (OrientationSensorTestActivity.this != null) {
                        finish();
                        Logger.info(TAG, "finish after 1000");
                    }
				}
			}, 1000);
        	}
        }

    }
	
	private void cleanUp(){
		isTimerStarted = false;
		// A null token removes every pending runnable and message on this handler, including the
		// timeout and the delayed finish.
		handler.removeCallbacksAndMessages(null);
	}
	

	
	private void showSuccess(){
		Logger.info(TAG, "show success");
		setContentView(R.layout.test_hardware_orientation_success);
        ((Button)findViewById(R.id.btn_orientation_ok)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Logger.info(TAG, "OK pressed");
        		okPressed = true;
				finish();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy");
		super.onDestroy();
		// Called on every destroy, including recreation, unless the test was skipped here.
		if (!skipPressed) testProcedure.doAfterActivityDestroyed();
	}
	
	@Override
	protected void onDiagnosticsPaused() {
	    // Pending callbacks are dropped here, so a resume starts a new full timeout and checks the
	    // auto-rotation setting again through start.
	    cleanUp();
	}
	
	@Override
	protected void onDiagnosticsResumed() {
        if (!testProcedure.bRotationDetected) {
            start();
        }
	}
	

    @Override
    public void onRestart() {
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
        Logger.verb(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.verb(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.verb(TAG, "onStop");
        super.onStop();
    }

}
