/*
 * Configures and starts the multitouch test and turns its outcome into a result. initialize reads
 * the countdown time, the popup time and the circle size from XML attributes and converts the size
 * into pixels. runTest checks that the device reports multitouch, shows instructions and starts
 * MultitouchTestActivity. That activity reads the radius, timeouts and warning flag from this
 * object, stores its bitmap here and sets bWereAllTouchesDetected or the impossible fields.
 * onActivityResult frees the bitmap and reports impossible, a pass, or a question to the user.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class MultitouchTestProcedure extends TelekomTestProcedure {
	private static final long serialVersionUID = -3057374479253436471L;
	/**
	 * Set to true by the activity only when every required step passes.
	 */
	boolean bWereAllTouchesDetected = false;
    // percents of width
    private int nPercentOfScreenWidth = 12;
	private static final int REQUEST_CODE = 1167;
	/**
	 * Default used until computeCircleRadiusInPixels replaces it during initialize.
	 */
	int nTouchCircleRadiusPx = 50;
    long nTimeoutMsec;
    long nPopUpTimeoutMsec;
	protected int imgIconId = R.drawable.test_multitouch;
	private String TAG = "MultitouchProcedure";
    /**
     * Created through the activity and released in onActivityResult.
     */
    Bitmap bmpCanvas;
    /**
     * Once set to false by the activity, the jazzhand warning is not shown again for this
     * procedure object.
     */
    boolean bDialogMultitouchEnableFirstTime = true;

    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }

    @Override
	public void initialize(Attributes attrs) {
        // Long.valueOf and Integer.valueOf throw NumberFormatException when an attribute is not
        // numeric.
        nTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(attrs, "timeout_msec", "TestMultitouch"));
        nPopUpTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(attrs, "popup_timeout_msec", "TestMultitouch"));
        nPercentOfScreenWidth = Integer.valueOf(XMLUtils.getAttribute(attrs, "percent_screen_width_as_circle_radius", "TestMultitouch"));
        computeCircleRadiusInPixels();
    }

	@Override
	public void onNestedXMLElementStarted(String qName, Attributes attrs) {
		
	}
	
	@Override
	public void onNestedXMLElementEnded(String qName) {
		
	}
	
	private void computeCircleRadiusInPixels() {
        int width = App.get().nDisplayWidth;
        // Integer division truncates: 12 percent of a 1080 px wide display is 12960 / 100 = 129
        // px.
        nTouchCircleRadiusPx = (nPercentOfScreenWidth * width) / 100;
	}

	@Override
	public void verify() throws ConfigurationException {
        // Rejects a zero or negative percent and timeout after initialize has parsed them.
        if (nPercentOfScreenWidth <= 0) throw new ConfigurationException("touch_circle_radius must be >0!");
        if (nTimeoutMsec <= 0) throw new ConfigurationException("timeout_msec must be >0");
	}
	
	@Override
    public void runTest() {
        // Without the multitouch system feature, the activity is never started and the result is
        // impossible.
        if (isMultitouchSupported()) {
            showInstructions(R.string.MULTITOUCH_START_MESSAGE, imgIconId, R.string.CONTINUE, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    gui.startActivityForResult(new Intent(gui, MultitouchTestActivity.class), REQUEST_CODE);
                }
            });
        } else {
            onResultImpossible(App.get().getString(R.string.MULTITOUCH_FEATURE_NOT_FOUND));
        }
	}
	
    @Override
    protected void initializeTransientFields() {
    }
    
    private boolean isMultitouchSupported() {
    	return App.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }
    
    @Override
    protected void onActivityResult(int requestCode, Intent data) {
        Logger.dbg(TAG, "onActivityResult");
        if (REQUEST_CODE == requestCode) {
            // Recycling before the result branches frees the pixel memory on every outcome; the
            // isRecycled check avoids recycling twice.
            if (bmpCanvas != null && !bmpCanvas.isRecycled()) {
                bmpCanvas.recycle();
                Logger.verb(TAG, "Bitmap recycled onActivityResult");
            }
            if (isResultImpossible) {
                onResultImpossible(sWhyImpossible);
                Logger.warn(TAG, sWhyImpossible);
            } else {
                // A countdown that ran out leaves the flag false, so the user is asked for
                // feedback instead of the test failing on its own.
                if (!bWereAllTouchesDetected) {
                    askUserFeedbackSkipOrBad(R.string.MULTITOUCH_FEEDBACK_Q, R.string.NO, R.string.YES);
                } else {
                    completeTest(true);
                }
            }
        }
    }

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}

}
