/*
 * Starts the camera preview only once both a camera has been set and the surface exists, so
 * whichever of setCamera and surfaceCreated comes second is the one that starts it. Before
 * starting, it applies the activity's zoom, capped at the camera's maximum, and the activity's
 * flash choice. The activity's safeToTakePicture flag is true only after a preview has started
 * since the last setCamera. Destroying the surface stops the preview but keeps the camera until
 * setCamera(null).
 */
package com.fensalio.cordova;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Camera preview of DocsCameraPreview. The preview runs once both the camera and the surface are
 * there, with the activity's zoom and flash; then the activity may take a picture.
 */
public class DocPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final DocsCameraPreview mActivity;
	private final int mMatchType;
	private final int mZoomValue;
	private Camera mCamera;
	private boolean mSurfaceReady = false;

	public DocPreview(DocsCameraPreview context, int matchType, int zoomValue)
	{
		super(context);
		mActivity = context;
		mMatchType = matchType;
		mZoomValue = zoomValue;
		getHolder().addCallback(this);
	}

	/**
	 * null when the activity releases the camera.
	 */
	public void setCamera(Camera camera)
	{
		// The old preview is stopped only when the camera is being released. A non-null camera
		// just replaces the field.
		if (mCamera != null && camera == null)
			mCamera.stopPreview();
		mCamera = camera;
		// The flag stays false if startPreview returns early or throws, so the activity cannot
		// take a picture without a running preview.
		mActivity.safeToTakePicture = false;
		startPreview();
	}

	private void startPreview()
	{
		if (mCamera == null || !mSurfaceReady)
			return;
		try
		{
			Camera.Parameters params = mCamera.getParameters();
			if (params.isZoomSupported())
				params.setZoom(Math.min(mZoomValue, params.getMaxZoom()));
			String mode = mActivity.flash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
			List<String> modes = params.getSupportedFlashModes();
			// The list can be null on a camera without flash. A mode the camera does not support
			// leaves its flash setting unchanged.
			if (modes != null && modes.contains(mode))
				params.setFlashMode(mode);
			mCamera.setParameters(params);
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
			mActivity.safeToTakePicture = true;
		}
		catch (Exception e)
		{
			Log.e("DocPreview", "Unable to start the preview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// A later setCamera then waits for the next surfaceCreated instead of drawing onto a
		// surface that is gone.
		mSurfaceReady = false;
		if (mCamera != null)
			mCamera.stopPreview();
	}
}
