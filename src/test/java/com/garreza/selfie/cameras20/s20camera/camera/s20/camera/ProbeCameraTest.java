package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.app.Activity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProbeCameraTest {
    @Test
    public void probe() throws Exception {
        Activity home = AppStart.launch();
        System.out.println("HOME " + home);
        Activity cam = AppStart.tap(home, "btn_camera");
        System.out.println("CAM " + cam);
        for (int i = 0; i < 20; i++) ShadowLooper.idleFor(Duration.ofMillis(500));
        System.out.println("CAM2 " + cam + " frags " + ((android.support.v4.app.FragmentActivity) cam).getSupportFragmentManager().getFragments());
    }
}
