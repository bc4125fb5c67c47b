/*
 * Exercises the error paths and the stored rules behind the settings panel rows under Robolectric.
 * Each test starts from a simulated fresh process and launches home with AppStart.launch. It opens
 * the panel through its settings button and drives rows with SettingPanel.tap. It then checks
 * three things: the static CameraConfig fields, the stored preferences, and the rows' check marks.
 * CameraConfig statics outlive activities inside one JVM, so a test that models a restart calls
 * freshProcess again and forces the static before relaunching, which means a correct row can only
 * come from the stored value.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Rules and error paths the settings rows rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingRulesTest {

    /**
     * Runs before every test so static state left by an earlier test in the same JVM cannot leak
     * into this test's assertions.
     */
    @Before
    public void newProcess() throws Exception {
        SettingPanel.freshProcess();
    }

    /**
     * Finds the row by its preference key and the value it stands for, then reports whether that
     * row's check icon is selected; for example ("isPicQuality", 1) is the row the quality test
     * expects checked when nothing is stored.
     */
    private static boolean checked(FragmentSetting panel, String key, int value) {
        return SettingPanel.rowView(panel, key, value).findViewById(R.id.iv_setting_check).isSelected();
    }

    /**
     * Taps the save-folder row and returns the picker it started, so a result sent back with
     * receiveResult carries the same intent and request code; 2488 is simply the code the panel is
     * expected to use.
     */
    private static ShadowActivity.IntentForResult pickFolder(Activity home, FragmentSetting panel) {
        SettingPanel.tap(panel, "imageSavePathVisible", 1);
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2488, picker.requestCode);
        return picker;
    }

    @Test
    public void aCancelledPickerOrAFolderThatCannotBeWrittenKeepsTheFolderPhotosGoTo() throws Exception {
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");
        String before = CameraConfig.defaultDirectory;

        // A cancelled picker returns RESULT_CANCELED with no data; both the in-memory folder and
        // the check on row value 0 must stay as they were.
        Shadows.shadowOf(home).receiveResult(pickFolder(home, panel).intent, Activity.RESULT_CANCELED, null);
        SettingPanel.idle(300);
        assertEquals(before, CameraConfig.defaultDirectory);
        assertTrue(checked(panel, "imageSavePathVisible", 0));

        // A folder no file can be created in (it does not exist) is refused; the old one stays.
        Intent missing = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ANoSuch%2FFolder"));
        // The second pick returns RESULT_OK with a tree URI whose folder does not exist, so the
        // panel's write check must fail and leave everything unchanged.
        Shadows.shadowOf(home).receiveResult(pickFolder(home, panel).intent, Activity.RESULT_OK, missing);
        SettingPanel.idle(300);
        assertEquals(before, CameraConfig.defaultDirectory);
        // The stored "imageSavePath" is checked only for the absent "NoSuch" segment, so the test
        // does not depend on the exact format the panel stores.
        assertFalse(SettingPanel.prefs(home).getString("imageSavePath", "").contains("NoSuch"));
        assertTrue(checked(panel, "imageSavePathVisible", 0));
    }

    @Test
    public void geotagAskedForItsPermissionFromHomeTurnsOnOnceItIsGranted() throws Exception {
        Activity home = AppStart.launch();
        // Location permission is denied while the network provider is on, so the permission is the
        // only obstacle the geotag row meets and it must ask at runtime rather than open location
        // settings.
        Shadows.shadowOf(home.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");

        // Toggle rows take no value and are addressed with -1 throughout these tests.
        SettingPanel.tap(panel, "isGeoTag", -1);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(home).getLastRequestedPermission();
        assertNotNull("location permission asked", asked);
        assertEquals(9, asked.requestCode);
        // The geotag row's in-memory state is read through CameraConfig.isHdrEnabled, and it must
        // stay false while the request is pending.
        assertFalse(CameraConfig.isHdrEnabled);

        Shadows.shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant is set on the shadow application before the result is delivered with the same
        // request code 9, which mirrors the order of the system callback.
        home.onRequestPermissionsResult(9, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        SettingPanel.idle(300);
        // Only after this second tap does the test expect both the static and the stored
        // "isGeoTag" to be true.
        SettingPanel.tap(panel, "isGeoTag", -1);
        assertTrue(CameraConfig.isHdrEnabled);
        assertTrue(SettingPanel.prefs(home).getBoolean("isGeoTag", false));
    }

    @Test
    public void theQualityRowsShowTheLevelTheCameraWillUseAlsoAfterARestart() throws Exception {
        // Forcing HIGH models the class default that a new process starts with; the row must still
        // show what the camera will really use, which is medium (row 1) when nothing is stored.
        CameraConfig.qualityLevel = CameraConfig.QualityLevel.HIGH;
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");
        // Nothing stored: the camera will take medium.
        assertTrue(checked(panel, "isPicQuality", 1));
        assertFalse(checked(panel, "isPicQuality", 0));
        // Row 2 is chosen and stored. After freshProcess the static is forced back to HIGH, so a
        // check on row 2 in the new panel can only come from the stored choice.
        SettingPanel.tap(panel, "isPicQuality", 2);

        // A new process starts with the class default (high) until the stored choice is read.
        SettingPanel.freshProcess();
        CameraConfig.qualityLevel = CameraConfig.QualityLevel.HIGH;
        FragmentSetting again = SettingPanel.open(AppStart.launch(), "btn_setting");
        assertTrue(checked(again, "isPicQuality", 2));
        assertFalse(checked(again, "isPicQuality", 0));
    }

    @Test
    public void theStoredStampIsDrawnOnAPhotoTakenAfterTheAppRestarts() throws Exception {
        Activity home = AppStart.launch();
        // List row 2 stores index 1, because list row 0 is "no stamp"; the same offset maps row 3
        // to index 2 in SettingWatermarkTest.
        SettingPanel.chooseStamp(SettingPanel.open(home, "btn_setting"), 2);
        assertEquals(1, SettingPanel.prefs(home).getInt("isTimestampIndex", -1));

        // A new process: nothing but the stored settings is left.
        SettingPanel.freshProcess();
        // The photo is shot from a relaunched home with only the stored index left. More than one
        // colour in the shot of the plain scene counts as the stamp having been drawn.
        File photo = SettingPanel.shootFromHome(AppStart.launch());
        assertTrue("stamp drawn: " + SettingPanel.colours(photo) + " colours", SettingPanel.colours(photo) > 1);
    }
}
