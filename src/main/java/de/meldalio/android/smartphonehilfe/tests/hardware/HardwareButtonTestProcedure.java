package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.os.Handler;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * Defines a test procedure configuration. Encompasses the test parameters and annotates the test result
 * with the test name.<br/><br/>
 * The test procedure checks that the button was pressed by the user. To do this, the following steps should be followed:<br/>
 * <ol>
 *  <li>Initialize the necessary resources used during the test. This is defined in "initializeParams()".</li>
 *  <li>Set all the flags and timers to the default values so that the tests can handle being repeated.</li>
 *  <li>Display the info message with the button picture.</li>
 *  <li>Schedule the timeout check. Nothing else happens until a button is pressed.</li>
 *  <li>If the button pressed is correct (defined in "nNeededKeyCode"), then display a success message and
 *  disable the button listener. If it is not the correct button, display a warning and schedule 
 *  a new button press timeout.</li>
 *  <li>Dismiss the popup with the feedback message and send the test's result.</li>
 * </ol>
 * 
 * This class implements the methods of the base class, as well as the specific functionality to handle
 * the button pressing.
 * 
 */
public abstract class HardwareButtonTestProcedure extends TelekomTestProcedure 
{
    
    private static final long serialVersionUID = -8867116896429945580L;
    
    /** The resource id of the message displayed when the test begins. */
    protected int nInstructionsMessageResId;    
    /** Key code of the needed key. */
    protected int nNeededKeyCode;
    /** Time in milliseconds to wait for the user to press the button. */
    protected long nTimeoutToPressButton;
    /** The resource id of the message that is displayed if the user has not pressed the button
     *  in the specified time.
     */
    protected int nTimeoutMessageResId;
    /** The resource id of the image displayed in the test activity */
    protected int nInstructionActionImage;      
    
    /** Duration of the popup in milliseconds */
    private long nPopupDuration = 2000;
    /** Time the test completion action will be executed after the popup is dismissed. */
    private long msCompleteTestAfterClosingPopup = 100;
    /** Number of times the user has pressed the wrong button.
     * If this number reaches the limit, skip the test.
     */
    private long nTimesWrongButtonPressed = 0;    
    /** Flag indicating if the test was successful */
    private boolean isTestSuccessful = false;
    /** Flag used to enable/disable the button listener */
    private boolean isBtnListenerEnabled = true;
    /** Handler used to control the execution of the runnables. */
    private transient Handler handler;    
    /** Runnable to dismiss the popup and send the result of the test */
    private transient Runnable runClosePopupAndTestCompletion;
    /** Runnable to dismiss the popup and skip the test */
    private transient Runnable runClosePopupAndTestSkip;
    /** Runnable to dismiss the popup and wait for a button press. */
    private transient Runnable runClosePopupScheduleButtonTimeout;
    /** Runnable executed after the timeout to pressing the button expires. */
    private transient Runnable runButtonPressTimeout;
    
    private String TAG = "SmarphoneHilfe/HardwareButtonTest";
    
    @Override
    protected boolean isConfigurationObligatory() 
    {
        // Configuration is required because every subclass reads its timeout from the XML
        // attributes.
        return true;
    }    
    
    @Override
    public void initialize(Attributes atts) 
    {
        //empty, overridden by subclass
    }

    /** Method left blank as the subclasses do not need these elements. */
    @Override
    public void onNestedXMLElementStarted(String localName, Attributes atts) 
    {
        //empty
    }
    
    /** Method left blank as the subclasses do not need these elements. */
    @Override
    public void onNestedXMLElementEnded(String localName) 
    {
        //empty
    }
    
    @Override
    public void verify() throws ConfigurationException 
    {
        //empty, nothing to verify
    }
    
    /** Initializes the subclass parameters via "initializeParams", resets the test state,
     * schedules the timeout and shows the instructions.
     **/
    @Override
    protected void runTest() 
    {
        // Parameters come first because the instructions use them. The reset must precede
        // scheduling, since resetHandlers removes every pending runnable, including a freshly
        // posted timeout.
        initializeParams();
        resetTestStateOnRepeat();
        scheduleButtonPressTimeout();
        showInstructionsWithoutActionButton(nInstructionsMessageResId, nInstructionActionImage);
    }

    /** Reset test state to start tests after it was already performed. */
    private void resetTestStateOnRepeat()
    {
    	resetHandlers();
    	isBtnListenerEnabled = true;
        isTestSuccessful = false;
        nTimesWrongButtonPressed = 0;
    }

    /** Reset handlers to make them ready for the OS possible pause/resume procedure. */
    private void resetHandlers()
    {
    	// Passing null drops every pending runnable of this handler: the timeout, popup closing
    	// and the delayed completion. The handler exists only after initializeTransientFields.
    	handler.removeCallbacksAndMessages(null);
    }

    /** Method filled out by the subclass. The following parameters must be set:<br />
     * 1. nInstructionsMessageResId<br />
     * 2. nNeededKeyCode<br />
     * 3. nTimeoutMessageResId
     * 4. instructionActionImage
     **/
    protected abstract void initializeParams() ;

    /** Checks if the pressed button is the one expected. If it is correct, show popup confirming this
     * and complete test after the popup is dismissed. If it is not correct, display popup saying so,
     * increase wrong button press count and schedule new test after popup is dismissed.<br />
     * If the push button does not match the expected, returns false so that the system will handle it.
     */
    @Override
    protected boolean onKeyDown(int keyCode) 
    {
        if(isBtnListenerEnabled)                            
        {
        	// Any press while enabled cancels the pending timeout. After a wrong key, a new
        	// timeout starts only once the popup is closed.
        	resetHandlers();
            if(nNeededKeyCode == keyCode) //user clicked right button
            {
                isTestSuccessful = true;
                // Disabled so further presses during the popup return false and cannot restart the
                // flow.
                isBtnListenerEnabled = false;
                GUIUtils.showPopup(gui, R.drawable.bg_popup_neutral, 
                                R.string.TEST_HARDWARE_BUTTON_SUCCESS, 0, R.drawable.status_ok);
                closePopupAndCompleteTestAfter(nPopupDuration);
            } 
            else //user clicked wrong button
            {
                GUIUtils.showPopup(gui, R.drawable.bg_popup_neutral, 
                                R.string.TEST_HARDWARE_BUTTON_WRONG_BUTTON, 0, R.drawable.status_warning);
                checkIfTooManyWrongTries();
                return false;
            }
            return true;
        }
        return false;
    }
    
    /** Increase "wrong button press" counter. If it is equal or greater than 5, then skip the test.
     * Otherwise, schedule a button press timeout.
     */
    private void checkIfTooManyWrongTries()
    {
        nTimesWrongButtonPressed ++;
        // Presses 1 to 4 reschedule; the fifth wrong press skips the test. With the 2000 ms popup,
        // the skip happens two seconds later.
        if(nTimesWrongButtonPressed >= 5) {
            isBtnListenerEnabled = false;
            closePopupAndSkipTestAfter(nPopupDuration);
        }
        else {
            // The full nTimeoutToPressButton restarts only after the popup closes, so it is
            // measured from the dismissal.
            handler.postDelayed(runClosePopupScheduleButtonTimeout, nPopupDuration);
        }
    }
    
    /** Dismiss popup and complete test after the given duration. */
    private void closePopupAndCompleteTestAfter(long msDelay)
    {
        handler.postDelayed(runClosePopupAndTestCompletion, msDelay);
    }
    
    /** Dismiss popup and skip test after the given duration. */
    private void closePopupAndSkipTestAfter(long msDelay)
    {
        handler.postDelayed(runClosePopupAndTestSkip, msDelay);
    }
    
    /** Schedule an action to occur when the timer for the user to press the button runs out. */
    private void scheduleButtonPressTimeout()
    {
        handler.postDelayed(runButtonPressTimeout, nTimeoutToPressButton);
    }
    
    /** Action executed when the user has not pressed the button in the expected time. Show
     * feedback popup asking if the test ran as expected and disable the button listener.
     * The next tasks are to be defined by the user feedback.
     */
    private void onTimeout()
    {        
        askUserFeedbackSkipOrBad(nTimeoutMessageResId, R.string.NO, R.string.YES);
        
        // Disabled so a late press cannot also complete the test while the feedback question is
        // shown.
        isBtnListenerEnabled = false;
    }
    
    @Override
    protected void cleanUp() 
    {
        handler.removeCallbacksAndMessages(null);
    }

    /** Initialize every non-serializable resource: the handler and its runnables. */
    @Override
    protected void initializeTransientFields() 
    {
        handler = new Handler();
        
        runButtonPressTimeout = new Runnable() {
            @Override
            public void run() {
                Logger.dbg(TAG, "runButtonPressTimeout");
                onTimeout();
            }
        };
        
        runClosePopupAndTestCompletion = new Runnable() {
            @Override
            public void run() {
                Logger.dbg(TAG, "runClosePopupAndTestCompletion");

                GUIUtils.dismissPopup();
                
                // Completion runs 100 ms after the popup is dismissed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only the correct-key path posts this runnable, so isTestSuccessful is
                        // true when it runs.
                        completeTest(isTestSuccessful);
                    }
                }, msCompleteTestAfterClosingPopup);
            }
        };
        
        runClosePopupAndTestSkip = new Runnable() {
            @Override
            public void run() {
                Logger.dbg(TAG, "runClosePopupAndTestSkip");
                
                GUIUtils.dismissPopup();
                skipTest();
            }
        };
        
        runClosePopupScheduleButtonTimeout = new Runnable() {
            @Override
            public void run() {
                Logger.dbg(TAG, "runClosePopupScheduleButtonTimeout");
                
                GUIUtils.dismissPopup();
                // Clears anything still pending, so exactly one timeout is pending afterwards.
                resetHandlers();
                isBtnListenerEnabled = true;
                scheduleButtonPressTimeout();
            }
        };
    }
    
    /** Action executed before OS takes test run away, i.e. App or Android activity switch. */
    @Override
    public void pause() 
    {
    	GUIUtils.dismissPopup();
    	// A pending completion or skip is also cancelled. resume() then reruns runTest, which
    	// resets the wrong-press count to 0 and shows the instructions again.
    	resetHandlers();
    }
    
    /** Action executed when the App/Activity is resumed. This reruns the test and displays the instructions
     * if the user tapped a button before anyway.
     */
    @Override
    public void resume() 
    {
    	runTest();
    }
}
