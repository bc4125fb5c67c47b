/*
 * Static helpers shared by this package's filter tests, acting as the user would on the camera
 * screen. They open the camera and dismiss its first-run dialog and guides, open the filter strip
 * and find rows by scrolling, and read the centre pixel of the preview and of the newest saved
 * JPEG. Callers must use openCamera or settle before ui, strip, closeGuides or openStrip, and
 * openStrip before tapFilter. Almost every action ends with idle, which advances the paused
 * Robolectric main looper so that queued UI work has run before the next check.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.jpbrothers.android.engine.settings.EngineSettings;
import com.jpbrothers.android.engine.view.CameraPreviewView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What a user does on the camera's filter parts, shared by this package's tests. */
final class FilterRun {

    private FilterRun() {
    }

    /**
     * Each step runs main-looper tasks due within the next 200 ms, then sleeps 10 ms of real time
     * so background threads can progress; idle(3) covers 600 ms.
     */
    static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Resolves a view id from its resource name at run time; getIdentifier returns 0 when no such
     * id exists.
     */
    static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    /** Home, then the camera button; answers the front-flip question and lets the guide appear. */
    static FragmentActivity openCamera() throws Exception {
        Activity cam = AppStart.tap(AppStart.launch(), "btn_camera");
        return settle(cam);
    }

    /** Lets a camera screen start up and answers its one-time flip question (no). */
    static FragmentActivity settle(Activity cam) throws Exception {
        // Fifteen steps give the screen 3 s of looper time to start before the dialog is checked.
        idle(15);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing is clicked unless the latest dialog is showing and has the btn_nega button;
        // otherwise the screen is returned as is.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id(cam, "btn_nega")) != null) {
            dialog.findViewById(id(cam, "btn_nega")).performClick();
            idle(3);
        }
        return (FragmentActivity) cam;
    }

    /**
     * Returns null until the UI fragment has been added; several helpers below dereference it
     * directly.
     */
    static Fragment ui(FragmentActivity cam) {
        return cam.getSupportFragmentManager().findFragmentByTag("CameraUIFragment");
    }

    /** Taps the guides away (a tap while a guide shows only closes it). */
    static void closeGuides(FragmentActivity cam) throws Exception {
        // Stops after at most 4 taps, and returns silently even if a guide still shows after the
        // last one.
        for (int i = 0; i < 4; i++) {
            Fragment guide = ui(cam).getChildFragmentManager().findFragmentByTag(FragmentGuide.TAG);
            if (guide == null || !guide.isVisible()) {
                return;
            }
            // The grid button is only a target for a tap, since a tap while a guide shows just
            // closes the guide.
            AppStart.tap(cam, "btn_grid");
            idle(4);
        }
    }

    static Fragment strip(FragmentActivity cam) {
        return ui(cam).getChildFragmentManager().findFragmentByTag("FilterFragment");
    }

    /** Taps the camera's filter button until the strip is open (the first taps close the guides). */
    static RecyclerView openStrip(FragmentActivity cam) throws Exception {
        // Up to 5 taps, stopping as soon as the strip fragment exists.
        for (int i = 0; i < 5 && strip(cam) == null; i++) {
            AppStart.tap(cam, "btn_filter");
            idle(4);
        }
        assertNotNull("filter strip open", strip(cam));
        return cam.findViewById(id(cam, "rv_filter"));
    }

    /** Scrolls the strip as a finger would until the row of that filter name shows; null if none. */
    static View row(RecyclerView rv, String name) throws Exception {
        // Starting at position 0 makes the search independent of where earlier steps left the
        // strip.
        rv.scrollToPosition(0);
        idle(1);
        // At most 40 scrolls of 150 px (6000 px); the first visible child whose title matches
        // exactly is returned.
        for (int step = 0; step < 40; step++) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView title = rv.getChildAt(i).findViewById(id((Activity) rv.getContext(), "tv_filter"));
                if (title != null && name.contentEquals(title.getText())) {
                    return rv.getChildAt(i);
                }
            }
            rv.scrollBy(150, 0);
            idle(1);
        }
        return null;
    }

    static void tapFilter(FragmentActivity cam, String name) throws Exception {
        View row = row(cam.findViewById(id(cam, "rv_filter")), name);
        assertNotNull("row " + name, row);
        row.performClick();
        idle(3);
    }

    /** The centre pixel of what the preview shows now. */
    static int previewPixel(FragmentActivity cam) {
        // Searches the whole window from the decor view, so the preview is found wherever it sits
        // in the layout.
        CameraPreviewView preview = find(cam.getWindow().getDecorView(), CameraPreviewView.class);
        assertNotNull("preview view", preview);
        Bitmap frame = preview.getFrame();
        assertNotNull("preview frame", frame);
        // For a 640x480 frame this reads pixel (320, 240).
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    /**
     * Depth-first in child order; returns the first view of that type, the root itself included,
     * or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shutter and waits for the new JPEG in the camera folder; returns its centre pixel. */
    static int shoot(FragmentActivity cam) throws Exception {
        File dir = new File(CameraConfig.defaultDirectory);
        // File.list returns null when the folder does not exist yet, which counts as 0 files.
        int before = dir.list() == null ? 0 : dir.list().length;
        AppStart.tap(cam, "btn_shot");
        File newest = null;
        // Waits up to 60 looper steps for the folder to hold more files than before the tap.
        for (int i = 0; i < 60 && newest == null; i++) {
            idle(1);
            File[] files = dir.listFiles();
            if (files != null && files.length > before) {
                for (File f : files) {
                    // Picks the most recently modified file; with >=, the later file in the
                    // listing wins a tie.
                    if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
                }
            }
        }
        assertNotNull("a picture saved in " + dir, newest);
        assertTrue(newest.getName().endsWith(".jpg"));
        // Waits up to 100 steps for the end marker, then decodes even if it never showed.
        for (int i = 0; i < 100 && !complete(newest); i++) idle(1); // the writer may still be busy
        Bitmap saved = BitmapFactory.decodeFile(newest.getPath());
        return saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
    }

    /** Whether the JPEG ends with its end-of-image marker. */
    private static boolean complete(File jpeg) throws java.io.IOException {
        byte[] data = java.nio.file.Files.readAllBytes(jpeg.toPath());
        // A complete JPEG ends with the bytes FF D9; the & 0xff turns Java's signed bytes into 0
        // to 255 before comparing.
        return data.length > 2 && (data[data.length - 2] & 0xff) == 0xff && (data[data.length - 1] & 0xff) == 0xd9;
    }

    /** The colour the stand-in camera sees. */
    static int source() {
        return EngineSettings.cameraImageColor;
    }

    static SharedPreferences prefs(Context context) {
        // Reads the same preference file the app writes, named by CameraConfig.prefName.
        return context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE);
    }

    /**
     * Alpha is not compared; each of R, G and B must differ by at most the tolerance.
     */
    static boolean near(int expected, int actual, int tolerance) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
    }

    static String hex(int c) {
        // Includes alpha and omits leading zeros, e.g. opaque grey gives "ff808080".
        return Integer.toHexString(c);
    }

    /** A finger swipe across the preview, from (x1, y1) to (x2, y2). */
    static void swipe(FragmentActivity cam, float x1, float y1, float x2, float y2) throws Exception {
        // Events go to the layout_touch view, not to the preview.
        View touch = cam.findViewById(id(cam, "layout_touch"));
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Four MOVE events at quarter steps, 10 ms apart: x from 100 to 500 passes 200, 300, 400
        // and ends at 500.
        for (int i = 1; i <= 4; i++) {
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(3);
    }
}
