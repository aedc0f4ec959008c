/*
 * Opens a camera, shows its live preview full-screen and takes one picture when the user taps the
 * instruction popup. The JPEG is scaled and stored in the running CameraImageTestProcedure, and
 * the activity then finishes with RESULT_OK. The camera is opened in onResume and released in
 * onPause, so the preview and popup are rebuilt each time the activity returns to the foreground.
 * App.get().bCameraFacingBack chooses between the front and back cameras, with the back camera as
 * fallback. Resuming also restarts the diagnostics if they were paused while the device was
 * locked.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.utils.gfx.CameraSurfaceView;
import de.meldalio.android.smartphonehilfe.utils.gfx.GFXUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.lang.reflect.Method;

/**
 * Activity which handles taking pictures with the camera.
 */
public class CameraImageTestActivity extends TestProcedureActivity {
	
    private CameraSurfaceView mPreview;
    private Camera mCamera;
    
    int numberOfCameras=0, cameraCurrentlyLocked;
    private Bitmap capturedImage;
    private CameraImageTestProcedure testProcedure;
    private String TAG = "CameraImageTestActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Logger.verb(TAG, "super onCreate finished");
        // requestWindowFeature has to come before any content is set; here the content is only set
        // later, in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The procedure is fetched once here; the JPEG callback later writes the scaled picture
        // into it.
        testProcedure = (CameraImageTestProcedure)Test.getCurrentlyRunningTestProcedure();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        Logger.verb(TAG, "super onResume finished");
        
        // create preview
    	mPreview = new CameraSurfaceView(this);
        // A new surface view replaces the content on every resume, since onPause hides the
        // previous one.
        setContentView(mPreview);
    
        // open camera
        mCamera = getCameraInstance();
        // hand over camera to SurfaceView
		mPreview.setCamera(mCamera);
        // The popup is shown on each resume, so coming back from the lock screen asks for the shot
        // again.
        showInstructionDialog();
       
		unpauseTestIfNeeded();
    }

    /**
     * Resumes the diagnostics if the test was paused, e.g. after the device was locked with the power button.
     */
	private void unpauseTestIfNeeded() {
		// Only a paused test is resumed; the power-button toast flag is set before
		// resumeDiagnostics is called and the broadcast is sent with the same resume action.
		if(testProcedure.test.isPaused()){			
			App.get().bShowPauseResumeDiagnosticsToastPowerBtn = true;
			DiagnosticsActivity.get().resumeDiagnostics();
			DiagnosticsActivity.get().sendBroadcast(new Intent("de.meldalio.android.smartphonehilfe.RESUME_DIAGNOSTICS"));
		}
	}

    @Override
    public void onPause() {
        super.onPause();
    	if(mCamera != null) {
    		Logger.info(TAG, "releasing mCamera");
    		// The preview is detached first and the field is cleared after release, so
    		// getCameraInstance opens a fresh camera on the next resume and releaseCamera in
    		// onDestroy finds null.
    		mPreview.setCamera(null);
    		mCamera.release();
    		mCamera = null;
    	}       	
    	
       	mPreview.setVisibility(View.GONE);
    }
    
    
    /**
     * Returns the already open camera if there is one. Otherwise it tries the front camera unless
     * the back camera is configured, then falls back to Camera.open(), which opens the first
     * back-facing camera. It returns null when every attempt fails, and the popup's click handler
     * then shows a toast.
     */
    private Camera getCameraInstance() {
    	Camera cam = null;
    	
    	if(mCamera == null){    		
			if(!App.get().bCameraFacingBack) {
				Logger.info(TAG, "opening front facing camera");
				cam = openFrontFacingCameraGingerbread();
			}
			// This branch also runs when the front camera was requested but none could be opened.
			if(cam == null || App.get().bCameraFacingBack){
				Logger.info(TAG, "opening back facing camera");
				try { cam = Camera.open(); }
				catch (Exception e){
					if(e!=null) Logger.error(TAG, "CameraImageTest Error: " + e.getMessage());
					cam = null;
				}
			}
    	}else {
    		Logger.verb(TAG, "camera already opened... do nothing"); 
    		cam = mCamera;
    	}
    		
		return cam;
    }
 
	private Camera openFrontFacingCameraGingerbread() { 
	    Camera cam = null; 
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo(); 
	    int cameraCount = Camera.getNumberOfCameras();  
	    // Returns the first front-facing camera that opens, or null when there is none or opening
	    // each throws.
	    for ( int camIdx = 0; camIdx < cameraCount && cam == null; camIdx++ ) { 
	        Camera.getCameraInfo(camIdx, cameraInfo); 
	        if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) { 
	            try { 
	                cam = Camera.open(camIdx); 
	            } catch (RuntimeException e) { 
	                Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage()); 
	            } 
	        } 
	    } 
	    return cam; 
	}
 

    
    @SuppressLint("NewApi")
	protected void setDisplayOrientation(Camera camera, int angle){
    	
    	try{
	    	Method setDisplayOrientationMethod;
		    setDisplayOrientationMethod = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
		    if (setDisplayOrientationMethod != null)
		    	setDisplayOrientationMethod.invoke(camera, new Object[] { angle });
		}catch (Exception e1) {e1.printStackTrace();
	   	     
	   	    try{
		   	    camera.setDisplayOrientation(90);
	   	    }catch(Exception e2){e2.printStackTrace();}
		}
    }
	
   /**
    * The popup is dismissed before anything else; without a camera a toast asks the user to check
    * it instead of calling takePicture.
    */
   private void showInstructionDialog() {
	   GUIUtils.showPopupBtn1(this, R.drawable.bg_popup_transparent, 0, R.string.CAMERA_IMAGE_TAKE, 0,
				R.string.CAMERA_IMAGE_TAKE, R.drawable.button_neutral, new View.OnClickListener() {
			public void onClick(View v) {					    		      		
				GUIUtils.dismissPopup();
				if(mCamera==null){
					Toast.makeText(CameraImageTestActivity.this, getString(R.string.CAMERA_CHECK_IF_WORKING), Toast.LENGTH_LONG).show();
				}else
				  mCamera.takePicture(shutterCallback, null, jpegCallback);				
			}
		});	  
	   
	   // The message view is looked up in the popup just created, so this has to follow
	   // showPopupBtn1.
	   TextView txtPopupMessage = ((TextView)GUIUtils.getPopup().findViewById(R.id.txt_popup_message));
	   txtPopupMessage.setTextColor(App.get().getResources().getColor(R.color.text_magenta));
	}
	    
	   /** Plays a sound effect when the shutter fires */
	    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
	        public void onShutter() {
	            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	            mgr.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
	        }
	    };
	
	   /** Handles data for jpeg picture */
	    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
	        public void onPictureTaken(byte[] data, Camera camera) {
	            try {
	            	// The size passed to the scaler is a quarter of the larger screen side, for
	            	// example .25 * 1920 = 480 on a 1920x1080 screen.
	            	float fScreenMaxDimInPixels = Math.max(App.get().nDisplayWidth, App.get().nDisplayHeight);
	                Logger.verb(TAG, "length of camera byte data: " + data.length);
	                testProcedure.bmpTakenPicture = Bitmap.createBitmap(GFXUtils.getScaledBitmapFromData(data, .25f * fScreenMaxDimInPixels));
	            } catch (Exception e) {
	            	if(e != null)
	            		Logger.error("DiagnosticsModel", "error: "+ e.getMessage());
	            }
	            catch (Throwable e) {
	            	if(e != null)
	            		Logger.error(TAG, "error: "+ e.getMessage());
	            }
	            
	            // go back to previous activity
	            setResult(Activity.RESULT_OK);
	            // RESULT_OK is set even when decoding failed; the procedure then finds
	            // bmpTakenPicture null and does not show a picture.
	            finish();
	        }
	    };

    
    /**
     * Clean up camera if one was opened
     */
	private void releaseCamera() {
       	// Unlike onPause, this also stops the preview; it runs from onDestroy, where onPause has
       	// usually already cleared the camera.
       	if(mCamera != null) {
       		Logger.info(TAG, "releasing camera");
       		mCamera.stopPreview();
       		mCamera.release();
       		mCamera = null;
       	}else
       		Logger.info(TAG, "cleanUp: camera already null");
	}

	@Override
	public void onDestroy(){
		// A destroy while not finishing comes from the system, for example after the device was
		// locked; it clears the toast flag that unpauseTestIfNeeded sets.
		if(!isFinishing()) {
			Logger.verb(TAG, "not finishing. Probably power button pressed");
			App.get().bShowPauseResumeDiagnosticsToastPowerBtn = false;   
		}
	    super.onDestroy();
	    
	    Logger.verb(TAG, "super onDestroy finished");
    	
	    releaseCamera();
	    
    	if(capturedImage!=null && !capturedImage.isRecycled()) 
			{ 	capturedImage.recycle(); 
				capturedImage = null;		}
	}
}
