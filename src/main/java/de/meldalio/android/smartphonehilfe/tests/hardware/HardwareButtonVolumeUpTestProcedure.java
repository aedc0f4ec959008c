/*
 * Sets up the shared hardware-button test for the volume-up key. initializeParams, run by the base
 * runTest before each attempt, sets KEYCODE_VOLUME_UP with its own instruction and timeout texts
 * and image. initialize reads the press timeout.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.view.KeyEvent;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Defines the volume-up button test configuration. The necessary parameters are: time to press the button.
 *
 */
public class HardwareButtonVolumeUpTestProcedure extends HardwareButtonTestProcedure 
{
    private static final long serialVersionUID = -8865696164580327394L;
    
    protected int imgIconId = R.drawable.test_button_vol_up;
    
    @Override
    protected void initializeParams() 
    {
        nInstructionsMessageResId = R.string.VOLUME_UP_BUTTON_INSTRUCTIONS_MESSAGE;
        nNeededKeyCode = KeyEvent.KEYCODE_VOLUME_UP;
        nTimeoutMessageResId = R.string.VOLUME_UP_BUTTON_TIMEOUT_MESSAGE;
        nInstructionActionImage = imgIconId;
    }

    @Override
    public void initialize(Attributes atts) 
    {
        // The timeout is read in milliseconds; a value that is not a number makes Long.valueOf
        // throw NumberFormatException here.
        nTimeoutToPressButton = Long.valueOf(XMLUtils.getAttribute(atts, "timeout", "TestHardwareButtonVolumeUp"));
    }

    @Override
    public int getTestImgIconId() 
    {
        return imgIconId;
    }
}
