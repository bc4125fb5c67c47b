/*
 * Verifies the camera's first-run guide overlay. The first guide shows in frame_guide on the first
 * run, moves to its second step on back, ends on a tap on the shutter, and does not return on the
 * next run. A second guide is raised once by an orientation shift past a threshold. Each test
 * opens the camera through VideoRun and answers its flip question before looking at guides. The
 * shift test feeds made-up orientation events through Robolectric's ShadowSensorManager and relies
 * on the camera registering its listener on resume and removing it on pause.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The camera's first-run guides: the first on the first start, the second on a device shift, once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GuideTest {

    @Test
    public void guideShowsOnFirstRunOnlyAndBackDismissesIt() throws Exception {
        FragmentActivity camera = VideoRun.open();
        VideoRun.answerFlipQuestion(camera);
        FragmentGuide guide = (FragmentGuide) VideoRun.guide(camera);
        assertNotNull("guide on the first run", guide);
        assertTrue(guide.isVisible());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.frame_guide).getVisibility());
        assertEquals(FragmentGuide.GuideState.CAMERA_SWITCH_FILTER, guide.getState());

        // back ends the first step; the guide fades in again with its second step
        camera.onBackPressed();
        // The 1500 ms idle covers the fade between steps; an alpha of 1 shows the second step has
        // fully faded in.
        VideoRun.idle(1500);
        assertTrue(guide.isVisible());
        assertEquals(FragmentGuide.GuideState.CAMERA_SHOW_FILTER, guide.getState());
        assertEquals(1f, guide.getView().getAlpha(), 0.01f);
        // a tap ends it
        camera.findViewById(R.id.btn_shot).performClick();
        VideoRun.idle(1500);
        assertNull("the guide is gone", VideoRun.guide(camera));
        assertEquals(View.GONE, camera.findViewById(R.id.frame_guide).getVisibility());
        assertFalse("the camera stays", camera.isFinishing());

        camera.finish();
        VideoRun.idle(500);
        // The second run goes through home's camera button in the same process, and the long idle
        // lets the camera start before checking that no guide appears.
        FragmentActivity again = (FragmentActivity) AppStart.tap(AppStart.launch(), "btn_camera");
        VideoRun.idle(3000);
        VideoRun.answerFlipQuestion(again);
        assertNull("no guide on the next run", VideoRun.guide(again));
    }

    @Test
    public void deviceShiftShowsTheChangeCameraGuideOnce() throws Exception {
        // The orientation sensor is added before the camera opens, so the listener the camera
        // registers on resume can attach to it.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(sensor);
        FragmentActivity camera = VideoRun.open();
        VideoRun.answerFlipQuestion(camera);
        // The first-run guide is dismissed so that VideoRun.guide later returns only a guide
        // raised by a shift.
        VideoRun.dismissGuides(camera);
        assertTrue("monitor registered on resume", sensors.getListeners().size() > 0);

        // the first reading is the baseline; 20 degrees stays under the threshold of 25
        shift(sensors, sensor, 0f);
        // The baseline is 0, so 20 degrees is a change of 20, which is under 25.
        shift(sensors, sensor, 20f);
        assertNull("no guide under the threshold", VideoRun.guide(camera));
        // A change of 30 from the baseline of 0 exceeds 25. It raises CAMERA_CHANGE_CAMERA and
        // stores "isCameraSecond" as true.
        shift(sensors, sensor, 30f);
        FragmentGuide guide = (FragmentGuide) VideoRun.guide(camera);
        assertNotNull("a shift shows the second guide", guide);
        assertEquals(FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA, guide.getState());
        assertTrue(camera.getSharedPreferences(CameraConfig.prefName, 0).getBoolean("isCameraSecond", false));
        camera.findViewById(R.id.btn_shot).performClick();
        VideoRun.idle(1500);
        assertNull("a tap ends it", VideoRun.guide(camera));

        // A change of 70 is far past the threshold, yet no guide may appear, because the second
        // guide has already been shown once.
        shift(sensors, sensor, 70f);
        assertNull("shown once", VideoRun.guide(camera));
        // Pausing through the instrumentation runs the activity's real onPause, where the listener
        // must be removed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(camera);
        assertTrue("monitor unregistered on pause", sensors.getListeners().isEmpty());
    }

    /**
     * Sends the azimuth as values[0] with the other two axes at zero, then idles 1500 ms so any
     * posted work and guide animation can finish.
     */
    private static void shift(ShadowSensorManager sensors, Sensor sensor, float azimuth) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{azimuth, 0f, 0f}).build(), sensor);
        VideoRun.idle(1500);
    }
}
