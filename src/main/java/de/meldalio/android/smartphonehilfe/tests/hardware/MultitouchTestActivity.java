/*
 * Runs a three-step touch test that asks for one, then two, then three fingers on a full-screen
 * white bitmap, with a countdown for each step. onTouch stores each pointer's position by pointer
 * id. When a lift matches the current step, it stops the countdown, draws circles at the stored
 * positions, shows a popup and starts the popup timer. When that timer ends, it either completes
 * the test (three fingers, or two below Ice Cream Sandwich) or clears the canvas and moves to the
 * next step. The outcome goes into the shared MultitouchTestProcedure, which reads its flags and
 * bitmap after this activity finishes. A countdown that runs out finishes without marking success.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

public class MultitouchTestActivity extends TestProcedureActivity implements OnTouchListener {
    private Canvas canvas;
    private ImageView imgView;
    private int nScreenHeight;
    private int nScreenWidth;
    Paint paint;
    /**
     * Copied from the procedure's nTouchCircleRadiusPx in onCreate and used for every circle
     * drawn.
     */
    private float circleRadius;
    // Instruction text shown for each step (1, 2 and 3 fingers)
    private static final int[] INSTRUCTIONS_AT_STEP = { R.string.MULTITOUCH_1_FINGER, R.string.MULTITOUCH_2_FINGERS,
            R.string.MULTITOUCH_3_FINGERS };
    private TextView txtBigInstructions;
    // Pointer id of the pointer currently being stored
    private int id;
    // Number of pointers in the last touch event
    private int pointCount;
    // Number of fingers the current step asks for
    private int numFingersToDetect = 1;
    private TextView txtSecondsRemaining;
    /**
     * The countdown for the current step; it is null whenever no countdown is running.
     */
    private transient CountDownTimer fingerPressTimer;

    private MultitouchTestProcedure testProcedure;
    /**
     * Indexed by pointer id, not pointer index; onTouch skips storing when an event reports more
     * pointers than this.
     */
    final int max_touch = 10000;
    float[] x = new float[max_touch];
    float[] y = new float[max_touch];
    /**
     * Marks which of pointer ids 0, 1 and 2 belong to a passed step; drawCircles reads only these
     * three slots.
     */
    boolean[] isTouch = new boolean[max_touch];
    boolean bAlert = true;
    boolean bDobleImageCanvas = true;
    boolean bTripleImageCanvas = true;
    int nApiLevel = android.os.Build.VERSION.SDK_INT;
    /**
     * ONEfinger and TWOfinger stay true until their step passes, so the one- and two-finger
     * handlers in onTouch each fire only once.
     */
    boolean ONEfinger = true;
    boolean TWOfinger = true;
    boolean twoFingersDetected = false;
    boolean threeFingersDetected = false;
    int msToastDuration = 2000;
    int msDelayAfterToastCloses = 0;
    /**
     * Delay before the final popup is dismissed, counted after completeTest has already called
     * finish.
     */
    private long completeTestAfterClosingPopupMs = 200;

    /**
     * Non-null only while a step's popup is shown; onDiagnosticsResumed checks this to choose
     * which timer to restart.
     */
    private transient CountDownTimer toastTimer;
    private transient Handler handler = new Handler();
    private String TAG = "MultitouchTest";

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the running procedure is a MultitouchTestProcedure, and every later
        // step reads its fields, so this must run first.
        testProcedure = (MultitouchTestProcedure) Test.getCurrentlyRunningTestProcedure();
        // requestWindowFeature must run before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.test_hardware_multi_touch);
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.text_magenta));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        imgView = (ImageView) findViewById(R.id.imageview);
        imgView.setOnTouchListener(this);

        txtSecondsRemaining = (TextView) findViewById(R.id.timer);
        txtBigInstructions = (TextView) findViewById(R.id.txt_multitouch_test_big_instructions);

        // The bitmap is sized to the whole device, so touch coordinates from the full-screen
        // ImageView can be drawn at the same place.
        nScreenWidth = GUIUtils.getDeviceWidth(this);
        nScreenHeight = GUIUtils.getDeviceHeight(this);
        circleRadius = testProcedure.nTouchCircleRadiusPx;
        Logger.info(TAG, "Circle radius is now: " + circleRadius);
        // Needs the views, paint, size and radius set above, because it draws and starts the first
        // step at once.
        createBitmapOrFinish();
    }

    private void createBitmapOrFinish() {
        // Passes the procedure's current bitmap and stores what comes back; a null result means no
        // bitmap is available for drawing.
        testProcedure.bmpCanvas = testProcedure.tryToCreateBitmap(testProcedure.bmpCanvas, nScreenWidth, nScreenHeight,
                Bitmap.Config.ARGB_4444);
        if (testProcedure.bmpCanvas != null) {
            imgView.setImageBitmap(testProcedure.bmpCanvas);
            // The canvas draws straight into the bitmap the ImageView shows, so a draw followed by
            // invalidate updates the screen.
            canvas = new Canvas(testProcedure.bmpCanvas);
            clearCanvas();
            detectOneMoreFinger();
        } else {
            Logger.warn(TAG, "bitmap is null. Show popup and exit.");
            // Marks the result impossible and finishes; the procedure's onActivityResult then
            // reports sWhyImpossible instead of asking the user.
            testProcedure.isResultImpossible = true;
            testProcedure.sWhyImpossible = getString(testProcedure.nPopupBodyId);
            finish();
        }
    }
    
    @Override
    protected void onDiagnosticsPaused() {
        // Pausing cancels the countdown and a running popup timer. Resuming starts the popup timer
        // again, or else a new countdown, each with its full time, not the time that was left.
        stopFingerPressTimer();
        if (toastTimer != null) toastTimer.cancel();
    }

    @Override
    protected void onDiagnosticsResumed() {
        if (toastTimer != null) toastTimer.start();
        else startFingerPressTimer();
    }
    
    private void clearCanvas() {
        // Fills the bitmap with opaque white; invalidate is needed because the ImageView cannot
        // tell that its bitmap's pixels changed.
        canvas.drawARGB(255, 255, 255, 255);
        imgView.invalidate();
    }
    
    /** detect which step are we on, change instructions, start timer */
    private void detectOneMoreFinger() {
        // numFingersToDetect must be 1 to 3, which maps to array indexes 0 to 2.
        txtBigInstructions.setText(INSTRUCTIONS_AT_STEP[numFingersToDetect - 1]);
        startFingerPressTimer();
    }
    
    private void startFingerPressTimer() {
        stopFingerPressTimer();
        // The extra 999 ms offsets the truncating division in onTick: with nTimeoutMsec 10000, the
        // first tick shows 10999/1000 = 10, and later ticks, which arrive a little late, still
        // read 9, 8 and so on instead of one less.
        fingerPressTimer = new CountDownTimer(testProcedure.nTimeoutMsec + 999, 1000) {
            public void onTick(long millisLeft) {
                long secondsLeft = (millisLeft / 1000);
                txtSecondsRemaining.setText("" + secondsLeft);
            }

            public void onFinish() {
                txtSecondsRemaining.setText("0");
                Logger.dbg(TAG, "Timer finished, test failed");
                // In the three-finger step on a device reporting the jazzhand feature, the warning
                // is shown before finishing, but only once per procedure object, because the flag
                // lives there. Either way bWereAllTouchesDetected stays false.
                if (numFingersToDetect == 3 && hasJazzHand() && testProcedure.bDialogMultitouchEnableFirstTime){
                    testProcedure.bDialogMultitouchEnableFirstTime = false;
                    showWarnAndFinish();
                } else {
                    finish();
                }
            }
        };
        fingerPressTimer.start();
    }
    
    private void showWarnAndFinish() {
        if (this != null) {
            GUIUtils.showPopupBtn1(this, R.drawable.bg_popup_neutral, 0, R.string.MULTITOUCH_WARN_BODY, 0,
                    R.string.OK, R.drawable.button_neutral, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GUIUtils.dismissPopup();
                            finish();
                        }
                    });
        }
    }

    private boolean hasJazzHand() {
            // The jazzhand feature constant exists only from Gingerbread on, so older versions
            // report false without asking the package manager.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ?  App.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND) : false;
    }
    
    /**
     * Calling this when no countdown runs does nothing, so it can be used before starting a new
     * one and on pause.
     */
    private void stopFingerPressTimer() {
        if (fingerPressTimer != null) {
            fingerPressTimer.cancel();
            fingerPressTimer = null;
        }
    }
    
    private void startToastTimer() {
        // Only onFinish matters; the empty onTick means the 500 ms interval just paces the timer.
        toastTimer = new CountDownTimer(testProcedure.nPopUpTimeoutMsec, 500) {

            public void onTick(long millisLeft) {
            }

            public void onFinish() {
                // Cleared before branching, so a later pause and resume restarts the step
                // countdown instead of this popup timer.
                toastTimer = null;
                if (threeFingersDetected) {
                    Logger.dbg(TAG, "test complete, threeFingersDetected");
                	completeTestAndClosePopup();
                }else if (twoFingersDetected == true && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    Logger.dbg(TAG, "test complete, twoFingersDetected");
                	completeTestAndClosePopup();
                }else{ 
	                // Zero the canvas
	                clearCanvas();
	                GUIUtils.dismissPopup();
	                // Add the next touch, either DOWN or Pointer_down
	                detectOneMoreFinger();
                }
            }
        };
        toastTimer.start();
    }

    private void completeTestAndClosePopup() {
    	Logger.dbg(TAG, "completeTestAndClosePopup");
		// Hides the instructions and countdown first, then records success and finishes; the popup
		// is dismissed only after completeTestAfterClosingPopupMs.
		clearCanvasHideText();
		completeTest();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				GUIUtils.dismissPopup();
			}
		}, completeTestAfterClosingPopupMs);
	}

	private void clearCanvasHideText() {
		clearCanvas();
		txtBigInstructions.setVisibility(View.GONE);
		txtSecondsRemaining.setVisibility(View.GONE);
	}

	@Override
    public boolean onTouch(View v, MotionEvent event) {
		// Get ID and execute code corresponding to number of fingers
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // The count still includes the pointer being lifted, so lifting the last finger gives
        // ACTION_UP with a count of 1.
        pointCount = event.getPointerCount();
		
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
			Logger.verb(TAG, "Pointer 1 down\n");
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			Logger.dbg(TAG, "Pointer_down");
			break;
		case MotionEvent.ACTION_UP:
			// User lift his or her last finger
			if (pointerId == 0 && ONEfinger == true && pointCount == 1) {
                stopFingerPressTimer();
				ONEfinger =false;
				isTouch[pointerId] = true;
                // drawCircles runs before the storing loop at the end of this method, so it uses
                // positions stored by earlier events of this gesture.
                drawCircles();
				GUIUtils.showPopup(this, R.drawable.bg_popup_neutral, R.string.MULTITOUCH_1_FINGER_OK, 0, R.drawable.status_ok);
			    // Set now but read only when the popup timer ends and detectOneMoreFinger shows
			    // the next instruction.
			    numFingersToDetect = 2;
                startToastTimer();
			}
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
		    Logger.info(TAG, "Pointer 2 down");
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The second step passes when one of two fingers (id 0 or 1) lifts after step one. For
			// example, with two fingers down, lifting one gives ACTION_POINTER_UP with a count of
			// 2.
			if (pointerId <=1 && pointCount == 2 && TWOfinger==true && ONEfinger == false) {
                stopFingerPressTimer();
				TWOfinger =false;
				// Slot 1 is marked whichever finger lifted; with slot 0 set in step one, this
				// draws circles at the positions of ids 0 and 1.
				isTouch[1]  = true;
                drawCircles();
				GUIUtils.showPopup(this, R.drawable.bg_popup_neutral, R.string.MULTITOUCH_2_FINGER_OK, 0, R.drawable.status_ok);
				twoFingersDetected = true;
			    numFingersToDetect = 3;
                startToastTimer();
			} else if (pointerId <=2 && pointCount == 3 && TWOfinger == false && ONEfinger == false) {
                stopFingerPressTimer();
				threeFingersDetected = true;
				isTouch[2]  = true;
                drawCircles();
				GUIUtils.showPopup(this, R.drawable.bg_popup_neutral, R.string.MULTITOUCH_3_FINGER_OK, 0, R.drawable.status_ok);
                startToastTimer();
			}
			break;
		case MotionEvent.ACTION_POINTER_3_DOWN:
		    Logger.warn(TAG, "Pointer 3 down");
			break;
		}
		if (pointCount <= max_touch) {
			for (int i = 0; i < pointCount; i++) {
				id = event.getPointerId(i);
				// Casting to int drops fractional pixels before the value is stored back as a
				// float.
				x[id] = (int) event.getX(i);
				y[id] = (int) event.getY(i);
			}
		}
		// Returning true consumes ACTION_DOWN, so Android keeps sending this listener the rest of
		// the gesture, including the pointer-up events the steps rely on.
		return true;
	}

	private void drawCircles() {
	    // Draws as many circles as the leading isTouch slots that are set, checking three, then
	    // two, then one.
	    if (isTouch[0] && isTouch[1] && isTouch[2]) {
	        drawThreeCircles(x[0], y[0], x[1], y[1], x[2], y[2]);
            Logger.dbg(TAG, "drawThreeCircles");
	    }else if (isTouch[0] && isTouch[1]) {
            drawTwoCircles(x[0], y[0], x[1], y[1]);
            Logger.dbg(TAG, "drawTwoCircles");
	    } else if (isTouch[0]) {
            drawOneCircle(x[0], y[0]);
            Logger.dbg(TAG, "drawOneCircle");
        } else  {
	        Logger.error(TAG, "call to drawCircles, but no touch detected");
	    }
	}
	
    private void drawThreeCircles(float x1, float y1, float x2, float y2, float x3, float y3) {
        // Each draw helper clears first, so the canvas shows only the circles for the step just
        // passed.
        clearCanvas();
        canvas.drawCircle(x1, y1, circleRadius, paint);
        canvas.drawCircle(x2, y2, circleRadius, paint);
        canvas.drawCircle(x3, y3, circleRadius, paint);
    }
    
    
    private void drawTwoCircles(float x1, float y1, float x2, float y2) {
        clearCanvas();
        canvas.drawCircle(x1, y1, circleRadius, paint);
        canvas.drawCircle(x2, y2, circleRadius, paint);
    }

    private void drawOneCircle(float x1, float y1) {
        clearCanvas();
        canvas.drawCircle(x1, y1, circleRadius, paint);
    }


    private void completeTest() {
        // onActivityResult reads this flag to pass the test; only the completion path in the popup
        // timer sets it.
        testProcedure.bWereAllTouchesDetected = true;
        finish();
    }

}
