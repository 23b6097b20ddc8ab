/*
 * Full-screen activity that captures one document photo. onCreate reads the match mode, target
 * file path, titles and a '#'-separated message table from the launching Intent, and onResume
 * opens the camera into a DocPreview. Captures are driven through the Handler: MSG_TAKE_IMAGE runs
 * cameraAction, which keeps rescheduling itself every second until the accelerometer reports the
 * device steady and safeToTakePicture is set. The JPEG is written first to a timestamped temp file
 * beside the target and then copied to the target path, after which a tick animation plays and the
 * activity finishes with RESULT_OK. Pausing releases the camera, and later resumes reopen it
 * through MSG_START_CAMERA, which also rebuilds the preview.
 */
package com.fensalio.cordova;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mb.sogebank.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class DocsCameraPreview extends Activity implements OnClickListener,SensorEventListener{

	/**
	 * Message texts keyed by name, filled once in onCreate from the String_MESSAGES extra and read
	 * through getTextById.
	 */
	private Properties props = new Properties();
	
	private DocPreview mPreview;
	Camera mCamera;
	
	int numberOfCameras;
	int cameraCurrentlyLocked;
	/**
	 * Both values are decoded from one packed int extra in onCreate and passed to every DocPreview
	 * that is created.
	 */
	private int mMatchType;
	private int mZoomValue;
	// The rear facing camera
	int defaultCameraId;

	/**
	 * Absolute path the captured image is copied to; its parent directory also receives the
	 * temporary capture file.
	 */
	private String fileName = "";
	
	/**
	 * Flipped by the flash button before hideFlash restarts the camera; here it only selects which
	 * flash icon is drawn.
	 */
	boolean flash = true;

	/**
	 * Progress dialog shown while the camera restarts; MSG_START_CAMERA dismisses it and clears
	 * the reference.
	 */
	ProgressDialog mDialog = null;

	/**
	 * False until the first onResume, which opens the camera directly; every later resume goes
	 * through the delayed MSG_START_CAMERA path instead.
	 */
	private boolean started = false;
	
	
	/**
	 * When true, cameraAction shoots at once instead of running an autofocus pass first.
	 */
	boolean autoFocus = false;
	/**
	 * Chooses which capture button stays visible in onCreate: myImageView when true,
	 * myImageViewFinal otherwise.
	 */
	private boolean autoEnabled = false;

	/**
	 * Read from the FRONT_CHECK extra; when false, the backViewLayout panel is shown.
	 */
	private boolean frontCheck = false;
	
	/**
	 * Handler codes; code 0, sent once after INITIAL_DELAY on the first resume, falls to the
	 * default branch.
	 */
	private final static  int MSG_START_CAMERA = 100;
	private final static  int MSG_TAKE_IMAGE = 101;
	
	
	/**
	 * Intent extra keys read in onCreate; String_matchMode carries the packed match type and zoom
	 * value.
	 */
	public static final String String_MESSAGES = "string_messages";
	public static final String String_CHOICE_MESSAGE = "String_CHOICE_MESSAGE";
	public static final String String_CHOICE_TITLE = "String_CHOICE_TITLE";
	public static final String String_DATA = "String_DATA";
	public static final String String_LINK_TYPE = "String_LINK_TYPE";
	public static final String String_matchMode = "String_MatchMode";
	public static final String FRONT_CHECK = "string_front_check";
	

	/**
	 * Created during activity construction, so its messages run on the UI thread, where the camera
	 * and view work in these branches belongs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_CAMERA:
				// Restart after a pause or a flash toggle: the old preview is dropped, a fresh one
				// gets the newly opened camera, and auto-capture is armed again.
				FrameLayout myFrame = findViewById(R.id.mySurfaceView);
				myFrame.removeAllViews();
				mPreview = new DocPreview(DocsCameraPreview.this,mMatchType,mZoomValue);
				myFrame.addView(mPreview);
				// Open the default i.e. the first rear facing camera.
				mCamera = Camera.open();
				cameraCurrentlyLocked = defaultCameraId;
				mPreview.setCamera(mCamera);
				findViewById(R.id.btn_flash).setVisibility(View.VISIBLE);

				ViewUtils.dismissProgressDialog(mDialog);
				mDialog = null;
				autoCaptureImage();
				
				updateFlashIcon();
				break;
			case MSG_TAKE_IMAGE:
				cameraAction();
				break;
			default:
				// Default branch: code 0 after the initial delay reveals the center message and
				// starts the first auto-capture cycle.
				if (findViewById(R.id.TextCenterMsg) != null) {
					findViewById(R.id.TextCenterMsg).setVisibility(
							View.VISIBLE);
					autoCaptureImage();
				}
				break;
			}
		}
	};
	
	private void updateFlashIcon() {
		ImageView flashBtn = findViewById(R.id.btn_flash);
		flashBtn.setImageResource(flash ? R.drawable.flashlight_icon_on : R.drawable.flashlight_icon_off);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.view_camera_docs_preview);
		FrameLayout myFrame = findViewById(R.id.mySurfaceView);
		
		Intent myIntent = getIntent();
		// A missing extra gives 0, which decodes to match type 0 and zoom 0.
		int encoded  = myIntent.getIntExtra(String_matchMode, 0);
		
		// Low byte holds the match type, the remaining bits the zoom value
		mMatchType = encoded & 0xff;
		// Example: encoded 0x0302 gives match type 2 and zoom 3.
		mZoomValue = encoded >>8;
		
		// Create our Preview view and set it as the content of our activity.
		mPreview = new DocPreview(this,mMatchType,mZoomValue);

		myFrame.addView(mPreview);

		findViewById(R.id.btn_cross).setOnClickListener(this);
		findViewById(R.id.btn_flash).setOnClickListener(this);
		findViewById(R.id.myImageView).setOnClickListener(this);
		findViewById(R.id.myImageViewFinal).setOnClickListener(this);

		// Without the camera flash feature, the flash button starts hidden.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH))
			findViewById(R.id.btn_flash).setVisibility(View.INVISIBLE);

		// Target path for the final image; processImage and the picture callback both build File
		// objects from it.
		fileName = getIntent().getStringExtra(String_DATA);
	
		String docInstruction = getIntent().getStringExtra(String_CHOICE_MESSAGE);
		String docTitle = getIntent().getStringExtra(String_CHOICE_TITLE);
		String propsString = getIntent().getStringExtra(String_MESSAGES);
		populateProps(propsString);
		
		String docSubTitle = getIntent().getStringExtra(String_LINK_TYPE);
		// Forced false here, so onCreate hides myImageView and leaves myImageViewFinal as the
		// capture button.
		autoEnabled = false;
		frontCheck = getIntent().getBooleanExtra(FRONT_CHECK, false);
		if(!frontCheck)
			findViewById(R.id.backViewLayout).setVisibility(View.VISIBLE);
		
		if(autoEnabled){
			findViewById(R.id.myImageViewFinal).setVisibility(View.INVISIBLE);
		}else
			findViewById(R.id.myImageView).setVisibility(View.INVISIBLE);
		
	
		
		
		((TextView) findViewById(R.id.TextTitle)).setText(docTitle);
		((TextView) findViewById(R.id.TextCenterMsg)).setText(docSubTitle);
		((TextView) findViewById(R.id.messageText)).setText(docInstruction);

		// Find the total number of cameras available
		numberOfCameras = Camera.getNumberOfCameras();

		// Find the ID of the rear facing camera
		CameraInfo cameraInfo = new CameraInfo();
		// Keeps the last back-facing index found; with no back camera, defaultCameraId stays 0.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				defaultCameraId = i;
			}
		}

		// Starts with the CheckMessageTitle text; a failed save later switches it to
		// CheckMessageTitle2 and reveals the capture button.
		updateCenterMessage(true);
		senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// With no accelerometer, the steadiness check is bypassed by treating the device as always
		// steady.
		if (senAccelerometer == null) {
			deviceSteady = true;
		}

		// Set once per activity instance, so every capture overwrites the same temp file.
		mTempFileName =   System.currentTimeMillis()+	".jpg";
	}
	
	/**
	 * Splits the extra into entries on '#' and each entry on '='. Entries giving fewer than two
	 * parts are skipped, only the first two parts are used, and a repeated key keeps its last
	 * value; for example "A=x#B=y" maps A to x and B to y.
	 */
	private void populateProps(String propsString) {
		String[] arr = Utils.split(propsString, "#");
		for(int i=0;i< arr.length;i++){
			String[] keyValue = Utils.split(arr[i], '=');
			if(keyValue.length>=2)
				props.put(keyValue[0], keyValue[1]);
		}
	}
	
	
	
	
	/**
	 * true shows CheckMessageTitle; false shows CheckMessageTitle2 and reveals myImageViewFinal so
	 * the user can trigger capture by hand.
	 */
	private void updateCenterMessage(boolean callGotCheck) {
		((TextView) findViewById(R.id.TextCenterMsg)).setText(getTextById(DocsCameraPreview.this,(callGotCheck) ? "CheckMessageTitle": "CheckMessageTitle2"));
		if(!callGotCheck)
			findViewById(R.id.myImageViewFinal).setVisibility(View.VISIBLE);

	}
	
	/**
	 * Looks the key up in props only; the Context argument is not read, and a missing key yields
	 * an empty string.
	 */
	private String getTextById(Context c, String key) {
		if(props.containsKey(key))
			return props.getProperty(key);
		return "";
	}
	
	/**
	 * Restarts the camera after the flash flag flips. It shows a progress dialog, hides the flash
	 * button, releases the camera, and lets MSG_START_CAMERA reopen it one second later. Does
	 * nothing when no camera is open.
	 */
	private void  hideFlash() {
		if(mCamera == null)
			return;
		
		mDialog = ViewUtils.getTaskProgressDialog(this);
		
		findViewById(R.id.btn_flash).setVisibility(View.INVISIBLE);
		if (mCamera != null) {
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}
		handler.sendEmptyMessageDelayed(MSG_START_CAMERA, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes follow an onPause that released the camera, so they reopen it via
		// MSG_START_CAMERA after one second.
		if (started)
			handler.sendEmptyMessageDelayed(MSG_START_CAMERA, 1000);
		else {
			mCamera = Camera.open();
			cameraCurrentlyLocked = defaultCameraId;
			mPreview.setCamera(mCamera);
			// First resume: the camera opens at once, and message 0 arms auto-capture only after
			// INITIAL_DELAY (5 s).
			handler.sendEmptyMessageDelayed(0, INITIAL_DELAY);
			
			updateFlashIcon();
		}
		started = true;
		
		// If the listener cannot be registered, the device counts as steady so that motion checks
		// never hold capture back.
		if (! senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL)) {
			deviceSteady = true;
		}
		
	}

	protected void onPause() {
		super.onPause();
		// Releasing here frees the camera while paused; the pending restart and initial-delay
		// messages are dropped so they cannot reopen it.
		if (mCamera != null) {
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}
		handler.removeMessages(0);
		handler.removeMessages(MSG_START_CAMERA);
		senSensorManager.unregisterListener(this);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_cross) {
			finish();
		} else if (id == R.id.btn_flash) {
			flash = !flash;
			hideFlash();
		} else if(id == R.id.myImageViewFinal) {
			// Manual capture runs immediately but still goes through the steadiness retry loop in
			// cameraAction.
			cameraAction();
			v.setVisibility(View.INVISIBLE);
		} else if (id == R.id.myImageView) {
			// The shot is deferred by MAX_MOVEMENT_CHECK_THRESHOLD (3 s), and the button is hidden
			// so it cannot be clicked again.
			handler.sendEmptyMessageDelayed(MSG_TAKE_IMAGE, MAX_MOVEMENT_CHECK_THRESHOLD);
			v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Replaces any pending MSG_TAKE_IMAGE with one due in a second, so at most one capture attempt
	 * is queued.
	 */
	private void autoCaptureImage() {
		handler.removeMessages(MSG_TAKE_IMAGE);
		handler.sendEmptyMessageDelayed(MSG_TAKE_IMAGE, 1000);
		updateCenterMessage(true);
	}
	
	private void cameraAction() {
		
		// If the device is not steady or a shot is still in progress, the attempt is retried a
		// second later instead of shooting.
		if( ! deviceSteady || ! safeToTakePicture ) {
			autoCaptureImage();
			return;
		}
		
		if (autoFocus) {
			takePicture();
		} else if (mCamera != null) {
			try {
				// The picture is taken whatever the focus result; if autoFocus throws, the attempt
				// is rescheduled.
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {
						takePicture();
					}
				});
			} catch (Exception e) {
				autoCaptureImage();
			}
		}
	}

	private void takePicture() {
		if(! safeToTakePicture)
			return;
		
		// Cancels queued attempts so none fires while this picture is being taken.
		handler.removeMessages(MSG_TAKE_IMAGE);
		
		if (mCamera != null) {
			PictureCallback jpegHook = new PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					try {
						BuiltInLogger2.addLog(DocsCameraPreview.this, "Captured image size::"+data.length);
						File fi = new File(fileName);
						// The raw JPEG goes to a temp file in the target's directory before the
						// target file is touched.
						File temp = new File(fi.getParent(), mTempFileName);
						temp.delete();
						temp.createNewFile();
						Utils.saveAs(temp, new ByteArrayInputStream(data));
						// false means the copy to the target failed, so the preview is restarted
						// and capture is re-enabled for another try; on true, the activity
						// finishes after the tick animation.
						if (!processImage(temp)) {
							camera.startPreview();
							safeToTakePicture = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						camera.startPreview();
						safeToTakePicture = true;
					}
				}
			};
			mCamera.takePicture(null, null, jpegHook);
			// Cleared right after requesting the shot so that cameraAction and takePicture skip
			// further attempts until the callback resets it.
			safeToTakePicture = false;
		}
	}
	
	/**
	 * Pops the view to 1.5x and back to 1x: the grow pair runs together, then the shrink pair.
	 * setDuration gives each animator 200 ms, so about 400 ms pass before the listener's end
	 * callback.
	 */
	private static void applyZoomAnimation(View v, AnimatorListener listener) {
		Animator growX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 1.5f);
		Animator growY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 1.5f);
		Animator shrinkX = ObjectAnimator.ofFloat(v, "scaleX", 1.5f, 1.0f);
		Animator shrinkY = ObjectAnimator.ofFloat(v, "scaleY", 1.5f, 1.0f);
		
		AnimatorSet zoom = new AnimatorSet();
		zoom.play(growX).with(growY).before(shrinkX);
		zoom.play(shrinkX).after(growY).with(shrinkY);
		zoom.setDuration(200);
		zoom.setInterpolator(new AccelerateInterpolator());
		zoom.addListener(listener);
		zoom.start();		
	}	
	
	
	/**
	 * Copies the temp file over fileName by deleting, creating, then copying. On success it shows
	 * the tick and returns true, and RESULT_OK plus finish happen only when the animation ends. On
	 * any exception it shows the ErrorOccurred text and the manual capture button, then returns
	 * false.
	 */
	private boolean processImage(File temp) {
		try {
			File fi = new File(fileName);
			fi.delete();
			fi.createNewFile();
			FileInputStream fin = new FileInputStream(temp);
			Utils.saveAs(fi, fin);
			final View tickImage = findViewById(R.id.tickImage);
			tickImage.setVisibility(View.VISIBLE);
			applyZoomAnimation(tickImage, new AnimatorListener() {
				public void onAnimationStart(Animator animation) {
				}
				
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				public void onAnimationEnd(Animator animation) {
					setResult(RESULT_OK);
					finish();
				}
				
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			return true;
		} catch (Exception e) {
			Toast.makeText(this, getTextById(this, "ErrorOccurred"), Toast.LENGTH_SHORT).show();
			updateCenterMessage(false);
		}
		return false;
	}
	
	
	
	//----------------------Sensor stuff -------------
	
	private SensorManager senSensorManager;
	private Sensor senAccelerometer;

	/**
	 * Delay in ms before the first auto-capture cycle on the first resume.
	 */
	private static final long INITIAL_DELAY = 5000;
	/**
	 * Epoch ms of the last accepted sample; starting at 0 makes the first interval the whole epoch
	 * time, so the first speed comes out near zero.
	 */
	private long lastUpdate = 0;
	private float last_x, last_y, last_z;
	/**
	 * Steadiness limit for the speed computed in onSensorChanged.
	 */
	private static final int SHAKE_THRESHOLD = 8;
	private static final int MAX_MOVEMENT_CHECK_THRESHOLD = 3000;
	/**
	 * Starts false, so capture waits for a first sensor reading unless there is no accelerometer
	 * or registration fails.
	 */
	private boolean deviceSteady = false;
	/**
	 * Must be true before cameraAction or takePicture shoot; the picture callback sets it back to
	 * true when the image is not kept.
	 */
	boolean safeToTakePicture = false;
	
	private String mTempFileName = "";

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onSensorChanged(SensorEvent event) {
		Sensor mySensor = event.sensor;

		if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			long curTime = System.currentTimeMillis();

			// Samples closer than 100 ms to the last accepted one are ignored entirely, including
			// for the last_x/y/z baseline.
			if ((curTime - lastUpdate) > 100) {
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;

				// Change of the summed axes per ms, scaled by 10000. Example: a sum change of 0.1
				// over 200 ms gives 0.1/200*10000 = 5, below 8, so steady; 0.3 over 200 ms gives
				// 15, so not steady.
				float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;

				Log.e("DocsCameraPreview","SPEED:"+speed);
				
				if (speed > SHAKE_THRESHOLD) {
					deviceSteady = false;
				} else {
					deviceSteady = true;
				}

				last_x = x;
				last_y = y;
				last_z = z;
			}
		}
	}

}
