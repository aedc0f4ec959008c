/*
 * Sets up the shared hardware-button test for the menu key. Each run of the base runTest calls
 * initializeParams, which sets KEYCODE_MENU as the expected key and picks the menu messages and
 * image. initialize reads the timeout.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.view.KeyEvent;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * Defines the menu button test configuration. The necessary parameters are: time to press the button.
 *
 */
public class HardwareButtonMenuTestProcedure extends HardwareButtonTestProcedure 
{
    private static final long serialVersionUID = -6971989021897864011L;
    
    protected int imgIconId = R.drawable.test_button_menu;
    
    @Override
    protected void initializeParams() 
    {
        nInstructionsMessageResId = R.string.MENU_BUTTON_INSTRUCTIONS_MESSAGE;
        nNeededKeyCode = KeyEvent.KEYCODE_MENU;
        nTimeoutMessageResId = R.string.MENU_BUTTON_TIMEOUT_MESSAGE;
        nInstructionActionImage = imgIconId;
    }

    @Override
    public void initialize(Attributes atts) 
    {
        // A non-numeric value makes Long.valueOf throw NumberFormatException; the base verify
        // checks nothing, so even zero is accepted.
        nTimeoutToPressButton = Long.valueOf(XMLUtils.getAttribute(atts, "timeout", "TestHardwareButtonMenu"));
    }

    @Override
    public int getTestImgIconId() 
    {
        return imgIconId;
    }
}
