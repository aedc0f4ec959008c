/*
 * Configures and drives the broken-pixel check. initialize reads two colors and a swap delay from
 * XML attributes. runTest shows instructions whose button opens BrokenPixelsTestActivity, and that
 * activity's result triggers a good/bad question. The activity reads nColor1, nColor2 and
 * nColorSwapDelayMsec directly from this object, so it sees the parsed values only after
 * initialize has run; before that they are 0, 0 and 2000.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Test on defective pixels on the display.
 */
public class BrokenPixelsTestProcedure extends TelekomTestProcedure {
	
	private static final long serialVersionUID = 4757123752209217429L;
	private static final int REQUEST_SHOW_COLORED_SCREENS = 0x283;
	protected int imgIconId = R.drawable.test_broken_pixels;

    int nColor1=0, nColor2=0;
    long nColorSwapDelayMsec=2000;

    @Override
    public void initialize(Attributes atts){
		// Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException for
		// an unknown string; Long.valueOf below throws NumberFormatException for non-numeric text.
		nColor1 = Color.parseColor(XMLUtils.getAttribute(atts, "color1", "TestBrokenPixels"));
		nColor2 = Color.parseColor(XMLUtils.getAttribute(atts, "color2", "TestBrokenPixels"));
		nColorSwapDelayMsec = Long.valueOf(XMLUtils.getAttribute(atts, "color_swap_delay_msec", "TestBrokenPixels"));
    }

    @Override
	public void onNestedXMLElementStarted(String localName, Attributes atts){}

    @Override
	public void onNestedXMLElementEnded(String localName){}

	@Override
	public void verify() throws ConfigurationException {
	}

	@Override
	public void abort() {
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	protected void initializeTransientFields() {
	}
	
	@Override
	protected void runTest() {
		showInstructions(R.string.BROKEN_PIXEL_INSTRUCTIONS_MESSAGE, imgIconId, R.string.CONTINUE, new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				// Disabling Continue keeps a second tap from starting the color activity twice.
				gui.btnContinue.setEnabled(false);
				gui.startActivityForResult(new Intent(gui, BrokenPixelsTestActivity.class), REQUEST_SHOW_COLORED_SCREENS);
			}
		});
	}

	@Override 
	protected void onActivityResult(int requestCode, Intent data){
		if(REQUEST_SHOW_COLORED_SCREENS == requestCode){
			// Only the request code is checked, so results of other activities started from the
			// same gui are ignored; the result code and data are not examined.
			askUserFeedbackGoodOrBad(R.string.BROKEN_PIXEL_FEEDBACK_Q, R.string.NO, R.string.YES);
		}
	}
	
	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}
	
}
