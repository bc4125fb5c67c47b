/*
 * Robolectric tests that move the camera's beauty, exposure and bling bars with simulated touches
 * and read the centre pixel of the live preview before and after each move. The tests then check
 * that the centre pixel of the saved JPEG matches the preview within 4 per channel. Two tests
 * first pick the "Original" filter, so any colour change comes from the bar alone. The beauty and
 * exposure tests also read the app's shared preferences to check what was stored. Each step goes
 * through FilterRun helpers that run the paused main looper between actions.
 */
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The beauty, exposure and bling (cykik) bars on the camera: applied to the preview and the photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraSliderTest {

    @Test
    public void beautyLevelAppliedAndStoredForTheCamera() throws Exception {
        // Starts from the plain filter, so the before/after difference can come only from the
        // beauty bar.
        FragmentActivity cam = openOnOriginal();
        int before = previewPixel(cam);
        AppStart.tap(cam, "btn_beauty");
        // Lets the beauty bar appear and lay out; drag reads its width and height, which are 0
        // until layout has run.
        idle(3);
        drag(cam.findViewById(R.id.sb_beauty), 0.9f);
        int after = previewPixel(cam);
        // brightness sums R, G and B (0 to 765), so the extra 3 requires a real gain rather than a
        // one-step rounding change.
        assertTrue("beauty brightens " + hex(before) + " -> " + hex(after), brightness(after) > brightness(before) + 3);
        // The -1 default makes a missing key fail the "> 0" check.
        int level = prefs(cam).getInt("newBeautyLevelBack", -1);
        assertTrue("level stored for the back camera: " + prefs(cam).getAll(), level > 0);
        assertFalse("front camera keeps its own", prefs(cam).contains("newBeautyLevel"));
        int photo = shoot(cam);
        // near compares each channel within 4: preview ff808080 against photo ff838080 passes,
        // ff858080 fails.
        assertTrue("photo " + hex(photo) + " preview " + hex(after), near(after, photo, 4));
    }

    @Test
    public void exposureBarFromTheMoreMenuLightsPreviewAndPhoto() throws Exception {
        FragmentActivity cam = openCamera();
        closeGuides(cam);
        int before = previewPixel(cam);
        AppStart.tap(cam, "btn_more");
        AppStart.tap(cam, "btn_brightness");
        View bar = cam.findViewById(R.id.sb_exposure);
        // Polls up to 50 steps (about 10 s of looper time) and stops as soon as the bar is
        // visible; the assert below reports a timeout.
        for (int i = 0; i < 50 && bar.getVisibility() != View.VISIBLE; i++) idle(1); // the choice is stored off the main thread
        assertEquals("exposure bar shown", View.VISIBLE, bar.getVisibility());
        assertTrue("shown state kept for the next start", prefs(cam).getBoolean("isBrightnessVisible", false));
        // A single tap, not a drag, at 90% of the bar's height counted from the bottom.
        touch(bar, 0.9f);
        int after = previewPixel(cam);
        assertTrue("exposure lightens " + hex(before) + " -> " + hex(after), brightness(after) > brightness(before) + 30);
        int photo = shoot(cam);
        assertTrue("photo " + hex(photo) + " preview " + hex(after), near(after, photo, 4));
    }

    @Test
    public void cykikLevelAppliedToPreviewAndPhoto() throws Exception {
        FragmentActivity cam = openOnOriginal();
        int before = previewPixel(cam);
        AppStart.tap(cam, "btn_cykik");
        idle(3);
        drag(cam.findViewById(R.id.sb_cykik), 0.9f);
        int after = previewPixel(cam);
        // Passes only if at least one channel moved by more than 4.
        assertFalse("bling changes the preview " + hex(before), near(before, after, 4));
        int photo = shoot(cam);
        assertTrue("photo " + hex(photo) + " preview " + hex(after), near(after, photo, 4));
        // Without this, a photo taken with no effect could still match a preview that changed for
        // some other reason.
        assertFalse("photo differs from the plain scene", near(before, photo, 4));
    }

    /** The camera with the plain "Original" filter picked in the strip and the strip closed. */
    private static FragmentActivity openOnOriginal() throws Exception {
        FragmentActivity cam = openCamera();
        openStrip(cam);
        tapFilter(cam, "Original");
        // Back closes the filter strip, so the bars' buttons can be tapped.
        cam.onBackPressed();
        idle(3);
        return cam;
    }

    /**
     * Alpha is ignored; opaque white gives 765 and black gives 0.
     */
    private static int brightness(int c) {
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    /** A finger put down on a vertical bar at that share of its height (from the bottom) and lifted. */
    private static void touch(View bar, float share) throws Exception {
        float x = bar.getWidth() / 2f;
        // View y grows downward, so a share counted from the bottom uses 1 - share: height 500 and
        // share 0.9 give y = 50.
        float y = bar.getHeight() * (1 - share);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP event lands on the same point as the DOWN with no MOVE, so the bar sees a plain
        // tap there.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle(3);
    }

    /** A finger put down on the bar and moved to that share of its length (along its longer side). */
    private static void drag(View bar, float share) throws Exception {
        // Orientation comes from the longer side; a square bar counts as horizontal.
        boolean vertical = bar.getHeight() > bar.getWidth();
        float x = vertical ? bar.getWidth() / 2f : bar.getWidth() * 0.5f;
        float y = vertical ? bar.getHeight() * 0.5f : bar.getHeight() / 2f;
        // Only the coordinate along the bar moves: on a 400 px wide bar with share 0.9 the finger
        // goes from x 200 through 290 to 360.
        float tx = vertical ? x : bar.getWidth() * share;
        float ty = vertical ? bar.getHeight() * (1 - share) : y;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The halfway MOVE gives the bar an intermediate position before the final one, as a real
        // drag would.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + tx) / 2, (y + ty) / 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, tx, ty, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, tx, ty, 0));
        idle(3);
    }
}
