/*
 * Sets up the shared hardware-button test for the volume-down key. The base runTest calls
 * initializeParams on every run to set KEYCODE_VOLUME_DOWN and the volume-down texts and image.
 * initialize supplies the milliseconds the user has to press.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.view.KeyEvent;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Defines the volume-down button test configuration. The necessary parameters are: time to press the button.
 *
 */
public class HardwareButtonVolumeDownTestProcedure extends HardwareButtonTestProcedure 
{
    private static final long serialVersionUID = 410836893181663249L;
    
    protected int imgIconId = R.drawable.test_button_vol_down;    
    
    @Override
    protected void initializeParams() 
    {
        nInstructionsMessageResId = R.string.VOLUME_DOWN_BUTTON_INSTRUCTIONS_MESSAGE;
        nNeededKeyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
        nTimeoutMessageResId = R.string.VOLUME_DOWN_BUTTON_TIMEOUT_MESSAGE;
        nInstructionActionImage = imgIconId;
    }

    @Override
    public void initialize(Attributes atts) 
    {
        // Long.valueOf throws NumberFormatException for a non-numeric timeout; the base verify
        // accepts any number, including zero or negative values.
        nTimeoutToPressButton = Long.valueOf(XMLUtils.getAttribute(atts, "timeout", "TestHardwareButtonVolumeDown"));
    }

    @Override
    public int getTestImgIconId() 
    {
        return imgIconId;
    }
}
