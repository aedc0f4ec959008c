/*
 * Flashes two full-screen colors so the user can spot broken pixels. It takes the colors and the
 * delay from the running BrokenPixelsTestProcedure. It shows the first color, swaps to the second
 * after one delay and finishes with RESULT_OK after two delays. Pausing drops the queued steps,
 * and resuming restarts from the first color.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;

public class BrokenPixelsTestActivity extends TestProcedureActivity {
	
	private Handler handler = new Handler();
	private BrokenPixelsTestProcedure testProcedure;
	private LinearLayout bgView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.test_hardware_broken_pixel);
	    bgView = (LinearLayout) findViewById(R.id.bg_broken_pixel_test);

	    testProcedure = (BrokenPixelsTestProcedure)Test.getCurrentlyRunningTestProcedure();
	    
	    showColoredScreens();		
	}

	public void showColoredScreens() { 
		bgView.setBackgroundColor(testProcedure.nColor1);
	    // Both runnables are timed from the same call, so with a 2000 ms delay the color swaps at
	    // 2000 ms and the activity finishes at 4000 ms.
	    handler.postDelayed(new Runnable() {
	    	@Override
	    	public void run() {
	    		setResult(Activity.RESULT_OK);
	    		finish();	    		
	    	}
	    }, testProcedure.nColorSwapDelayMsec * 2);
	    
	    handler.postDelayed(new Runnable() {
	    	@Override
	    	public void run() {
	    		bgView.setBackgroundColor(testProcedure.nColor2);
	    	}
	    }, testProcedure.nColorSwapDelayMsec);
	    	    
	}
	
	@Override
	public void onDestroy() {
	    // Passing null removes every queued runnable, so neither the color swap nor the finish
	    // runs after destruction.
	    handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onDiagnosticsPaused() {
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDiagnosticsResumed() {
		showColoredScreens();
	}
	
}
