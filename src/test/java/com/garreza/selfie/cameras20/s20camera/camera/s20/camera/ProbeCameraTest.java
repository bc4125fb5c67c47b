package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProbeCameraTest {
    static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (Exception e) { }
        }
        return "?";
    }
    @Test
    public void probe() throws Exception {
        long t0 = System.currentTimeMillis();
        Activity home = AppStart.launch();
        System.out.println("HOME " + home + " " + (System.currentTimeMillis() - t0));
        Activity cam = AppStart.tap(home, "btn_camera");
        System.out.println("CAM " + cam + " " + (System.currentTimeMillis() - t0));
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        FragmentActivity fa = (FragmentActivity) cam;
        System.out.println("CAM2 frags " + fa.getSupportFragmentManager().getFragments() + " dir " + CameraConfig.defaultDirectory + " transp " + CameraConfig.isTransparentBar);
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + dlg + " showing " + (dlg != null && dlg.isShowing()));
        if (dlg != null && dlg.isShowing()) { dlg.findViewById(cam.getResources().getIdentifier("btn_posi", "id", cam.getPackageName())).performClick(); ShadowLooper.idleMainLooper(); }
        System.out.println("FLIP " + CameraConfig.isFlipLeft);
        Object ui = fa.getSupportFragmentManager().findFragmentByTag("CameraUIFragment");
        for (String f : new String[]{"animationPending","isAnimating","isCapturing","captureInProgress"}) System.out.println("UI " + f + "=" + get(ui, f));
        for (String f : new String[]{"isCapturing","isSaving","pendingTasks","captureTimer","cameraView","currentPreset"}) System.out.println("CA " + f + "=" + get(cam, f));
        com.jpbrothers.base.util.log.Logger.setDebug(true);
        System.out.println("UI children " + ((android.support.v4.app.Fragment) ui).getChildFragmentManager().getFragments() + " all " + fa.getSupportFragmentManager().getFragments());
        java.lang.reflect.Method gm = ui.getClass().getDeclaredMethod("isGuideShowing"); gm.setAccessible(true); System.out.println("guide " + gm.invoke(ui));
        android.view.View shot = cam.findViewById(cam.getResources().getIdentifier("btn_shot", "id", cam.getPackageName()));
        System.out.println("shot " + shot + " clickable " + shot.isClickable() + " enabled " + shot.isEnabled() + " hasL " + shot.hasOnClickListeners());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.support.v4.app.FragmentManager cfm = ((android.support.v4.app.Fragment) ui).getChildFragmentManager();
        for (int i = 0; i < 6 && cfm.findFragmentByTag("FragmentGuide") != null; i++) {
            AppStart.tap(cam, "btn_shot");
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            System.out.println("guide tap " + i + " " + cfm.getFragments() + " " + gm.invoke(ui));
        }
        AppStart.tap(cam, "btn_shot");
        for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(50); }
        System.out.println("AFTER frags " + fa.getSupportFragmentManager().getFragments());
        File d = new File(CameraConfig.defaultDirectory);
        System.out.println("FILES " + java.util.Arrays.toString(d.list()) + " " + (System.currentTimeMillis() - t0));
    }
}
