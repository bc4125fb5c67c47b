package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterRun.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The beauty bar on the camera: applied to the preview and the photo, stored per camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraSliderTest {

    @Test
    public void beautyLevelAppliedAndStoredForTheCamera() throws Exception {
        FragmentActivity cam = openCamera();
        openStrip(cam);
        tapFilter(cam, "Original");
        cam.onBackPressed();
        idle(3);
        int before = previewPixel(cam);
        AppStart.tap(cam, "btn_beauty");
        idle(3);
        drag(cam.findViewById(R.id.sb_beauty), 0.9f);
        int after = previewPixel(cam);
        assertTrue("beauty brightens " + hex(before) + " -> " + hex(after), brightness(after) > brightness(before) + 3);
        int level = prefs(cam).getInt("newBeautyLevelBack", -1);
        assertTrue("level stored for the back camera: " + prefs(cam).getAll(), level > 0);
        assertFalse("front camera keeps its own", prefs(cam).contains("newBeautyLevel"));
        int photo = shoot(cam);
        assertTrue("photo " + hex(photo) + " preview " + hex(after), near(after, photo, 4));
    }

    private static int brightness(int c) {
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    /** A finger put down on the bar and moved to that share of its length (along its longer side). */
    private static void drag(View bar, float share) throws Exception {
        boolean vertical = bar.getHeight() > bar.getWidth();
        float x = vertical ? bar.getWidth() / 2f : bar.getWidth() * 0.5f;
        float y = vertical ? bar.getHeight() * 0.5f : bar.getHeight() / 2f;
        float tx = vertical ? x : bar.getWidth() * share;
        float ty = vertical ? bar.getHeight() * (1 - share) : y;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + tx) / 2, (y + ty) / 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, tx, ty, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, tx, ty, 0));
        idle(3);
    }
}
