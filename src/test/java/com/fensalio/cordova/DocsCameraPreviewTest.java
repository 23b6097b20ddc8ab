/*
 * Robolectric tests for the document camera screen. Each test starts DocsCameraPreview with a
 * target path, titles and a message list, and then fires surfaceCreated itself, since the preview
 * waits for a surface. Looper time is then advanced and the shadow camera's autofocus callback is
 * triggered. The tests check saving to the target, the error path, the flash toggle that reopens
 * the camera, and that capture waits for the accelerometer to settle.
 */
package com.fensalio.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mb.sogebank.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DocsCameraPreviewTest {
    /**
     * A new temporary directory for each test, holding that test's target files.
     */
    File mDir;

    @Before
    public void setUp() throws Exception {
        mDir = Files.createTempDirectory("docs").toFile();
        // The camera flash feature is reported as present before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    DocsCameraPreview start(File target) {
        return start(target, false);
    }

    DocsCameraPreview start(File target, boolean accelerometer) {
        // String_MESSAGES is a '#'-separated list of key=value pairs. CheckMessageTitle is shown
        // first, CheckMessageTitle2 after a failed save, and ErrorOccurred as the toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocsCameraPreview.class)
                .putExtra(DocsCameraPreview.String_DATA, target.getAbsolutePath())
                .putExtra(DocsCameraPreview.String_CHOICE_TITLE, "Front of the cheque")
                .putExtra(DocsCameraPreview.String_CHOICE_MESSAGE, "Hold the phone above it")
                .putExtra(DocsCameraPreview.String_LINK_TYPE, "Cheque")
                .putExtra(DocsCameraPreview.String_MESSAGES, "CheckMessageTitle=Checking#CheckMessageTitle2=Try again#ErrorOccurred=Could not save");
        ActivityController<DocsCameraPreview> controller = Robolectric.buildActivity(DocsCameraPreview.class, intent);
        // The sensor is added before setup, so the activity finds an accelerometer when its
        // lifecycle runs.
        if (accelerometer)
            shadowOf(sensors(controller.get())).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        DocsCameraPreview activity = controller.setup().get();
        // Robolectric creates no surface by itself, so the preview cannot start until this fires
        // the callbacks.
        surfaceCreated(activity);
        return activity;
    }

    /** The host creates the preview's surface. */
    static void surfaceCreated(DocsCameraPreview activity) {
        FrameLayout frame = activity.findViewById(R.id.mySurfaceView);
        DocPreview preview = (DocPreview) frame.getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // DocPreview added itself to the holder in its constructor, so it is among these
        // callbacks.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the capture: the preview waits 5 s, then tries every second until it has focused. */
    static void capture(DocsCameraPreview activity) {
        // 6000 ms covers the 5 s wait and the first retry, by which time an autofocus must have
        // been requested.
        idle(6000);
        Camera camera = activity.mCamera;
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Reports a successful focus. The following second of looper time lets the picture be
        // taken and saved.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle(1000);
    }

    @Test
    public void steadyDeviceCapturesToTheGivenPath() throws Exception {
        File target = new File(mDir, "front.jpg");
        DocsCameraPreview activity = start(target);
        assertEquals("Front of the cheque", text(activity, R.id.TextTitle));
        assertEquals("Hold the phone above it", text(activity, R.id.messageText));
        assertEquals("Checking", text(activity, R.id.TextCenterMsg));
        assertTrue(shadowOf(activity.mCamera).isPreviewing());

        capture(activity);
        assertTrue(target.isFile());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void failedSaveShowsTheErrorAndTheManualButton() throws Exception {
        File target = new File(mDir, "taken");
        // The target path is a directory containing a file, so saving the picture there fails and
        // the error path runs.
        assertTrue(new File(target, "inside").mkdirs());
        DocsCameraPreview activity = start(target);
        capture(activity);
        // After the failure, the screen stays open and shows the manual capture button.
        assertEquals("Could not save", ShadowToast.getTextOfLatestToast());
        assertEquals("Try again", text(activity, R.id.TextCenterMsg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myImageViewFinal).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void flashButtonTogglesTheFlashAndReopensTheCamera() {
        DocsCameraPreview activity = start(new File(mDir, "a.jpg"));
        Camera first = activity.mCamera;
        ImageView flash = activity.findViewById(R.id.btn_flash);
        assertEquals(R.drawable.flashlight_icon_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // The click must release the current camera at once. After one second, the activity is
        // expected to hold a new camera, whose preview starts once the surface is created again.
        flash.performClick();
        assertTrue(shadowOf(first).isReleased());
        idle(1000);
        surfaceCreated(activity);
        assertNotSame(first, activity.mCamera);
        assertTrue(shadowOf(activity.mCamera).isPreviewing());
        // With the flash toggled off, DocPreview chooses FLASH_MODE_OFF, and the shadow camera
        // supports that mode.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.mCamera.getParameters().getFlashMode());
        assertEquals(R.drawable.flashlight_icon_off, shadowOf(flash.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.btn_cross).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shakingDeviceIsNotCapturedUntilSteady() throws Exception {
        DocsCameraPreview activity = start(new File(mDir, "b.jpg"), true);
        SensorManager sensors = sensors(activity);

        // samples are read at most every 100 ms of the wall clock
        move(sensors, 0f);
        // Samples are limited by wall-clock time, not looper time, so the test really sleeps
        // between events.
        Thread.sleep(150);
        move(sensors, 5f);
        // Readings that jumped from 0 to 5 on every axis count as movement, so no autofocus is
        // requested even after 6000 ms.
        idle(6000);
        assertFalse(shadowOf(activity.mCamera).hasRequestedAutoFocus());

        Thread.sleep(150);
        // The same reading as before means no movement, so the device is steady and autofocus
        // follows within a second.
        move(sensors, 5f);
        idle(1000);
        assertTrue(shadowOf(activity.mCamera).hasRequestedAutoFocus());
    }

    static void move(SensorManager sensors, float value) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sends the same value on x, y and z.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {value, value, value}).build());
    }

    static SensorManager sensors(Activity activity) {
        return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    static void idle(long millis) {
        // Advances the main looper's clock and runs the tasks that fall due, without any real
        // sleep.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
