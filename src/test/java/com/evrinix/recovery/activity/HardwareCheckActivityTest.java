package com.evrinix.recovery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import com.evrinix.recovery.Await;
import com.evrinix.recovery.MainActivity;
import com.evrinix.recovery.R;
import com.evrinix.recovery.check.StatusBean;
import com.evrinix.recovery.util.GsonUtils;
import com.evrinix.recovery.widget.CheckProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

/**
 * The hardware self-check, started from the home page's link; the test plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareCheckActivityTest {

    /**
     * Follows recovery://check, answers each step as the device would, and returns the statuses
     * that the check hands to ScreenCheckActivity.
     */
    private static List<StatusBean> runCheck(boolean withSensors, boolean grantCamera) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        if (withSensors) {
            // Without these two sensors the light and gyroscope items fail, as the last test
            // expects.
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        }
        // One camera is registered, so Camera.getNumberOfCameras reports 1 and opening it can
        // succeed.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = home.findViewById(R.id.view_web);
        // The client has to claim the link by returning true; the started intent is then read from
        // the home activity's shadow rather than launched.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "recovery://check"));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(HardwareCheckActivity.class.getName(), started.getComponent().getClassName());

        // Building from the intent the home page started runs the check as it would after the
        // link.
        HardwareCheckActivity activity = Robolectric.buildActivity(HardwareCheckActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        CheckProgressView ring = activity.findViewById(R.id.view_progress);
        if (withSensors) {
            // Each of the two light readings waits until a listener is registered, because
            // sendSensorEventToListeners reaches only the listeners present at that moment.
            for (int i = 0; i < 2; i++) {
                Await.until("a sensor listener", () -> !sensors.getListeners().isEmpty());
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT)).setValues(new float[]{3f}).build());
            }
        }
        // The camera request comes from background work, so the looper keeps running until it
        // appears.
        Await.until("the camera permission request", () -> shadow.getLastRequestedPermission() != null
                && shadow.getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));
        if (grantCamera) {
            // Granting through the application shadow makes later checkSelfPermission calls see
            // the permission; the results array alone does not change the permission state.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // Calls the activity directly, as the system would after the dialog, with grant or denial
        // matching the flag.
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{grantCamera ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});

        // The call check opens the dialer for a result with tel:10086; RESULT_OK is returned, yet
        // item 588 still fails because no call was made.
        Await.until("the dial screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult dial = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DIAL, dial.intent.getAction());
        assertEquals("tel:10086", dial.intent.getDataString());
        shadow.receiveResult(dial.intent, Activity.RESULT_OK, null);

        // The activity turns to finishing once observerInfo reports the check over.
        Await.until("the check to finish", activity::isFinishing);
        // Seven steps take the ring to 7.
        assertEquals(7f, ring.getStartValue(), 0f);
        Intent next = shadow.getNextStartedActivity();
        // Skips other started activities until the ScreenCheckActivity intent; if none is queued,
        // next becomes null and the loop throws.
        while (!next.getComponent().getClassName().equals(ScreenCheckActivity.class.getName())) {
            next = shadow.getNextStartedActivity();
        }
        return GsonUtils.classFromJsonStr(next.getStringExtra(ScreenCheckActivity.HARDWARE_STATUS_KEY),
                ScreenCheckActivity.Data.class).statusBeans;
    }

    /**
     * Items are numbered 582 to 588 in order, each has to be complete (1024), and the expected
     * results are given by position.
     */
    private static void assertStatuses(List<StatusBean> statuses, int... results) {
        assertEquals(7, statuses.size());
        for (int i = 0; i < 7; i++) {
            assertEquals(582 + i, statuses.get(i).checkWhat);
            assertEquals(1024, statuses.get(i).checkStatus);
            assertEquals("item " + (582 + i), results[i], statuses.get(i).checkResult);
        }
    }

    @Test
    public void sevenChecksInOrderThenScreenCheck() {
        List<StatusBean> statuses = runCheck(true, true);
        // Wi-Fi and Bluetooth toggle, speaker, light, gyroscope, camera pass; no call was made.
        assertStatuses(statuses, 34, 34, 34, 34, 34, 34, 36);
    }

    @Test
    public void readingThatComesAfterTheScreenClosesIsDropped() {
        // Only a light sensor is registered, and the screen is built without the home page, since
        // only the early light step is needed.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ActivityController<HardwareCheckActivity> controller = Robolectric.buildActivity(HardwareCheckActivity.class).setup();
        Await.until("the light sensor listener", () -> !sensors.getListeners().isEmpty());
        // Destroying the screen first means the reading arrives after unregisterBroadcastReceiver
        // has run.
        controller.pause().stop().destroy();
        // The reading goes to whatever listeners are still registered.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT)).setValues(new float[]{3f}).build());
        // The reading reaches a checker that the screen has torn down, and must not throw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingSensorsAndRefusedCameraFinishWith36() {
        List<StatusBean> statuses = runCheck(false, false);
        // Without sensors and camera permission, light, gyroscope and camera fail; Wi-Fi,
        // Bluetooth and speaker still pass, and the call item fails as before.
        assertStatuses(statuses, 34, 34, 34, 36, 36, 36, 36);
    }
}
