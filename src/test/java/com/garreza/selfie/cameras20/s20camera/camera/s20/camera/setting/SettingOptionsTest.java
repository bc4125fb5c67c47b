/*
 * Robolectric tests that tap option rows of the home settings panel and check three places for
 * each choice: the shared preferences, the static fields of CameraConfig and the selected check
 * mark of the rows. Start page and quality are also checked where they are read back, at the next
 * launch and when the camera opens. The save folder goes through the tree picker's result, and the
 * chooser for older phones is checked across a recreate. Before each read-back a static field is
 * reset by hand, so the asserted value can only have come from the stored preference.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.video.VideoRun;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.home.HomeActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.directory.DirectoryChooserConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.directory.DirectoryChooserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Option rows of the settings panel opened from home: start page, picture quality, save folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingOptionsTest {

    /**
     * A row counts as chosen when its check image is selected; rowView scrolls the row into sight
     * first so that its view exists.
     */
    private static boolean checked(FragmentSetting panel, String key, int value) {
        return SettingPanel.rowView(panel, key, value).findViewById(R.id.iv_setting_check).isSelected();
    }

    @Before
    public void newProcess() throws Exception {
        SettingPanel.freshProcess();
    }

    @Test
    public void startPageAndQualityAreStoredAndTheCameraReadsTheQuality() throws Exception {
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");

        // Value 1 of the start page is stored as the int 1 and maps to FILTER_CAMERA_BACK; the -1
        // default tells a missing key apart.
        SettingPanel.tap(panel, "isStartPage", 1);
        assertEquals(1, SettingPanel.prefs(home).getInt("isStartPage", -1));
        assertEquals(CameraConfig.CameraPage.FILTER_CAMERA_BACK, CameraConfig.startPage);
        assertTrue(checked(panel, "isStartPage", 1));
        assertFalse(checked(panel, "isStartPage", 0));

        SettingPanel.tap(panel, "isPicQuality", 2);
        assertEquals(2, SettingPanel.prefs(home).getInt("isPicQuality", -1));
        assertTrue(checked(panel, "isPicQuality", 2));
        assertFalse(checked(panel, "isPicQuality", 0));

        // The camera takes the stored quality when it opens.
        home.onBackPressed();
        SettingPanel.waitUntil("panel closed", () -> SettingPanel.find(home) == null);
        // HIGH is set by hand before the camera opens, so the NORMAL asserted next can only come
        // from reading the stored value 2 at startup.
        CameraConfig.qualityLevel = CameraConfig.QualityLevel.HIGH;
        Activity camera = AppStart.tap(home, "btn_camera");
        assertEquals("CameraActivity", camera.getClass().getSimpleName());
        assertEquals(CameraConfig.QualityLevel.NORMAL, CameraConfig.qualityLevel);
    }

    @Test
    public void theChosenStartPageOpensAtTheNextStart() throws Exception {
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");
        SettingPanel.tap(panel, "isStartPage", 1);

        // A new process forgets the choice in memory; the next start reads it back and opens the camera.
        CameraConfig.startPage = CameraConfig.CameraPage.START_PAGE_MAIN;
        // The launch reads the stored start page back and opens the camera directly instead of
        // home.
        Activity next = AppStart.launch();
        assertEquals("CameraActivity", next.getClass().getSimpleName());
        assertEquals(CameraConfig.CameraPage.FILTER_CAMERA_BACK, CameraConfig.startPage);
    }

    @Test
    public void aFolderChosenInTheTreePickerIsStoredShownAndUsedForTheNextPhotoAndDefaultRestoresIt() throws Exception {
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");
        File chosen = new File(Environment.getExternalStorageDirectory(), "DCIM/Mine");
        // mkdirs returns false when the folder already exists, so an existing directory also
        // passes.
        assertTrue(chosen.mkdirs() || chosen.isDirectory());

        SettingPanel.tap(panel, "imageSavePathVisible", 1);
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("tree picker started", picker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Value 1 of the save-folder row starts the system tree picker for a result with request
        // code 2488.
        assertEquals(2488, picker.requestCode);

        // The tree URI names primary:DCIM/Mine in percent-encoded form, which the code is expected
        // to turn into the absolute path of DCIM/Mine under external storage.
        Intent result = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FMine"));
        Shadows.shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, result);
        SettingPanel.idle(600);

        // The chosen path must land in the preference, the static field and the row's hint text.
        assertEquals(chosen.getAbsolutePath(), SettingPanel.prefs(home).getString("imageSavePath", null));
        assertEquals(chosen.getAbsolutePath(), CameraConfig.defaultDirectory);
        assertTrue(checked(panel, "imageSavePathVisible", 1));
        assertFalse(checked(panel, "imageSavePathVisible", 0));
        TextView shown = SettingPanel.rowView(panel, "imageSavePathVisible", 1).findViewById(R.id.tv_setting_hint);
        assertEquals(chosen.getAbsolutePath(), shown.getText().toString());

        // The next start reads the stored folder back as the place photos are written.
        CameraConfig.defaultDirectory = CameraConfig.cameraDirectory;
        Activity again = AppStart.launch();
        assertEquals(chosen.getAbsolutePath(), CameraConfig.defaultDirectory);

        // The default row puts photos back in the app's own folder.
        FragmentSetting second = SettingPanel.open(again, "btn_setting");
        // The default row stores the app's own folder path in the same preference.
        SettingPanel.tap(second, "imageSavePathVisible", 0);
        assertEquals(CameraConfig.cameraDirectory, SettingPanel.prefs(again).getString("imageSavePath", null));
        assertEquals(CameraConfig.cameraDirectory, CameraConfig.defaultDirectory);
        assertTrue(checked(second, "imageSavePathVisible", 0));
        assertFalse(checked(second, "imageSavePathVisible", 1));
    }

    /** The folder chooser that phones before Android 5 get, turned with the phone, keeps its folder name and still stores the folder. */
    @Test
    public void theOlderPhonesFolderChooserStillStoresTheFolderAfterTurningThePhone() throws Exception {
        // setup runs the activity through create, start and resume with the launched home intent,
        // so the controller can later recreate it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, AppStart.launch().getIntent()).setup();
        DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder().newDirectoryName("S20Camera")
                .allowReadOnlyDirectory(false).allowNewDirectoryNameModification(true).build(), home.get())
                .show(home.get().getSupportFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity as turning the phone does; the fragment
        // manager restores the dialog fragment in the new activity.
        home.recreate();
        ShadowLooper.idleMainLooper();

        // The restored chooser is a new instance, so it is looked up again among the new
        // activity's fragments.
        Fragment chooser = null;
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DirectoryChooserFragment) chooser = f;
        }
        assertNotNull(VideoRun.withText(chooser.getView(), "S20Camera"));
        VideoRun.withText(chooser.getView(), "Select").performClick();
        ShadowLooper.idleMainLooper();
        // Select is expected to store the external storage root as the save path and to dismiss
        // the chooser.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), SettingPanel.prefs(home.get()).getString("imageSavePath", null));
        assertFalse(chooser.isAdded());
    }
}
