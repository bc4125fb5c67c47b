package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraRun.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProbeCameraTest {
    @Test
    public void probe() throws Exception {
        FragmentActivity cam = open(false);
        tap(cam, "btn_timer");
        until(() -> CameraConfig.timer == 3, 5000);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.jpbrothers.base.util.log.Logger.setDebug(true);
        System.out.println("T0 " + SystemClock.uptimeMillis());
        java.util.Set<String> before = names(saveDir());
        android.view.View shot = cam.findViewById(id(cam, "btn_shot"));
        System.out.println("next " + org.robolectric.shadows.ShadowLooper.shadowMainLooper().getNextScheduledTaskTime() + " mode " + org.robolectric.annotation.LooperMode.Mode.PAUSED);
        shot.performClick();
        System.out.println("T0b " + SystemClock.uptimeMillis() + " next " + org.robolectric.shadows.ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
        org.robolectric.shadows.ShadowLooper.runMainLooperOneTask();
        System.out.println("T0c " + SystemClock.uptimeMillis());
        org.robolectric.shadows.ShadowLooper.runMainLooperOneTask();
        System.out.println("T0d " + SystemClock.uptimeMillis());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("T1 " + SystemClock.uptimeMillis());
        for (int i = 0; i < 25; i++) { idle(100); System.out.println("T " + SystemClock.uptimeMillis() + " " + names(saveDir()).size() + " " + before.size()); }
    }
}
