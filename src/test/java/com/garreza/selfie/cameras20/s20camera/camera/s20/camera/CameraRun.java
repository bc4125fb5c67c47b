package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.android.engine.settings.EngineSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The camera screen as a user reaches it: launcher, home, camera button; a scene of four coloured quarters. */
public final class CameraRun {

    static final int TL = Color.RED, TR = Color.GREEN, BL = Color.BLUE, BR = Color.YELLOW;

    private CameraRun() {
    }

    /** The picture the camera sees: 600x800, red/green over blue/yellow. */
    static void scene() throws Exception {
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = {TL, TR, BL, BR};
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            c.drawRect((i % 2) * 300, (i / 2) * 400, (i % 2) * 300 + 300, (i / 2) * 400 + 400, p);
        }
        File f = File.createTempFile("scene", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EngineSettings.cameraImagePath = f.getAbsolutePath();
    }

    /** Home, camera button, the first-run flip question answered, the guides tapped away. */
    static FragmentActivity open(boolean flipFront, String... extras) throws Exception {
        fresh();
        Activity home = AppStart.launch(extras);
        FragmentActivity cam = (FragmentActivity) AppStart.tap(home, "btn_camera");
        settle(cam, flipFront);
        return cam;
    }

    /** A fresh process-wide event bus (screens of earlier tests must not hear this one), the scene. */
    static void fresh() throws Exception {
        java.lang.reflect.Field bus = com.jpbrothers.base.util.EventBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
        scene();
    }

    /** The camera screen's first run: the flip question answered, the guides tapped away. */
    static void settle(FragmentActivity cam, boolean flipFront) throws Exception {
        idle(3000);
        Dialog alert = ShadowDialog.getLatestDialog();
        if (alert != null && alert.isShowing()) {
            alert.findViewById(id(cam, flipFront ? "btn_posi" : "btn_nega")).performClick();
            idle(500);
        }
        Fragment ui = cam.getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG);
        for (int i = 0; i < 4 && ui.getChildFragmentManager().findFragmentByTag("FragmentGuide") != null; i++) {
            tap(cam, "btn_shot");
            idle(1500);
        }
    }

    static android.content.SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences(CameraConfig.prefName, 0);
    }

    static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    static void tap(Activity a, String name) {
        View v = a.findViewById(id(a, name));
        if (v == null) throw new AssertionError("no view " + name);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Runs the looper, letting background work run, until cond holds; at most ms of real time. */
    static boolean until(java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return true;
    }

    static File saveDir() {
        return new File(CameraConfig.defaultDirectory);
    }

    /** Taps the shutter and waits (at most ms) for a new JPEG in the save folder; null when none came. */
    static File shoot(Activity cam, long ms) throws InterruptedException {
        java.util.Set<String> before = names(saveDir());
        tap(cam, "btn_shot");
        return awaitNew(before, ms);
    }

    static java.util.Set<String> names(File dir) {
        String[] list = dir.list();
        return new java.util.HashSet<>(list == null ? java.util.Collections.<String>emptyList() : java.util.Arrays.asList(list));
    }

    /** Runs the looper, letting background work run, until a JPEG not in before appears; at most ms. */
    static File awaitNew(java.util.Set<String> before, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            for (String n : names(saveDir())) {
                if (n.endsWith(".jpg") && !before.contains(n)) {
                    File f = new File(saveDir(), n);
                    // the JPEG is written on a worker and put in the media store once whole
                    until(() -> inStore(f), 15000);
                    idle(1000);
                    return f;
                }
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return null;
    }

    /** Whether the media store holds the JPEG, which the camera adds once the file is whole. */
    public static boolean inStore(File f) {
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                android.provider.MediaStore.Images.ImageColumns.DATA + "=?", new String[]{f.getAbsolutePath()}, null)) {
            return c != null && c.moveToFirst();
        }
    }

    static Bitmap decode(File f) {
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    /** The colour at (fx, fy) of the picture, as fractions of its size. */
    static int at(Bitmap b, float fx, float fy) {
        return b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy));
    }

    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 60
                && Math.abs(Color.green(expected) - Color.green(actual)) < 60
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 60;
    }

    /** The four quarters of the picture, read at their middles: TL, TR, BL, BR. */
    static int[] quarters(Bitmap b) {
        return new int[]{at(b, .25f, .25f), at(b, .75f, .25f), at(b, .25f, .75f), at(b, .75f, .75f)};
    }

    static boolean looksLike(Bitmap b, int tl, int tr, int bl, int br) {
        int[] q = quarters(b);
        return near(tl, q[0]) && near(tr, q[1]) && near(bl, q[2]) && near(br, q[3]);
    }

    static String describe(Bitmap b) {
        int[] q = quarters(b);
        return b.getWidth() + "x" + b.getHeight() + String.format(" %08x %08x %08x %08x", q[0], q[1], q[2], q[3]);
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }

}
