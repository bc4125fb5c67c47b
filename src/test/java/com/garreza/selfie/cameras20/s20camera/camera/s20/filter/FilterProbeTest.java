package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FilterProbeTest {
    static void dump(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f + " children " + f.getChildFragmentManager().getFragments());
        }
    }
    @Test
    public void probe() throws Exception {
        Activity home = AppStart.launch();
        Activity cam = AppStart.tap(home, "btn_camera");
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("CAM " + cam);
        dump((FragmentActivity) cam);
        cam = AppStart.tap(cam, "btn_filter");
        for (int i = 0; i < 4; i++) ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        dump((FragmentActivity) cam);
        RecyclerView rv = cam.findViewById(cam.getResources().getIdentifier("rv_filter", "id", cam.getPackageName()));
        System.out.println("RV " + rv + " count " + (rv == null ? -1 : rv.getAdapter().getItemCount()) + " children " + (rv == null ? -1 : rv.getChildCount()));
        if (rv != null) for (int i = 0; i < rv.getChildCount(); i++) { View c = rv.getChildAt(i); System.out.println(" child " + i + " " + c + " pos " + rv.getChildAdapterPosition(c)); }
        System.out.println("cameraDirectory " + CameraConfig.cameraDirectory);
    }
}
