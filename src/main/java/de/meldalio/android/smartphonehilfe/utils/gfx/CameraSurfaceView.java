/*
 * Ties a camera's preview to this view's surface, and whichever arrives second starts the preview:
 * the camera through setCamera or the surface through surfaceCreated. bSurfaceExists follows the
 * surface's lifetime between the holder callbacks, because a camera set before the surface exists
 * cannot yet be given a display.
 */
package de.meldalio.android.smartphonehilfe.utils.gfx;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 * Shows the preview of a camera. The preview runs while both the surface and a camera exist.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraSurfaceView";

	private Camera mCamera;
	private boolean bSurfaceExists = false;

	public CameraSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * @param camera the camera to show, or null to stop showing the current one
	 */
	public void setCamera(Camera camera) {
		// Passing the same camera again does not stop it and only starts it again; passing null
		// stops the old camera and leaves nothing to start.
		if (mCamera != null && mCamera != camera) mCamera.stopPreview();
		mCamera = camera;
		startPreviewIfReady();
	}

	private void startPreviewIfReady() {
		if (mCamera == null || !bSurfaceExists) return;
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (Exception e) {
			Logger.error(TAG, "can't start camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		bSurfaceExists = true;
		startPreviewIfReady();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		bSurfaceExists = false;
		if (mCamera != null) mCamera.stopPreview();
	}
}
