/*
 * Runs an interactive check of the camera flash. If the device reports a camera flash,
 * instructions are shown. Pressing continue opens the camera, attaches a tiny preview and sets the
 * flash to TORCH, or to ON when TORCH is unsupported. A CountDownTimer then flips the flash every
 * 300 ms for the configured duration. Afterwards the camera is released, the preview is removed
 * and the user is asked whether the light worked. turnFlashlightOnSuccess sets up mCamera and
 * mPreview, and turnFlashlightOff clears them; nErrorMsgId holds the message reported when
 * switching on fails.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.gfx.CameraSurfaceView;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.util.List;

import org.xml.sax.Attributes;

/** UI test to check if the flashlight is working. 
 * 
 *
 */
public class FlashlightTestProcedure extends TelekomTestProcedure {
        
    private static final long serialVersionUID = 7075810888239752113L;
    /**
     * Image shown with the instructions, also returned by getTestImgIconId.
     */
    protected int imgIconId = R.drawable.test_flashlight;

    /**
     * Starts as "feature not found" and is overwritten by openCameraSuccess and getParamsTorchOrOn
     * with the specific cause, which turnFlashlightOnAndScheduleTurnOff then reports.
     */
    private int nErrorMsgId = R.string.FLASHLIGHT_FEATURE_NOT_FOUND;
    /**
     * Total toggling time in milliseconds, read from duration_msec; verify rejects zero and
     * negative values.
     */
    private long nDurationMsec;
    /**
     * Created anew on each successful switch-on, so it is not kept across serialization.
     */
    private transient CountDownTimer countdownTimer;
    private String TAG = "FlashLightTest";
    
    /** transient as the camera is not serializable. */
    private transient Camera mCamera;
    /**
     * Created in attachSurfaceView and detached again in removeSurfacePreview; it must be set
     * before turnFlashlightOff runs.
     */
    private transient CameraSurfaceView mPreview;
    
    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }
           
    @Override
    protected void initializeTransientFields() {        
        //Empty, as transient fields need no initialization
    }

    
    @Override
    public void initialize(Attributes atts) {
        // Long.valueOf throws NumberFormatException for a non-numeric value; the range check
        // happens later in verify.
        nDurationMsec = Long.valueOf(XMLUtils.getAttribute(atts, "duration_msec", "TestFlashlight"));
    }

    
    @Override
    protected void onNestedXMLElementStarted(String localName, Attributes atts) {
        //NOP
    }
    
    
    @Override
    protected void onNestedXMLElementEnded(String localName) {
        //NOP: Test's config does not need nested elements
    }
    
    
    @Override
    protected void verify() throws ConfigurationException {
        // For example, duration_msec="0" or "-500" is rejected here before the test can run.
        if (nDurationMsec <= 0) throw new ConfigurationException("duration must be > 0!");
    }
    
    
    @Override
    protected void runTest() {
        // The feature check comes before any camera is opened, so devices without a flash end as
        // impossible without touching the camera.
        if(isFlashlightSupported()){
            showInstructions(R.string.FLASHLIGHT_INSTRUCTIONS, imgIconId, R.string.CONTINUE, 
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabling continue keeps a second tap from opening the camera again
                            // and starting a second timer.
                            gui.btnContinue.setEnabled(false);
                            turnFlashlightOnAndScheduleTurnOff();
                        }
                    });
        }
        else{
            Logger.error(TAG, "FlashLight not supported");
            onResultImpossible(App.get().getString(R.string.FLASHLIGHT_FEATURE_NOT_FOUND));
        }                    
    }
    
    
    private boolean isFlashlightSupported() {
        PackageManager pm = App.get().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
    
    private void turnFlashlightOnAndScheduleTurnOff() {
        if(turnFlashlightOnSuccess()){
            /* Toggle the flashlight every 300 ms until the duration has passed */
            countdownTimer = new CountDownTimer(nDurationMsec, 300) { 
                
                // With nDurationMsec 3000 and a 300 ms interval, onTick runs about ten times, and
                // each call flips the flash between off and TORCH/ON.
                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.dbg(TAG, "onTick");
                    temporarilyToggleFlashlight();
                }

                @Override
                public void onFinish() {
                    Logger.dbg(TAG, "onFinish");
                    // The camera is released before the question is shown, so the flash is off
                    // while the user answers.
                    turnFlashlightOff();
                    askUserFeedbackGoodOrBad(R.string.FLASHLIGHT_FEEDBACK_Q, R.string.YES, R.string.NO);
                }        
            };
            countdownTimer.start();   // start the countdown timer            
        }
        else{
            Logger.error(TAG, "can't turnFlashlightOn and ScheduleTurnOff");
            // Shows whichever cause was recorded last during the attempt, e.g.
            // FLASHLIGHT_NO_TORCH_MODE when the flash offers neither TORCH nor ON.
            onResultImpossible(gui.getString(nErrorMsgId));
        }                        
    }

    /** @return true if success, false otherwise */
    private boolean turnFlashlightOnSuccess() {        
        if(openCameraSuccess()) {
           // getParamsTorchOrOn changes this same object, so when onParams is non-null it is
           // curParams with only the flash mode changed.
           Camera.Parameters curParams = mCamera.getParameters();
            
           Logger.dbg(TAG, "setting FLASH_MODE_OFF ");
           // Setting OFF first matters because getParamsTorchOrOn leaves the parameters alone when
           // the mode already reads TORCH; this way it always sets the mode explicitly.
           curParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
           mCamera.setParameters(curParams);
            
           // The order is kept: flash OFF, surface attached, preview started, then TORCH or ON
           // applied.
           attachSurfaceView();
            
           mCamera.startPreview();
            
           Camera.Parameters onParams = getParamsTorchOrOn(curParams);
           
           if (onParams != null){
               mCamera.setParameters(onParams);
               // Only reads and logs the focus mode; no camera parameter is changed.
               tryToEnableAutofocus();
               return true;
           }           
           // Neither TORCH nor ON: the camera is released and the preview removed.
           turnFlashlightOff();
        }         
        // Reached when the camera could not be opened or no usable flash mode exists; nErrorMsgId
        // then names the cause.
        return false;
    }    
    
    
    private void attachSurfaceView(){
      /* Create the preview view and add it to the subtitle layout.
       * mPreview is in a very small view, 3 x 2 pixels, under the subtitle text */
      mPreview = new CameraSurfaceView(gui);
      // The cast requires hdw_tests_subtitle in gui's layout to be a FrameLayout.
      FrameLayout subtitleLayout = (FrameLayout) gui.findViewById(R.id.hdw_tests_subtitle);
      subtitleLayout.addView(mPreview);      
      // addView(child) supplies default layout params, so getLayoutParams is non-null only after
      // adding; the size is therefore set afterwards.
      mPreview.getLayoutParams().height = 3;
      mPreview.getLayoutParams().width = 2;
      mPreview.setCamera(mCamera);      
    }
    
    
    /** @param params, params with flash mode OFF. try to set TORCH. if that is not supported, set ON. 
     * if both not supported, return null
     *  @return parameters with flash mode TORCH or ON if supported, else null */
    private Camera.Parameters getParamsTorchOrOn(Camera.Parameters params) {
        // A null or empty list means the camera reports no flash modes, which is treated like a
        // device without a flash.
        List<String> flashModes = params.getSupportedFlashModes();
        
        if(flashModes == null || flashModes.isEmpty()){
            Logger.error(TAG, "flash mode setting is not supported");
            nErrorMsgId = R.string.FLASHLIGHT_FEATURE_NOT_FOUND;
            return null;
        }
        
        String curFlashMode = params.getFlashMode();
        
        // Example: with supported modes [off, on] and current mode off, TORCH is missing, so ON is
        // chosen; if the mode already reads TORCH, params comes back unchanged.
        if(!Camera.Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(curFlashMode) ){                                     
            
            if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                Logger.dbg(TAG, "setting FLASH_MODE_TORCH ");
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            else if(flashModes.contains(Camera.Parameters.FLASH_MODE_ON)){
                Logger.dbg(TAG, "setting FLASH_MODE_ON");
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);            }
            else{
                Logger.error(TAG, "TORCH_MODE or MODE_ON not supported");
                // A separate message from the no-flash case: a flash exists but offers neither
                // TORCH nor ON.
                nErrorMsgId = R.string.FLASHLIGHT_NO_TORCH_MODE;
                return null;
            }              
        }     
        else{
            Logger.dbg(TAG, "Parameters are already FLASH_MODE_TORCH");
        }   
        
        // Returns the same object it received, changed in place.
        return params;
    }
    
    
    /** @return true if success, false otherwise  */
    private boolean openCameraSuccess() {                
        try{
            // getCameraInstance returns the already open mCamera instead of opening a second one.
            mCamera = getCameraInstance();
        }
        catch(Exception e){
            onException(e);
            return false;
        }
        
        // Null covers both an exception caught inside getCameraInstance and Camera.open returning
        // null, for instance when there is no back-facing camera.
        if(mCamera == null) {
            Logger.error(TAG, "Opened mCamera is null");
            nErrorMsgId = R.string.FLASHLIGHT_NO_CAMERA;
            return false;
        }
        else{
            return true;
        }        
    }


    private Camera getCameraInstance() {
        Camera cam = null;
        if(mCamera == null){
            Logger.info(TAG, "opening mCamera");
            try {
                // Camera.open throws a RuntimeException when the camera is in use; it is caught
                // below and cam stays null.
                cam = Camera.open(); // attempt to get a Camera instance
            }
            catch (Exception e){
                // Camera is not available (in use or does not exist)
                if (e != null) Logger.error(TAG, "CameraImageTest Error: " + e.getMessage() ); 
            }
        }
        else{
            Logger.dbg("CameraTest", "mCamera already opened... do nothing");
            cam = mCamera;
        }
         
        return cam; // returns null if mCamera is unavailable
    }
    
    private void temporarilyToggleFlashlight(){
            // Reads the camera's current mode on each tick: TORCH or ON becomes OFF, and any other
            // mode goes back through getParamsTorchOrOn.
            Camera.Parameters params = mCamera.getParameters();
            String curFlashMode = params.getFlashMode();
            
            if(isFlashlightOn(curFlashMode)){            
                Logger.dbg(TAG, "setting FLASH_MODE_OFF");
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            else{
                params = getParamsTorchOrOn(params);
            }
            
            mCamera.setParameters(params);        
    }


    private boolean isFlashlightOn(String curFlashMode) {
        // equalsIgnoreCase on a constant returns false for a null mode, so an unknown mode counts
        // as off.
        boolean isTorch = Camera.Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(curFlashMode);
        boolean isOnMode = Camera.Parameters.FLASH_MODE_ON.equalsIgnoreCase(curFlashMode);
        
        return isTorch || isOnMode;
    }

    
    private void turnFlashlightOff() {        
        // The camera is released first, then the preview removed; releaseCamera tolerates a null
        // mCamera, but removeSurfacePreview needs mPreview.
        releaseCamera();
        removeSurfacePreview();
    }
    
    
    private void tryToEnableAutofocus(){
        if(isAutofocusSupported()){
            Logger.dbg(TAG, "Autofocus supported");
            Camera.Parameters curParams = mCamera.getParameters();
            String focusMode = curParams.getFocusMode();
            Logger.dbg(TAG, "focusMode: " + focusMode);
        }
        else{
            Logger.dbg(TAG, "Autofocus unsupported. Do nothing.");
        }        
    }


    private boolean isAutofocusSupported() {
        // ECLAIR_MR1 is API level 7, the level where FEATURE_CAMERA_AUTOFOCUS is checked here.
        boolean isApiRecent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
        
        if(isApiRecent){
            PackageManager pm = App.get().getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        }
        else {
            Logger.dbg(TAG, "device not recent, has no autofocus");            
        }
        
        return false;
    }
    
    private void releaseCamera(){
        if (mCamera != null){
            Logger.info(TAG, "releasing mCamera");
            // The preview is stopped and its callback cleared before release; nulling mCamera
            // makes a later open create a fresh camera and a repeated release only log.
            mCamera.stopPreview();            
            mCamera.setPreviewCallback(null);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
        else{
            Logger.info(TAG, "releaseCamera: mCamera already null");
        }
    }


    private void removeSurfacePreview() {        
        Logger.dbg(TAG, "removing mPreview");
        // The camera is detached from the view before it is hidden and removed; the parent check
        // skips removeView when the preview is already detached.
        mPreview.setCamera(null);
        mPreview.setVisibility(View.GONE);                
        
        ViewParent parent = mPreview.getParent();
        if(parent != null){
           ViewGroup parentViewGroup = (ViewGroup) parent;
           parentViewGroup.removeView(mPreview);
        }
        
    }
            
    @Override
    public int getTestImgIconId() {
        return imgIconId;   
    }   
}
