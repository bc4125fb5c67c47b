/*
 * Shoots a baseline photo with no stamp and then picks a stamp from the settings panel's list. It
 * checks the stored index, CameraConfig.lastSelectedIndex and the list sliding out. Finally it
 * checks that a photo shot after the panel closes has more colours than the baseline, which keeps
 * the check independent of the exact stamp image.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The date-stamp (watermark) row: the stamp chosen in the list is stored and drawn on the next photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingWatermarkTest {

    @Before
    public void newProcess() throws Exception {
        // Starts from a fresh static state so no stamp is left from an earlier test.
        SettingPanel.freshProcess();
    }

    @Test
    public void theChosenStampIsStoredAndDrawnOnTheNextPhoto() throws Exception {
        // The baseline is shot from its own launch before any stamp is chosen.
        File plain = SettingPanel.shootFromHome(AppStart.launch());
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");

        // Row 0 is "no stamp"; row 3 is stamp 2. The list slides out once a stamp is chosen.
        RecyclerView stamps = SettingPanel.chooseStamp(panel, 3);
        assertTrue(stamps.getAdapter() instanceof LogoAdapter);
        // List row 3 becomes index 2 both in storage and in memory, one less because list row 0 is
        // "no stamp".
        assertEquals(2, SettingPanel.prefs(home).getInt("isTimestampIndex", -1));
        assertEquals(2, CameraConfig.lastSelectedIndex);
        assertEquals(View.INVISIBLE, stamps.getVisibility());

        home.onBackPressed();
        // The test waits until the panel fragment is gone before shooting from home.
        SettingPanel.waitUntil("panel closed", () -> SettingPanel.find(home) == null);
        File stamped = SettingPanel.shootFromHome(home);
        assertTrue("plain photo " + SettingPanel.colours(plain) + ", stamped " + SettingPanel.colours(stamped),
                SettingPanel.colours(stamped) > SettingPanel.colours(plain));
    }
}
