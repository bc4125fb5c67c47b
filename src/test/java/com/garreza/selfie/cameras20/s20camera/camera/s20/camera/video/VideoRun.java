package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.video;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraRun;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraUIFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.android.engine.settings.EngineSettings;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The camera screen reached from the launcher: home, camera button; a plain-coloured scene; a fresh save folder. */
public final class VideoRun {

    private VideoRun() {
    }

    static FragmentActivity open() throws Exception {
        // the event bus is process-wide: screens of earlier tests must not hear this one
        java.lang.reflect.Field bus = com.jpbrothers.base.util.EventBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
        EngineSettings.cameraImagePath = null;
        Activity home = AppStart.launch();
        FragmentActivity camera = (FragmentActivity) AppStart.tap(home, "btn_camera");
        idle(3000);
        CameraConfig.defaultDirectory = Files.createTempDirectory("saved").toFile().getAbsolutePath();
        return camera;
    }

    /** Answers the first-run flip question, if it is asked. */
    static void answerFlipQuestion(Activity camera) {
        Dialog alert = ShadowDialog.getLatestDialog();
        if (alert != null && alert.isShowing()) {
            alert.findViewById(R.id.btn_nega).performClick();
            idle(500);
        }
    }

    static Fragment guide(FragmentActivity camera) {
        Fragment ui = camera.getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG);
        return ui.getChildFragmentManager().findFragmentByTag(FragmentGuide.TAG);
    }

    /** Taps the first-run guides away. */
    static void dismissGuides(FragmentActivity camera) {
        for (int i = 0; i < 4 && guide(camera) != null; i++) {
            camera.findViewById(R.id.btn_shot).performClick();
            idle(1500);
        }
    }

    static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper while background work delivers (bounded). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        idle(500);
    }

    /** The text of the camera screen's toast area. */
    static String toast(Activity camera) {
        return String.valueOf(((TextView) camera.findViewById(R.id.toast_tv)).getText());
    }

    /** The first view under root showing text. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits (bounded) for a JPEG in the save folder. */
    static File awaitPhoto(long ms) throws InterruptedException {
        File dir = new File(CameraConfig.defaultDirectory);
        for (long t = 0; t < ms; t += 100) {
            File[] found = dir.listFiles((d, n) -> n.endsWith(".jpg"));
            if (found != null && found.length > 0) {
                // the JPEG is written on a worker and put in the media store once whole
                for (long w = 0; w < ms && !CameraRun.inStore(found[0]); w += 100) {
                    idle(100);
                    Thread.sleep(20);
                }
                idle(1000);
                return found[0];
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return null;
    }
}
