/*
 * Robolectric tests that open the settings panel from the camera screen instead of home. A switch
 * row is toggled and stored, and back closes only the panel. The geotag row goes through the
 * location settings screen and shows on when that screen returns with the network provider
 * enabled.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

import android.content.Context;
import android.location.LocationManager;
import android.support.v7.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The same settings panel opened from the camera's settings button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingFromCameraTest {

    @Before
    public void newProcess() throws Exception {
        SettingPanel.freshProcess();
    }

    @Test
    public void theCameraSettingsButtonOpensThePanelWhoseRowsWorkAndBackClosesIt() throws Exception {
        Activity home = AppStart.launch();
        // Tapping the home camera button returns the started camera activity; the idle lets its
        // startup finish before the panel is opened.
        Activity camera = AppStart.tap(home, "btn_camera");
        assertEquals("CameraActivity", camera.getClass().getSimpleName());
        SettingPanel.idle(3000);

        FragmentSetting panel = SettingPanel.open(camera, "btn_setting");
        assertEquals(R.id.frame_setting, ((View) panel.getView().getParent()).getId());
        assertEquals(View.VISIBLE, SettingPanel.rows(panel).getVisibility());

        boolean mirror = CameraConfig.isFlipLeft;
        SettingPanel.tap(panel, "isFlipLeft", -1);
        assertEquals(!mirror, CameraConfig.isFlipLeft);
        // The old value is the default, so a missing key reads as unchanged and the check fails
        // unless the tap wrote the new value.
        assertEquals(!mirror, SettingPanel.prefs(camera).getBoolean("isFlipLeft", mirror));

        // Back is expected to close the panel first, leaving the camera activity open.
        camera.onBackPressed();
        SettingPanel.waitUntil("panel closed", () -> SettingPanel.find(camera) == null);
        assertFalse(camera.isFinishing());
    }

    @Test
    public void geotagTurnedOnInTheLocationSettingsShowsOnInTheCameraPanel() throws Exception {
        Activity home = AppStart.launch();
        Activity camera = AppStart.tap(home, "btn_camera");
        SettingPanel.idle(3000);
        // With the network provider off, the geotag tap is expected to start the location settings
        // screen for a result with request code 9.
        Shadows.shadowOf((LocationManager) camera.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FragmentSetting panel = SettingPanel.open(camera, "btn_setting");

        SettingPanel.tap(panel, "isGeoTag", -1);
        ShadowActivity.IntentForResult settings = Shadows.shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(9, settings.requestCode);
        // The provider is turned on before the result is delivered, as a user would do in that
        // screen, so the code reading the result finds it enabled.
        Shadows.shadowOf((LocationManager) camera.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Shadows.shadowOf(camera).receiveResult(settings.intent, Activity.RESULT_OK, null);
        SettingPanel.idle(500);

        assertTrue(CameraConfig.isHdrEnabled);
        SwitchCompat toggle = SettingPanel.rowView(panel, "isGeoTag", -1).findViewById(R.id.sw_setting);
        assertTrue("the geotag row shows on", toggle.isChecked());
    }
}
