/*
 * Checks the camera by launching CameraImageTestActivity after an instruction screen, then asks
 * the user whether taking the picture worked. The activity leaves its picture in bmpTakenPicture.
 * onActivityResult reads it, crops it to the screen's aspect ratio and shows it in place of the
 * test icon. Devices without a camera end the test as impossible before any activity starts.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * Tests if taking pictures with the camera of the device works.
 */
public class CameraImageTestProcedure extends TelekomTestProcedure {
	
	private static final long serialVersionUID = -7893432832341615333L;
	private static final int REQUEST_CODE = 40322;
    boolean bSkipped = false;
    boolean bResult = false;
    boolean bIsCameraFound = false;
    private String TAG = "CameraTestProcedure";
    protected int imgIconId = R.drawable.test_camera;
    /**
     * Both fields are transient, so the view and the bitmap are not serialized with the procedure.
     */
    transient ImageView cameraImgView;
    transient Bitmap bmpTakenPicture;
    
    @Override
    public void initialize(Attributes atts){
    	
    }

    @Override
	public void onNestedXMLElementStarted(String localName, Attributes atts){}

    @Override
	public void onNestedXMLElementEnded(String localName){}

	@Override
	public void verify() throws ConfigurationException {
	}
	
	@Override
	protected boolean isConfigurationObligatory(){
		return false;
	}
	
	@Override
	protected void runTest(){
	
		gui.imgCentralIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if(isCameraSupported() ) {
			
			showInstructions(R.string.CAMERA_IMAGE_INSTRUCTIONS, imgIconId, R.string.CONTINUE, new View.OnClickListener() {			
				@Override
				public void onClick(View v) {		
					gui.startActivityForResult(new Intent(gui, CameraImageTestActivity.class), REQUEST_CODE);
				}
			});
				
		} else {
			onResultImpossible(App.get().getString(R.string.CAMERA_NOT_SUPPORTED));
		}
	}
	
	@Override
	protected void initializeTransientFields() {
	}

	@Override
	protected void cleanUp() {
	}
	
	@Override 
	protected void onActivityResult(int requestCode, Intent data){
		if(REQUEST_CODE == requestCode){		
			
			if(bSkipped) {
				skipTest();						
			} else {
								
				// The question is shown first, and the picture is put in place afterwards, only
				// when the JPEG callback produced a bitmap.
				askUserFeedbackGoodOrBad(R.string.CAMERA_IMAGE_RESULT_Q, R.string.YES, R.string.NO);							
				
				if(bmpTakenPicture != null){
					int captImgWidth = bmpTakenPicture.getWidth(), captImgHeight = bmpTakenPicture.getHeight();
					Logger.dbg(TAG, "captImgWidth: " + captImgWidth + " captImgHeight: " + captImgHeight);
											
					forbidToReloadIcon();
					
					// show the taken picture instead of the test icon
					gui.findViewById(R.id.layout_img_test_central_icon).setVisibility(View.GONE);
					cameraImgView = (ImageView)gui.findViewById(R.id.img_camera_preview);
					cameraImgView.setVisibility(View.VISIBLE);					
					
					removeStripesTopAndBottom();
					Drawable drw = new BitmapDrawable(App.get().getResources(), bmpTakenPicture);						
					cameraImgView.setImageDrawable(drw);
					cameraImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					Logger.dbg(TAG, "set bitmap of taken picture");
					gui.imgCentralIcon.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT; 
					gui.imgCentralIcon.setVisibility(View.GONE);		
				}	
			}
		}
	}
	
	/**
	 * Crops the taken picture at top and bottom so that it fits the aspect ratio of the display.
	 */
	private void removeStripesTopAndBottom() {
		 // Keeps the bitmap width and cuts equal bands from top and bottom so that height/width
		 // becomes screenWidth/screenHeight. Example: a 480x640 picture on a 1080x1920 screen
		 // gives h_ideal = 1080/1920 * 480 = 270 and dh = (640 - 270)/2 = 185, so the result is
		 // 480x270. A picture that is already flatter gives a negative dh, which is clamped to 0,
		 // so nothing is cut.
		 float h_orig = bmpTakenPicture.getHeight(), w_orig = bmpTakenPicture.getWidth();
		 float fresW = GUIUtils.getDeviceWidth(DiagnosticsActivity.get()), fresH = GUIUtils.getDeviceHeight(DiagnosticsActivity.get());
		 float h_ideal = fresW/fresH * w_orig;
		 int dh = (int) ((h_orig - h_ideal)/2);
		 if(dh<0) {
			 Logger.verb(TAG, "removeStripesTopAndBottom: dh is "+dh+", setting to zero");
			 dh=0;
		 }
		 
		 Logger.verb(TAG, "h_orig: " + h_orig + " h_ideal: " + h_ideal + " dh: " + dh );		 
		 // With dh clamped to at least 0 and at most half the height, the offset dh and the height
		 // h - 2*dh stay inside the source bitmap.
		 bmpTakenPicture = Bitmap.createBitmap(bmpTakenPicture, 0, dh, bmpTakenPicture.getWidth(), bmpTakenPicture.getHeight() - 2*dh);
		 Logger.verb(TAG, "cropped width: " + bmpTakenPicture.getWidth() + " cropped height: " + bmpTakenPicture.getHeight());
	}

	/**
	 * From Gingerbread on, the cameras are counted, and if that call throws the camera feature
	 * flag is used instead; older versions only check the feature flag. Example: a count of 2
	 * gives true, 0 gives false.
	 */
	private boolean isCameraSupported(){
		int numCameras=0;
		boolean isSupported=false;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			try{
				numCameras = Camera.getNumberOfCameras();
				if (numCameras > 0)
					isSupported = true;
				else
					isSupported = false;
				
				Logger.dbg(TAG, "numCameras: "+numCameras);
				
			}catch(Throwable e){
				isSupported = (App.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
			}
		}
		else
			isSupported = App.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		
		Logger.dbg(TAG, "Camera supported: " + isSupported);
		
		return isSupported;
	}

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}
}
