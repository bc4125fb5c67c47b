package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;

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
public class SettingProbeTest {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity home = AppStart.launch();
        System.out.println("HOME " + home);
        Activity front = AppStart.tap(home, "btn_setting");
        System.out.println("FRONT " + front);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        FragmentSetting fs = (FragmentSetting) ((FragmentActivity) front).getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        System.out.println("FS " + fs);
        for (String f : new String[]{"items","pendingItems","logoAdapter"}) {
            java.lang.reflect.Field fl = FragmentSetting.class.getDeclaredField(f); fl.setAccessible(true);
            System.out.println("F " + f + " = " + fl.get(fs));
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().contains("Rx")) { System.out.println("T " + t.getName()); for (StackTraceElement e : t.getStackTrace()) System.out.println("   " + e); }
        RecyclerView rv = fs.getView().findViewById(R.id.lv_navigation);
        FlexibleAdapter a = (FlexibleAdapter) rv.getAdapter();
        System.out.println("count " + a.getItemCount() + " vis " + rv.getVisibility() + " children " + rv.getChildCount() + " h " + rv.getHeight());
        for (int i = 0; i < a.getItemCount(); i++) {
            Object it = a.getItem(i);
            if (it instanceof SettingItemHolder) {
                FragmentSetting.SettingItem s = ((SettingItemHolder) it).getSettingItem();
                System.out.println(i + " " + s.getKey() + " type " + s.getItemType() + " title " + s.getTitle() + " hint " + s.getDisplayValue());
            } else System.out.println(i + " " + it);
        }
    }
}
