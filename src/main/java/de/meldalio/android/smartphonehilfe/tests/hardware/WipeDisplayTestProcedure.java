/*
 * Configures and launches the wipe test, then judges it from the state that
 * WipeDisplayTestActivity leaves behind. initialize reads colours, border thickness, timeout,
 * popup duration and a radius given as a percentage of the display width, which it converts to
 * pixels. verify rejects a non-positive percentage or timeout. runTest shows instructions whose
 * Continue button starts the activity. onActivityResult frees the cover bitmap and then decides
 * between impossible, asking the user, or passing.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class WipeDisplayTestProcedure extends TelekomTestProcedure {

	Bitmap bmpCover;
	/**
	 * Set to the full pixel count and decremented by the activity; zero or less at the end means
	 * the whole screen was wiped.
	 */
	int nUnrevealedPixels;
	private static final long serialVersionUID = -3538011671570550302L;
	private static final int REQUEST_CODE = 4238;

	private String TAG = "WipeDisplayTestProcedure";

	int nOverlayColor = Color.BLACK;
	int nBorderColor = Color.WHITE;
	int nBorderThickness = 10;
	int nTouchCircleRadiusPx = 100;
	private int nPercentOfScreenWidth = 25;
	long nTimeoutMsec = 10000;
	protected int imgIconId = R.drawable.test_wipe;
	public long nPopupDuration = 2000;

	
	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	public void initialize(Attributes atts) {
		String sOverlayColor = XMLUtils.getAttribute(atts, "overlay_color",
				"WipeDisplayTest");
		// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
		// IllegalArgumentException on anything it cannot parse.
		nOverlayColor = Color.parseColor(sOverlayColor);

		String sBorderColor = XMLUtils.getAttribute(atts, "border_color",
				"WipeDisplayTest");
		nBorderColor = Color.parseColor(sBorderColor);

		nBorderThickness = Integer.valueOf(XMLUtils.getAttribute(atts,
				"border_thickness_px", "WipeDisplayTest"));

		nTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(atts, "timeout",
				"WipeDisplayTest"));

		String sPopupDurationMsec = XMLUtils
				.getAttribute(atts, "popup_timeout_msec", "TestMultitouch");
		this.nPopupDuration = Long.valueOf(sPopupDurationMsec);
		
		nPercentOfScreenWidth = Integer.valueOf(XMLUtils.getAttribute(atts,
				"percent_screen_width_as_circle_radius", "WipeDisplayTest"));
		
		this.computeCircleRadiusInPixels();
	}
	
	private void computeCircleRadiusInPixels() {
		int width = App.get().nDisplayWidth;
		// Multiplying before dividing keeps integer precision: 25 % of 1080 gives 25 * 1080 / 100
		// = 270 px.
		nTouchCircleRadiusPx = nPercentOfScreenWidth * width / 100;
	}

	@Override
	public void onNestedXMLElementStarted(String localName, Attributes atts) {
	}

	@Override
	public void onNestedXMLElementEnded(String localName) {
	}

	@Override
	public void verify() throws ConfigurationException {
		if (nPercentOfScreenWidth <= 0)
			throw new ConfigurationException("touch_circle_radius must be >0!");

		if (nTimeoutMsec <= 0)
			throw new ConfigurationException("timeout must be >0!");
	}

	@Override
	protected void runTest() {
		showInstructions(R.string.WIPE_DISPLAY_INSTRUCTIONS_MESSAGE, imgIconId,
				R.string.CONTINUE, new View.OnClickListener() {
					public void onClick(View v) {
						gui.startActivityForResult(new Intent(gui,
								WipeDisplayTestActivity.class), REQUEST_CODE);
					}
				});
	}
	
	@Override
	protected void initializeTransientFields()
	{
		
	}

	@Override
	protected void onActivityResult(int requestCode, Intent data) {
		Logger.dbg(TAG,"onActivityResult");
		if (requestCode == REQUEST_CODE) {

			if (bmpCover != null) {
				// Recycling frees the bitmap's pixel memory; the bitmap must not be drawn after
				// this.
				bmpCover.recycle();

				Logger.verb(TAG,"Bitmap recycled onActivityResult");
			}

			if (this.isResultImpossible) {
				onResultImpossible(sWhyImpossible);
				Logger.warn(TAG,sWhyImpossible);
			} else {
				// Pixels left covered mean the activity ended before the screen was fully wiped,
				// such as by timeout, so the user is asked whether to skip or fail; a fully wiped
				// screen passes directly.
				if (nUnrevealedPixels > 0) {
					askUserFeedbackSkipOrBad(R.string.WIPE_DISPLAY_TIMEOUT_Q,
							R.string.NO, R.string.YES);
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
