package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The date-stamp (watermark) row: the stamp chosen in the list is stored and drawn on the next photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingWatermarkTest {

    private static int colours(File photo) {
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        Set<Integer> seen = new HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int p = bitmap.getPixel(x, y);
                // Coarse buckets, so JPEG noise on a plain picture counts as one colour.
                seen.add(((p >> 16 & 0xff) / 64) * 16 + ((p >> 8 & 0xff) / 64) * 4 + (p & 0xff) / 64);
            }
        }
        return seen.size();
    }

    @Test
    public void theChosenStampIsStoredAndDrawnOnTheNextPhoto() throws Exception {
        File plain = SettingPanel.shootFromHome(AppStart.launch());
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");

        SettingPanel.tap(panel, "logo", -1);
        RecyclerView stamps = panel.getView().findViewById(R.id.lv_watermark);
        SettingPanel.waitUntil("stamp list", () -> stamps.getAdapter() instanceof LogoAdapter && stamps.getChildCount() > 3);
        assertEquals(View.VISIBLE, stamps.getVisibility());
        SettingPanel.idle(1500);

        java.lang.reflect.Field lf = LogoAdapter.class.getDeclaredField("listener"); lf.setAccessible(true);
        System.out.println("DBG listener=" + lf.get(stamps.getAdapter()) + " vis=" + stamps.getVisibility() + " idx=" + CameraConfig.lastSelectedIndex);
        View c = stamps.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.frame_container);
        System.out.println("DBG c=" + c + " clickable=" + c.isClickable() + " hasL=" + c.hasOnClickListeners() + " item=" + stamps.findViewHolderForAdapterPosition(3).itemView);
        // Row 0 is "no stamp"; row 3 is stamp 2.
        stamps.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.frame_container).performClick();
        SettingPanel.idle(1000);
        System.out.println("DBG after listener=" + lf.get(stamps.getAdapter()) + " vis=" + stamps.getVisibility() + " idx=" + CameraConfig.lastSelectedIndex);
        assertEquals(2, SettingPanel.prefs(home).getInt("isTimestampIndex", -1));
        assertEquals(2, CameraConfig.lastSelectedIndex);
        assertEquals(View.INVISIBLE, stamps.getVisibility());

        home.onBackPressed();
        SettingPanel.waitUntil("panel closed", () -> SettingPanel.find(home) == null);
        File stamped = SettingPanel.shootFromHome(home);
        assertTrue("plain photo " + colours(plain) + ", stamped " + colours(stamped), colours(stamped) > colours(plain));
    }
}
