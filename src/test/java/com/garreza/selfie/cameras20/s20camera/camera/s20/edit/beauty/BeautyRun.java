package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditImage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Shared steps of the beauty and body tool tests: home, beauty/body, a photo, a tool, apply, save. */
public class BeautyRun {
    public static final int W = 400, H = 300;

    /** Checks of 6 pixels, dark grey and light grey: any warp, smoothing or tint shows. */
    public static Bitmap checks() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            b.setPixel(x, y, ((x / 6) + (y / 6)) % 2 == 0 ? Color.rgb(70, 60, 50) : Color.rgb(190, 170, 150));
        }
        return b;
    }

    /** Home, the photo put in the phone's store, the button, the photo: the album with its editor open. */
    public static FragmentActivity open(Bitmap photo, String homeButton) throws Exception {
        CameraConfig.lastBitmap = null;
        Activity home = AppStart.launch();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File f = new File(dir, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        v.put(MediaStore.Images.Media.TITLE, "photo");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.SIZE, f.length());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        Activity album = AppStart.tap(home, homeButton);
        RecyclerView grid = album.findViewById(id(album, "recycler_view"));
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0);
        settle();
        View cell = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            if (c.getWidth() < grid.getWidth() / 2) cell = c;
        }
        assertNotNull("a photo cell", cell);
        cell.performClick();
        settle();
        waitFor(() -> editor(album) != null && editor(album).isReady() && CameraConfig.lastBitmap != null);
        return (FragmentActivity) album;
    }

    /** Opens the photo from home's button and taps the editor's menu entry of the tool. */
    public static FragmentActivity openTool(Bitmap photo, String homeButton, String menu) throws Exception {
        FragmentActivity a = open(photo, homeButton);
        tap(a, "btn_menu_" + menu);
        assertNotNull(menu + " opens", tool(a));
        settle();
        return a;
    }

    public static FragmentEditImage editor(Activity a) {
        return (FragmentEditImage) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
    }

    public static Fragment tool(Activity a) {
        return editor(a).getChildFragmentManager().findFragmentByTag(FragmentEditImage.TAG_TOOL);
    }

    public static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    public static <T extends View> T view(Activity a, String name) {
        T v = a.findViewById(id(a, name));
        assertNotNull("no view " + name, v);
        return v;
    }

    public static void tap(Activity a, String name) {
        view(a, name).performClick();
        settle();
    }

    public static void settle() {
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A press of a button that reacts on touch (undo, redo, compare). */
    public static void press(Activity a, String name) {
        View b = view(a, name);
        touch(b, MotionEvent.ACTION_DOWN, 1, 1);
        touch(b, MotionEvent.ACTION_UP, 1, 1);
        settle();
    }

    /** A finger's tap on the screen where the named view is: it reaches the view only if the view is shown on top. */
    public static void tapOnScreen(Activity a, String name) {
        View b = view(a, name);
        assertTrue(name + " shown", b.isShown());
        int[] at = new int[2];
        b.getLocationInWindow(at);
        View screen = a.getWindow().getDecorView();
        touch(screen, MotionEvent.ACTION_DOWN, at[0] + b.getWidth() / 2f, at[1] + b.getHeight() / 2f);
        touch(screen, MotionEvent.ACTION_UP, at[0] + b.getWidth() / 2f, at[1] + b.getHeight() / 2f);
        settle();
    }

    /** A stroke across the view, through its middle, in view fractions. */
    public static void stroke(View v, float fx0, float fy0, float fx1, float fy1) {
        float w = v.getWidth(), h = v.getHeight();
        touch(v, MotionEvent.ACTION_DOWN, w * fx0, h * fy0);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, w * (fx0 + (fx1 - fx0) * i / 10), h * (fy0 + (fy1 - fy0) * i / 10));
        }
        touch(v, MotionEvent.ACTION_UP, w * fx1, h * fy1);
        settle();
    }

    /** A user's drag of a slider: start, progress, stop. */
    public static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        SeekBar.OnSeekBarChangeListener l = org.robolectric.shadow.api.Shadow.extract(bar) instanceof org.robolectric.shadows.ShadowSeekBar
                ? ((org.robolectric.shadows.ShadowSeekBar) org.robolectric.shadow.api.Shadow.extract(bar)).getOnSeekBarChangeListener() : null;
        if (l != null) {
            l.onStartTrackingTouch(bar);
            l.onProgressChanged(bar, progress, true);
            l.onStopTrackingTouch(bar);
        }
        settle();
    }

    /** A point of the view over the photo point at fractions fx, fy (the photo fitted and centred). */
    public static float[] at(View v, float fx, float fy) {
        float s = Math.min((float) v.getWidth() / W, (float) v.getHeight() / H);
        return new float[]{(v.getWidth() - W * s) / 2f + fx * W * s, (v.getHeight() - H * s) / 2f + fy * H * s};
    }

    /** A drag from one photo point to another, in photo fractions. */
    public static void drag(View v, float fx0, float fy0, float fx1, float fy1) {
        float[] p = at(v, fx0, fy0), q = at(v, fx1, fy1);
        touch(v, MotionEvent.ACTION_DOWN, p[0], p[1]);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, p[0] + (q[0] - p[0]) * i / 10, p[1] + (q[1] - p[1]) * i / 10);
        }
        touch(v, MotionEvent.ACTION_UP, q[0], q[1]);
        settle();
    }

    /** A user's drag of a two-sided slider from its middle to the fraction fx of its width. */
    public static void slide(com.jpbrothers.base.ui.StartPointSeekBar bar, float fx) {
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * (0.5f + fx) / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * fx, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * fx, y);
        settle();
    }

    /** What the view draws now. */
    public static Bitmap drawn(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        return b;
    }

    /** Holds the compare button: true if the view then draws otherwise than before and after. */
    public static boolean compareShowsOriginal(Activity a, View v) {
        Bitmap edited = drawn(v);
        View b = view(a, "btn_original");
        touch(b, MotionEvent.ACTION_DOWN, 1, 1);
        Bitmap held = drawn(v);
        touch(b, MotionEvent.ACTION_UP, 1, 1);
        settle();
        return !held.sameAs(edited) && drawn(v).sameAs(edited);
    }

    /** Apply, wait for the tool to close, then save: the JPEG written. */
    public static Bitmap applyAndSave(Activity a) throws Exception {
        tap(a, "btn_edit_apply");
        waitFor(() -> tool(a) == null);
        CameraConfig.lastSavedPath = null;
        tap(a, "btn_edit_save");
        waitFor(() -> CameraConfig.lastSavedPath != null);
        return BitmapFactory.decodeFile(CameraConfig.lastSavedPath);
    }

    /** Mean channel difference between two pictures over a box given in fractions. */
    public static double diff(Bitmap a, Bitmap b, float fx0, float fy0, float fx1, float fy1) {
        long sum = 0;
        int n = 0;
        for (int y = (int) (H * fy0); y < (int) (H * fy1); y += 2) {
            for (int x = (int) (W * fx0); x < (int) (W * fx1); x += 2) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
                n++;
            }
        }
        return sum / (3.0 * n);
    }

    /** The picture as decoded back from a JPEG, for a fair comparison. */
    public static Bitmap asJpeg(Bitmap b) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
