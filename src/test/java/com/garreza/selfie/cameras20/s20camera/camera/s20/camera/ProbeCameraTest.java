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
        AppStart.tap(cam, "btn_shot");
        for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(50); }
        System.out.println("AFTER frags " + fa.getSupportFragmentManager().getFragments());
        File d = new File(CameraConfig.defaultDirectory);
        System.out.println("FILES " + java.util.Arrays.toString(d.list()) + " " + (System.currentTimeMillis() - t0));
    }
}
