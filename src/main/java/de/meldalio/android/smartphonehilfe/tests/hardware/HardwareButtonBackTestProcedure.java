/*
 * Sets up the shared hardware-button test for the back key. initializeParams, called by the base
 * runTest at the start of each run, fills in the back-key code, the instruction and timeout
 * messages and the back-button image. initialize reads the wait time.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.view.KeyEvent;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Defines the back button test configuration.
 *
 */
public class HardwareButtonBackTestProcedure extends HardwareButtonTestProcedure 
{
    private static final long serialVersionUID = -5412616423338129994L;
    
    protected int imgIconId = R.drawable.test_button_back;
    
    @Override
    protected void initializeParams() 
    {
        nInstructionsMessageResId = R.string.BACK_BUTTON_INSTRUCTIONS_MESSAGE;
        nNeededKeyCode = KeyEvent.KEYCODE_BACK;
        nTimeoutMessageResId = R.string.BACK_BUTTON_TIMEOUT_MESSAGE;
        nInstructionActionImage = imgIconId;
    }

    /**
     * The timeout attribute is in milliseconds; Long.valueOf throws NumberFormatException when it
     * is not numeric.
     */
    @Override
    public void initialize(Attributes atts) 
    {
        //read timeout value
        nTimeoutToPressButton = Long.valueOf(XMLUtils.getAttribute(atts, "timeout", "TestHardwareButtonBack"));
    }

    @Override
    public int getTestImgIconId() 
    {
        return imgIconId;
    }
}
