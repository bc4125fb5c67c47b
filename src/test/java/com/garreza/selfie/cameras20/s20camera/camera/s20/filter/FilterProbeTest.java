package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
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
public class FilterProbeTest {
    static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(20);} }
    @Test
    public void probe() throws Exception {
        Activity home = AppStart.launch();
        Activity cam = AppStart.tap(home, "btn_camera");
        idle(20);
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + dlg + " showing " + (dlg != null && dlg.isShowing()));
        if (dlg != null && dlg.isShowing()) { dlg.findViewById(cam.getResources().getIdentifier("btn_posi", "id", cam.getPackageName())).performClick(); idle(2); }
        for (Fragment fr : ((FragmentActivity) cam).getSupportFragmentManager().getFragments()) System.out.println("FRAG " + fr + " " + fr.getChildFragmentManager().getFragments());
        System.out.println("DIALOG2 " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " " + org.robolectric.shadows.ShadowDialog.getShownDialogs());
        Fragment ui0 = ((FragmentActivity) cam).getSupportFragmentManager().findFragmentByTag("CameraUIFragment");
        for (int k = 0; k < 5 && ui0.getChildFragmentManager().findFragmentByTag("FilterFragment") == null; k++) { System.out.println("TAP " + k); AppStart.tap(cam, "btn_filter"); idle(5); }
        Fragment ui = ((FragmentActivity) cam).getSupportFragmentManager().findFragmentByTag("CameraUIFragment");
        for (String n : new String[]{"animationPending","isAnimating","isCapturing","captureInProgress"}) { try { java.lang.reflect.Field fl = ui.getClass().getDeclaredField(n); fl.setAccessible(true); System.out.println("FIELD " + n + "=" + fl.get(ui)); } catch (Exception e) { System.out.println("FIELD " + n + " " + e); } }
        cam = AppStart.tap(cam, "btn_filter");
        for (Fragment fr : ((FragmentActivity) cam).getSupportFragmentManager().getFragments()) System.out.println("FRAG " + fr + " " + fr.getChildFragmentManager().getFragments());
        idle(5);
        RecyclerView rv = cam.findViewById(cam.getResources().getIdentifier("rv_filter", "id", cam.getPackageName()));
        View mono = null;
        for (int i = 0; i < rv.getChildCount(); i++) { View c = rv.getChildAt(i); TextView t = c.findViewById(cam.getResources().getIdentifier("tv_filter", "id", cam.getPackageName())); System.out.println(" child " + i + " " + (t == null ? "-" : t.getText())); if (t != null && "Mono".contentEquals(t.getText())) mono = c; }
        mono.performClick();
        idle(5);
        System.out.println("SELECTED " + mono);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppStart.tap(cam, "btn_shot");
        idle(40);
        File d = new File(CameraConfig.defaultDirectory);
        System.out.println("FILES " + d + " " + java.util.Arrays.toString(d.list()));
        if (d.list() != null) for (File f : d.listFiles()) { Bitmap b = BitmapFactory.decodeFile(f.getPath()); if (b != null) System.out.println("PIX " + f + " " + b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(b.getPixel(b.getWidth()/2, b.getHeight()/2))); }
    }
}
