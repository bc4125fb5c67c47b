/*
 * Runs the camera screen's quick controls under Robolectric with native graphics and a paused main
 * looper. The looper moves only when the test idles it through CameraRun's tap, idle, until and
 * shoot. Each test opens the camera through CameraRun.open, which clears the shared EventBus and
 * feeds the camera a 600x800 scene of four coloured quarters. It then changes a control and judges
 * it by the saved JPEG, the preferences or EventBus events heard during the shot. The helpers at
 * the end find the preview, send a tap, take away the front flash, pick a strip cell and close the
 * result screen.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jpbrothers.android.engine.view.CameraPreviewView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jpbrothers.base.util.EventBus;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraRun.*;
import static org.junit.Assert.*;

/** The quick controls of the camera screen, each seen in what the shutter then captures or shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraControlsTest {

    /** The timer button: 0 -> 3 s; the shutter then counts 3, 2, 1 a second apart and only then shoots. */
    @Test
    public void timerCountsDownBeforeTheShot() throws Exception {
        // false clicks the negative button of the first-run flip question, so the front camera is
        // not set to mirror.
        FragmentActivity cam = open(false);
        tap(cam, "btn_timer");
        // CameraConfig.timer is static and may change only after posted work has run, so until
        // idles the looper for up to 5 s of real time.
        assertTrue(until(() -> CameraConfig.timer == 3, 5000));
        assertEquals(3, prefs(cam).getInt("timer", -1));

        List<Integer> counts = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // Records arg1 and the time of every MessageHolder event whose what is 112; the bus was
        // reset in open, so only this screen's events arrive.
        EventBus.getInstance().subscribe(CameraEvents.MessageHolder.class, e -> {
            if (e.getMessage().what == 112) {
                counts.add(e.getMessage().arg1);
                times.add(SystemClock.uptimeMillis());
            }
        });
        // A one-element array lets the lambda write the shot time, since lambdas may only capture
        // effectively final locals.
        long[] shotAt = {0};
        EventBus.getInstance().subscribe(CameraEvents.ThumbnailReady.class, e -> shotAt[0] = SystemClock.uptimeMillis());
        assertNotNull(shoot(cam, 15000));
        // Four counts, 3, 2, 1, 0, mean three gaps between the first and the last, so at least
        // 3000 ms means about a second for each.
        assertEquals(Arrays.asList(3, 2, 1, 0), counts);
        assertTrue("a second apart", times.get(3) - times.get(0) >= 3000);
        assertTrue("shot after the count", shotAt[0] >= times.get(3));
    }

    /** 1:1 from the ratio strip gives a square picture; the rear ratio is kept apart from the front one. */
    @Test
    public void ratioShapesThePictureAndIsKeptPerCamera() throws Exception {
        FragmentActivity cam = open(false);
        // The scene is 600x800, so an unchanged shot has height/width 800/600 ≈ 1.333, which is
        // 4/3 within 0.02.
        Bitmap first = decode(shoot(cam, 15000));
        assertEquals(4f / 3f, first.getHeight() / (float) first.getWidth(), 0.02f);
        closeResult(cam);

        // Ratio cell 1 is the 1:1 choice; pickRatioCell maps it to adapter position 2 when the
        // strip has four ratio cells.
        pickRatioCell(cam, 1, true);
        Bitmap square = decode(shoot(cam, 15000));
        // describe puts the size and the four quarter colours into the failure message.
        assertEquals(describe(square), square.getWidth(), square.getHeight());
        closeResult(cam);

        // Switching cameras reopens the preview, so the test idles a second before shooting.
        tap(cam, "btn_switch_cam");
        idle(1000);
        Bitmap front = decode(shoot(cam, 15000));
        assertEquals("front keeps 4:3", 4f / 3f, front.getHeight() / (float) front.getWidth(), 0.02f);
        closeResult(cam);

        tap(cam, "btn_switch_cam");
        idle(1000);
        // Switching back must bring back the square ratio chosen for the rear camera, not the
        // front camera's 4:3.
        Bitmap rear = decode(shoot(cam, 15000));
        assertEquals("rear is square again", rear.getWidth(), rear.getHeight());
    }

    /** Switching to the front camera: its shot is the mirror image when the first-run question was answered yes. */
    @Test
    public void frontCameraShotIsMirrored() throws Exception {
        // true clicks the positive button of the first-run question, which turns mirroring of
        // front shots on.
        FragmentActivity cam = open(true);
        tap(cam, "btn_switch_cam");
        idle(1000);
        assertEquals(1, prefs(cam).getInt("cameraId", -1));
        Bitmap photo = decode(shoot(cam, 15000));
        // A left-right mirror swaps the columns, so the top row reads green then red, and the
        // bottom row yellow then blue.
        assertTrue(describe(photo), looksLike(photo, TR, TL, BR, BL));
    }

    /** Flash: rear cycles off/auto/torch; on the front camera torch lights the screen for a second before the shot. */
    @Test
    public void flashModesAndFrontScreenFlash() throws Exception {
        FragmentActivity cam = open(false);
        // From the start, one tap gives AUTO and a second gives TORCH.
        tap(cam, "btn_flash");
        assertTrue(until(() -> CameraConfig.flashMode == FlashMode.AUTO, 5000));
        tap(cam, "btn_flash");
        assertTrue(until(() -> CameraConfig.flashMode == FlashMode.TORCH, 5000));

        // Must run before the switch, so the front camera already reports only FLASH_MODE_OFF when
        // the screen opens it.
        frontCameraWithoutFlash();
        tap(cam, "btn_switch_cam");
        idle(1000);
        assertEquals("front flash starts off", FlashMode.OFF, CameraConfig.flashMode);
        tap(cam, "btn_flash");
        assertTrue(until(() -> CameraConfig.flashMode == FlashMode.TORCH, 5000));

        View screenFlash = cam.findViewById(id(cam, "flash_view"));
        long[] lit = {0, 0};
        // The test takes the FocusEvent as the moment the screen flash lights, and records that
        // time and flash_view's visibility then.
        EventBus.getInstance().subscribe(CameraEvents.FocusEvent.class, e -> {
            lit[0] = SystemClock.uptimeMillis();
            lit[1] = screenFlash.getVisibility();
        });
        long[] shotAt = {0};
        EventBus.getInstance().subscribe(CameraEvents.ThumbnailReady.class, e -> shotAt[0] = SystemClock.uptimeMillis());
        assertNotNull(shoot(cam, 15000));
        assertTrue("the screen lit before the shot", lit[0] > 0);
        assertEquals(View.VISIBLE, lit[1]);
        // The gap between that event and ThumbnailReady must be at least 1000 ms.
        assertTrue("the shot waits a second for it", shotAt[0] - lit[0] >= 1000);
        assertEquals("and it goes off after", View.GONE, screenFlash.getVisibility());
    }

    /** A two-frame collage: the first shot saves nothing, the second saves both frames composed. */
    @Test
    public void collageComposesSeveralShots() throws Exception {
        FragmentActivity cam = open(false);
        // Collage 0 sits just after the ratio cells, at adapter position getRatioCount().
        pickRatioCell(cam, 0, false);
        // After the first frame no JPEG may appear; a short 3 s wait is enough to be sure of that.
        assertNull("one frame is not a picture yet", shoot(cam, 3000));
        File saved = shoot(cam, 15000);
        assertNotNull(saved);
        Bitmap collage = decode(saved);
        // A width/height of 0.75 gives a portrait picture. Top and bottom are read at the same
        // spot of each half, so two frames of the same scene should match in colour.
        assertEquals(describe(collage), 0.75f, collage.getWidth() / (float) collage.getHeight(), 0.02f);
        int top = at(collage, .5f, .25f), bottom = at(collage, .5f, .75f);
        assertTrue(String.format("%08x %08x", top, bottom), near(top, bottom));
        // Mid grey is taken as the colour of an unfilled slot, so the top half must not be near
        // it.
        assertFalse("no slot left empty", near(0xff888888, top));
    }

    /** Touch shot: off, a tap on the preview only focuses; on, the same tap takes the picture. */
    @Test
    public void touchShotShootsFromThePreview() throws Exception {
        FragmentActivity cam = open(false);
        // Searches the views under frame_camera for the CameraPreviewView, which is where a tap on
        // the preview lands.
        View preview = findPreview((ViewGroup) cam.findViewById(id(cam, "frame_camera")));
        assertNotNull(preview);
        // One snapshot of the folder's names serves both taps: the off tap must add nothing, so
        // any new JPEG afterwards comes from the on tap.
        java.util.Set<String> before = names(saveDir());
        touch(preview);
        assertNull("off: no picture", awaitNew(before, 2000));

        tap(cam, "btn_touch_shot");
        idle(300);
        assertTrue(prefs(cam).getBoolean("isTouchShot", false));
        assertEquals("the button shows it on", 1f, cam.findViewById(id(cam, "btn_touch_shot")).getAlpha(), 0.01f);
        touch(preview);
        assertNotNull("on: the tap shoots", awaitNew(before, 15000));
    }

    /**
     * Depth-first search that returns the first CameraPreviewView it meets. A nested match is
     * found and then searched for again to return it, and null means there is none.
     */
    static View findPreview(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CameraPreviewView) return child;
            if (child instanceof ViewGroup && findPreview((ViewGroup) child) != null) return findPreview((ViewGroup) child);
        }
        return null;
    }

    static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        // Sends a down and an up at (50, 50) with the same down time, 50 ms apart, then idles the
        // looper so the handlers the tap posts can run.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowLooper.idleMainLooper();
    }

    /** As most phones: the front camera has no flash of its own. */
    static void frontCameraWithoutFlash() {
        // Opens camera id 1 in Robolectric, limits its supported flash modes to off, writes the
        // parameters back and releases it, so the screen can open it later.
        Camera front = Camera.open(1);
        Camera.Parameters params = front.getParameters();
        Shadows.shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        front.setParameters(params);
        front.release();
    }

    /** Opens the ratio/collage strip and taps a cell: ratio cell n (0 first), or collage n. */
    static void pickRatioCell(FragmentActivity cam, int n, boolean ratio) throws Exception {
        tap(cam, "btn_change_ratio");
        idle(1000);
        RecyclerView strip = cam.findViewById(id(cam, "rv_ratio_collage"));
        RatioListAdapter adapter = (RatioListAdapter) strip.getAdapter();
        // Ratio cell n maps to adapter position n + 1 when there are four ratio cells, and to n
        // otherwise. Collage n comes after every ratio cell: with four ratios, collage 0 is at
        // position 4.
        int position = ratio ? (adapter.getRatioCount() == 4 ? n + 1 : n) : adapter.getRatioCount() + n;
        // findViewHolderForAdapterPosition finds only bound cells, so the strip is scrolled to the
        // cell and idled first.
        strip.scrollToPosition(position);
        idle(500);
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        assertNotNull("cell " + position, holder);
        // The click goes to the inner iv_ratio or img_collage view, not to the cell's root.
        View cell = holder.itemView.findViewById(id(cam, ratio ? "iv_ratio" : "img_collage"));
        cell.performClick();
        idle(1000);
    }

    /** Back on the result screen returns to the preview. */
    static void closeResult(FragmentActivity cam) throws Exception {
        idle(1000);
        // The result screen is a FragmentLanding found by its tag. When it is absent, for example
        // with show-result off, nothing is closed.
        FragmentLanding landing = (FragmentLanding) cam.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG);
        if (landing != null) {
            landing.getView().findViewById(id(cam, "btn_back")).performClick();
            idle(1000);
        }
    }
}
