/*
 * Checks that each toggle row of the settings panel opened from home stores its preference and is
 * read back by the code that uses it: the next launch, the camera activity, or the panel itself
 * after a trip to the location settings. Tests flip a row with SettingPanel.tap and wait for the
 * stored or static value. They then reset the CameraConfig static to its earlier value before
 * opening the camera or relaunching, so a matching assertion can only come from the stored
 * preference. In paused looper mode, queued work runs only while the helpers idle or wait.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Toggle rows of the settings panel opened from home, each read back by the code that uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingTogglesTest {

    /**
     * Starts every test from the same fresh static state.
     */
    @Before
    public void newProcess() throws Exception {
        SettingPanel.freshProcess();
    }

    @Test
    public void startAtCameraMakesTheNextStartOpenTheCamera() throws Exception {
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");
        SettingPanel.tap(panel, "startActivity", -1);
        // The test waits until the stored flag is true before relaunching, because the next launch
        // chooses its first screen from the stored value.
        SettingPanel.waitUntil("stored", () -> SettingPanel.prefs(home).getBoolean("isStartAtCamera", false));

        // With "isStartAtCamera" stored, AppStart.launch is expected to return the camera activity
        // rather than home.
        Activity next = AppStart.launch();
        assertEquals("CameraActivity", next.getClass().getSimpleName());
    }

    @Test
    public void showResultSaveOriginalAndMirrorAreStoredAndReadBackByTheCamera() throws Exception {
        Activity home = AppStart.launch();
        // The "isAutoSave" row drives CameraConfig.isTransparentBar and the "isPreviewPicture2"
        // preference, as the checks below show. The starting value is captured so the test holds
        // whichever default applies.
        boolean showResult = CameraConfig.isTransparentBar;
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");
        SettingPanel.tap(panel, "isAutoSave", -1);
        SettingPanel.waitUntil("show result flipped", () -> CameraConfig.isTransparentBar != showResult);
        // The default passed to getBoolean is the old value, so a missing key fails the check
        // instead of passing by chance.
        assertEquals(!showResult, SettingPanel.prefs(home).getBoolean("isPreviewPicture2", showResult));

        SettingPanel.tap(panel, "isSaveOrig", -1);
        assertTrue(SettingPanel.prefs(home).getBoolean("isSaveOrig", false));
        boolean mirror = CameraConfig.isFlipLeft;
        // The mirror toggle is checked against its captured old value, so the test works whether
        // mirroring starts on or off.
        SettingPanel.tap(panel, "isFlipLeft", -1);
        assertEquals(!mirror, SettingPanel.prefs(home).getBoolean("isFlipLeft", mirror));

        // Save original and mirror, forgotten in memory, are read back by the camera from the stored settings.
        home.onBackPressed();
        SettingPanel.waitUntil("panel closed", () -> SettingPanel.find(home) == null);
        // Both statics go back to their pre-tap values, so the camera must set isSwapped (save
        // original) and isFlipLeft (mirror) from the stored settings.
        CameraConfig.isSwapped = false;
        CameraConfig.isFlipLeft = mirror;
        Activity camera = AppStart.tap(home, "btn_camera");
        assertEquals("CameraActivity", camera.getClass().getSimpleName());
        // The long idle gives the camera activity time to finish starting and read its settings.
        SettingPanel.idle(2000);
        assertTrue(CameraConfig.isSwapped);
        assertEquals(!mirror, CameraConfig.isFlipLeft);
        assertEquals(!showResult, CameraConfig.isTransparentBar);

        // Show result is read back at the next start.
        CameraConfig.isTransparentBar = showResult;
        AppStart.launch();
        assertEquals(!showResult, CameraConfig.isTransparentBar);
    }

    @Test
    public void geotagWithLocationOffOpensTheLocationSettingsAndTheResultReachesThePanel() throws Exception {
        Activity home = AppStart.launch();
        LocationManager location = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocation = Shadows.shadowOf(location);
        // With the network provider off, tapping geotag is expected to send the user to the
        // location settings instead of enabling the flag.
        shadowLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");

        SettingPanel.tap(panel, "isGeoTag", -1);
        ShadowActivity.IntentForResult settings = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("location settings opened", settings);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The location-settings request uses the same code 9 that SettingRulesTest expects for the
        // permission request.
        assertEquals(9, settings.requestCode);
        assertFalse(CameraConfig.isHdrEnabled);

        // Location turned on there; back in the app the result goes to the panel, and the row now turns geotag on.
        shadowLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The result is delivered to the activity, and the tap that follows shows it reached the
        // panel, because the row now turns geotag on.
        Shadows.shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null);
        SettingPanel.idle(300);
        SettingPanel.tap(panel, "isGeoTag", -1);
        assertTrue(CameraConfig.isHdrEnabled);
        assertTrue(SettingPanel.prefs(home).getBoolean("isGeoTag", false));

        home.onBackPressed();
        SettingPanel.waitUntil("panel closed", () -> SettingPanel.find(home) == null);
        // The static is cleared after the panel closes, so the camera's true value must come from
        // the stored "isGeoTag".
        CameraConfig.isHdrEnabled = false;
        AppStart.tap(home, "btn_camera");
        assertTrue("the camera geotags from the stored setting", CameraConfig.isHdrEnabled);
    }
}
