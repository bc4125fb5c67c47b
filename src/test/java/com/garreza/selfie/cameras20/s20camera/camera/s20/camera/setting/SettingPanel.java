package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared steps of the settings tests: open the panel as a user does, find and tap its rows. */
final class SettingPanel {

    private SettingPanel() {
    }

    /** Runs the main looper (and lets background Rx work finish) until the condition holds, at most 60 s. */
    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static FragmentSetting find(Activity front) {
        return (FragmentSetting) ((FragmentActivity) front).getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
    }

    static RecyclerView rows(FragmentSetting panel) {
        return panel.getView().findViewById(R.id.lv_navigation);
    }

    /** Taps the settings button of the front screen, waits for the rows and the slide-in to end. */
    static FragmentSetting open(Activity front, String buttonId) throws Exception {
        AppStart.tap(front, buttonId);
        waitUntil("settings panel", () -> find(front) != null && find(front).getView() != null
                && rows(find(front)).getAdapter().getItemCount() > 0);
        idle(1200);
        return find(front);
    }

    /** The row of that key (and value, for option rows; -1 for any). */
    static int position(FragmentSetting panel, String key, int value) {
        RecyclerView.Adapter<?> adapter = rows(panel).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = ((com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter<?>) adapter).getItem(i);
            if (item instanceof SettingItemHolder) {
                FragmentSetting.SettingItem setting = ((SettingItemHolder) item).getSettingItem();
                if (key.equals(setting.getKey()) && (value < 0 || setting.getOptionKey() == null
                        || value == optionValue(setting))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int optionValue(FragmentSetting.SettingItem setting) {
        try {
            java.lang.reflect.Field field = FragmentSetting.SettingItem.class.getDeclaredField("value");
            field.setAccessible(true);
            return field.getInt(setting);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row's view, scrolled into sight. */
    static View rowView(FragmentSetting panel, String key, int value) {
        int pos = position(panel, key, value);
        if (pos < 0) throw new AssertionError("no row " + key + "/" + value);
        RecyclerView list = rows(panel);
        list.scrollToPosition(pos);
        idle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        if (holder == null) throw new AssertionError("row " + key + " not laid out");
        return holder.itemView;
    }

    /** Taps the row as a user does and lets what it starts run. */
    static void tap(FragmentSetting panel, String key, int value) {
        rowView(panel, key, value).performClick();
        idle(600);
    }

    /**
     * A new process on a phone: the app's process-wide singletons and the stamp choice of earlier
     * tests in this JVM are dropped.
     */
    static void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{com.jpbrothers.base.util.EventBus.class,
                com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CameraConfig.lastSelectedIndex = -1;
        CameraConfig.isSaveInProgress = false;
    }

    /**
     * From home, opens the camera (answering its first-run question and tapping its guides away)
     * and shoots one photo with the shutter; returns the new picture in the folder photos are
     * written to (CameraConfig.defaultDirectory).
     */
    static java.io.File shootFromHome(Activity home) throws Exception {
        java.io.File dir = new java.io.File(CameraConfig.defaultDirectory);
        Activity camera = AppStart.tap(home, "btn_camera");
        idle(3000);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(camera.getResources().getIdentifier("btn_nega", "id", camera.getPackageName())).performClick();
            idle(500);
        }
        android.support.v4.app.Fragment ui = ((FragmentActivity) camera).getSupportFragmentManager().findFragmentByTag("CameraUIFragment");
        for (int i = 0; i < 4 && ui.getChildFragmentManager().findFragmentByTag("FragmentGuide") != null; i++) {
            AppStart.tap(camera, "btn_shot");
            idle(1500);
        }
        java.util.Set<String> before = new java.util.HashSet<>();
        if (dir.list() != null) before.addAll(java.util.Arrays.asList(dir.list()));
        AppStart.tap(camera, "btn_shot");
        final java.io.File[] found = new java.io.File[1];
        waitUntil("a new photo in " + dir, () -> {
            String[] names = dir.list();
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(".jpg") && !before.contains(name)) {
                        found[0] = new java.io.File(dir, name);
                        return true;
                    }
                }
            }
            return false;
        });
        idle(1000);
        return found[0];
    }

    /** Opens the date-stamp list of the panel and taps its row (0 = no stamp, n = stamp n - 1). */
    static RecyclerView chooseStamp(FragmentSetting panel, int row) throws Exception {
        tap(panel, "logo", -1);
        RecyclerView stamps = panel.getView().findViewById(R.id.lv_watermark);
        waitUntil("stamp list", () -> stamps.getAdapter() instanceof com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoAdapter
                && stamps.getChildCount() > row);
        idle(1500);
        stamps.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.frame_container).performClick();
        idle(1000);
        return stamps;
    }

    /** Counts coarse colour buckets of a picture, so JPEG noise on a plain picture counts as one colour. */
    static int colours(java.io.File photo) {
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(photo.getAbsolutePath());
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int p = bitmap.getPixel(x, y);
                seen.add(((p >> 16 & 0xff) / 64) * 16 + ((p >> 8 & 0xff) / 64) * 4 + (p & 0xff) / 64);
            }
        }
        return seen.size();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE);
    }
}
