/*
 * Full-screen activity for the wipe test: a cover bitmap filled with the overlay colour sits over
 * the screen, and accepted touches clear circles in it. State is shared with the running
 * WipeDisplayTestProcedure through its fields. This activity creates bmpCover, sets and decrements
 * nUnrevealedPixels and, if no bitmap can be made, sets isResultImpossible and sWhyImpossible,
 * which the procedure reads in onActivityResult. The activity finishes itself on timeout, after
 * the success popup, or at once when no bitmap can be made. The countdown is stopped on pause, on
 * destroy and on success.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

public class WipeDisplayTestActivity extends TestProcedureActivity implements
		View.OnTouchListener {

	private WipeDisplayTestProcedure testProcedure;

	private ImageView imgCoverLayer;
	private TextView txtTimer;
	/**
	 * One flag per screen pixel, so that each pixel lowers nUnrevealedPixels only once however
	 * often it is wiped.
	 */
	private boolean[][] aabIsRevealed;

	private int nScreenWidth;
	private int nScreenHeight;
	private int nBottom;
	private int nTop;
	private int nFalloffDistSq;
	private int radius;
	/**
	 * Last accepted touch point, starting at (0,0); isTouchFarEnough measures new touches against
	 * it.
	 */
	private int farEnoughX;
	private int farEnoughY;

	private transient CountDownTimer timerCountdown;
	private transient Handler handler;
	boolean bAlreadyReportingSuccess = false;
	private float percentScreenWidthAsTouchTolerance = 10;
	
	private String TAG = "WipeDisplayTest";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.test_hardware_wipe_display);

		testProcedure = (WipeDisplayTestProcedure) Test
				.getCurrentlyRunningTestProcedure();

		imgCoverLayer = (ImageView) findViewById(R.id.img_wipe_display_cover);
		imgCoverLayer.setOnTouchListener(this);

		txtTimer = (TextView) findViewById(R.id.txt_wipe_display_timer);

		nScreenWidth = GUIUtils.getDeviceWidth(this);
		nScreenHeight = GUIUtils.getDeviceHeight(this);

		// Radius in pixels, precomputed by the procedure from its screen-width percentage.
		radius = testProcedure.nTouchCircleRadiusPx;
		Logger.info(TAG,"Circle radius is now: " + radius);
		
		createBitmapOrFinish();
	}

	private void createBitmapOrFinish() {
		// The previous bitmap is passed along, and a null result is treated as failure.
		testProcedure.bmpCover = testProcedure.tryToCreateBitmap(
				testProcedure.bmpCover, nScreenWidth, nScreenHeight,
				Bitmap.Config.ARGB_4444);

		if (testProcedure.bmpCover != null) {
			initializeTest();
			startTimeoutTimer();
		} else {
			Logger.warn(TAG,"bitmap is null. Show popup and exit.");
			// Marks the run impossible with the procedure's popup text; after finish, the
			// procedure's onActivityResult reports this reason instead of asking the user.
			testProcedure.isResultImpossible = true;
			testProcedure.sWhyImpossible = getString(testProcedure.nPopupBodyId);
			finish();
		}
	}

	private void initializeTest() {

		Canvas canvasTemp = new Canvas(testProcedure.bmpCover);
		canvasTemp.drawColor(testProcedure.nOverlayColor);

		imgCoverLayer.setImageBitmap(testProcedure.bmpCover);

		// Sized [height][width] to match the [y][x] indexing.
		aabIsRevealed = new boolean[nScreenHeight][nScreenWidth];
		// Starts the countdown at the full screen area, e.g. 1080 x 1920 gives 2073600 pixels.
		testProcedure.nUnrevealedPixels = nScreenWidth * nScreenHeight;

		handler = new Handler();
	}



	@Override
	public void onDestroy() {
		// Stops the countdown first so that its onFinish cannot call finish on an activity that is
		// already being destroyed.
		cleanUp();
		super.onDestroy();
	}

	private void cleanUp() {
		stopTimeoutTimer();
	}

	private void stopTimeoutTimer() {
		if (timerCountdown != null) {
			timerCountdown.cancel();
			timerCountdown = null;
		}
	}

	private void startTimeoutTimer() {
		stopTimeoutTimer();

		// One second is added so the integer-second display starts near the configured value. With
		// 10000 ms the timer runs for 11000 ms and its first tick shows about 10 instead of 9.
		timerCountdown = new CountDownTimer(testProcedure.nTimeoutMsec + 1000,
				1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				txtTimer.setText("" + millisUntilFinished / 1000);
			}

			@Override
			public void onFinish() {
				onTimeout();
			}
		};

		timerCountdown.start();
	}

	/**
	 * May finish with pixels still covered; the procedure then sees nUnrevealedPixels > 0 and asks
	 * the user.
	 */
	private void onTimeout() {
		cleanUp();
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		onPixelTouched((int) event.getX(), (int) event.getY());
		return true;
	}

	private boolean isTouchFarEnough(int nX, int nY) {
		boolean far;
		
		// The tolerance is 10 % of the device width, e.g. 108 px on a 1080 px wide screen. A touch
		// closer than that to the last accepted point is ignored, and squared distances are
		// compared to avoid a square root.
		double tol = (this.percentScreenWidthAsTouchTolerance / 100.0F) *
				GUIUtils.getDeviceWidth(DiagnosticsActivity.get());
		int dx = farEnoughX - nX;
		int dy = farEnoughY - nY;
		int distSqFromPrevious = dx*dx + dy*dy; 
		
		if (distSqFromPrevious < tol*tol) {
			//not far enough
			far = false;
		} else {
			//we got far enough
			farEnoughX = nX;
			farEnoughY = nY;
			far = true;
		}
		
		return far;
	}
	
	private void onPixelTouched(int nX, int nY) {

		// Success is only noticed on the touch event after the count reaches zero. The flag keeps
		// later events from showing the popup twice and stops further wiping.
		if (testProcedure.nUnrevealedPixels <= 0
				&& !bAlreadyReportingSuccess) {
			bAlreadyReportingSuccess = true;
			onAllPixelsUncovered();
		} else {
			if (isTouchFarEnough(nX, nY)) {
				
				if (!bAlreadyReportingSuccess) {
					doOnPixelTouched(nX, nY);
					// Setting the bitmap again makes the ImageView show the changed pixels.
					imgCoverLayer.setImageBitmap(testProcedure.bmpCover);
				}
			}
		}
	}

	private void doOnPixelTouched(final int mx /* middle x */,
			final int my /* middle y */) {
		try {
			// render circle around pixel
			nTop = Math.max(0, my - radius);
			// Rows are clipped to the screen so that array and bitmap indices stay in range.
			nBottom = Math.min(nScreenHeight - 1, radius + my);
			int nFalloffDist = radius - testProcedure.nBorderThickness;
			nFalloffDistSq = nFalloffDist * nFalloffDist;

			for (int nPixelY = nTop; nPixelY <= nBottom; nPixelY++) {
				// Half-width of the circle on this row: with radius 100 and a row 60 above the
				// centre, sqrt(10000 - 3600) = 80, so columns mx-80 to mx+80 are processed.
				int dx = (int) Math.sqrt(radius * radius - (my - nPixelY)
						* (my - nPixelY));
				int nLeft = Math.max(mx - dx, 0);
				int nRight = Math.min(mx + dx, nScreenWidth - 1);

				for (int nPixelX = nLeft; nPixelX <= nRight; nPixelX++) {
					checkPixel(mx, my, nPixelX, nPixelY);
				}
			}
		} catch (final Throwable e) {
			Logger.error(TAG, "error while processing onTouch: " 
					+ e.getMessage(),e);

			// show popup
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						GUIUtils.showPopupBtn1(WipeDisplayTestActivity.this, R.drawable.bg_popup_bad,
								WipeDisplayTestActivity.this.getString(R.string.ERROR),
								"Error: " + e.getMessage(), R.drawable.status_problem,
								WipeDisplayTestActivity.this.getString(R.string.OK), R.drawable.button_neutral,
								new View.OnClickListener() {
	
									@Override
									public void onClick(View v) {
										GUIUtils.dismissPopup();
									}
								});
					} catch (Throwable e) {
						Logger.error(TAG, "can't show error popup",e);
					}
				}
			});

		}
	}

	private void checkPixel(int nX, int nY, int nPixelX, int nPixelY) {
		int nDistFromTouchedSq = (nPixelY - nY) * (nPixelY - nY) + (nPixelX - nX)
				* (nPixelX - nX);

		// Every pixel inside the circle counts as revealed, including those in the border ring.
		if (!aabIsRevealed[nPixelY][nPixelX]) {
			aabIsRevealed[nPixelY][nPixelX] = true;
			testProcedure.nUnrevealedPixels--;
		}

		// Pixels closer than the radius minus the border thickness become transparent, e.g. radius
		// 100 and border 10 clear everything within 90 px.
		if (nDistFromTouchedSq < nFalloffDistSq) {
			testProcedure.bmpCover.setPixel(nPixelX, nPixelY, Color.TRANSPARENT);
		} else {
			int nCurColor = testProcedure.bmpCover.getPixel(nPixelX, nPixelY);
			// Alpha is the top byte of the ARGB colour. Ring pixels get the border colour only
			// while still covered, so the ring never re-covers an area wiped earlier.
			final int nCurColorAlpha = (nCurColor >> 24) & 0xff;

			if (nCurColorAlpha > 0) {
				testProcedure.bmpCover.setPixel(nPixelX, nPixelY,
						testProcedure.nBorderColor);
			}
		}
	}

	private void onAllPixelsUncovered() {
		GUIUtils.showPopup(this, R.drawable.bg_popup_neutral,
				R.string.WIPE_DISPLAY_OK_MESSAGE, 0, R.drawable.status_ok);
		// Stopping the countdown keeps the timeout from finishing the activity while the success
		// popup is shown.
		stopTimeoutTimer();
		Logger.dbg(TAG,"onAllPixelsUncovered");

		//give user a sec to see results and then completeTest
		closePopupAndCompleteTestAfter(testProcedure.nPopupDuration);
	}

	@Override
	protected void onDiagnosticsPaused() {
		stopTimeoutTimer();
	}

	@Override
	protected void onDiagnosticsResumed() {
		// A new countdown starts with the full timeout, not with the time left before the pause.
		startTimeoutTimer();
	}

	/**
	 * Uses the handler created in initializeTest, which has always run before a touch can lead
	 * here.
	 */
	private void closePopupAndCompleteTestAfter(long msDelay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				GUIUtils.dismissPopup();
				cleanUp();
				finish();
			}
		}, msDelay);
	}
}
