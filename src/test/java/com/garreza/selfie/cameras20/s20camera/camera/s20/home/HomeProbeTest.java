package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.app.Activity;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeProbeTest {
    @Test
    public void probe() throws Exception {
        Activity home = AppStart.launch();
        System.out.println("FRONT " + home);
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) home).getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        Activity cam = AppStart.tap(home, "btn_camera");
        System.out.println("FRONT2 " + cam);
    }
}
