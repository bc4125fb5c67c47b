/*
 * Tests the album's other entries and exits through the AlbumRun helpers, which seed photos into
 * media-store folders at fixed times. The entries covered are the home filter button in pick mode,
 * another app's image request routed through ActivityExternAlbum, and the camera's gallery button.
 * The exits covered are the editor's save sheet and Back. Each test seeds photos, opens the album,
 * taps cells by adapter position, and checks the fragments shown, the activity result, or stored
 * preferences. Static fields on CameraConfig carry state between the screens and tests.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditImage;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.SaveFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.extern.ActivityExternAlbum;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.GalleryLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.AlbumRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album's other entries (feature pick, image pick, camera) and its exits (editor save, Back). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumFlowTest {

    /**
     * In pick mode, delete and share are disabled and the photo/video switch is hidden. A tap goes
     * straight to detail with the editor, whose navigation argument must be 200.
     */
    @Test
    public void homeFilterButtonPicksAPhotoForTheFilterEditor() throws Exception {
        photo("Camera", "one", MARCH);
        ActivityAlbum album = open(AppStart.tap(AppStart.launch(), "btn_filter"));
        assertFalse(album.findViewById(R.id.btn_go_del).isEnabled());
        assertFalse(album.findViewById(R.id.btn_go_share).isEnabled());
        assertEquals(View.GONE, album.findViewById(R.id.btn_mode_switch).getVisibility());

        // cells returns the adapter positions of image cells, newest first.
        tapRow(album, cells(album).get(0));
        assertNotNull(fragment(album, FragmentAlbumDetail.class));
        FragmentEditImage editor = (FragmentEditImage) fragment(album, FragmentEditImage.class);
        assertEquals(200, editor.getArguments().getInt("navigation"));
    }

    /**
     * The picker starts the album for a result. The album answers with a file Uri and finishes,
     * and the picker passes that Uri on to its own caller.
     */
    @Test
    public void otherAppPickingAnImageGetsItsFileUri() throws Exception {
        photo("Camera", "one", JANUARY);
        photo("Camera", "two", MARCH);
        AppStart.launch();
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .setClassName(RuntimeEnvironment.getApplication(), ActivityExternAlbum.class.getName());
        Activity picker = AppStart.start(get);
        // The intent the picker started for a result is captured so it can be opened as the album.
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        ActivityAlbum album = open(AppStart.start(asked.intent));

        // Newest comes first, so index 1 is "one", which is older than "two".
        tapRow(album, cells(album).get(1));
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        Uri picked = shadowOf(album).getResultIntent().getData();
        // The result is a file Uri built from the photo's path, not its media-store Uri.
        assertEquals(Uri.fromFile(new File(dir("Camera"), "one.jpg")), picked);

        // Robolectric does not carry results between activities, so the album's result is handed
        // to the picker by hand.
        shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        assertEquals(picked, shadowOf(picker).getResultIntent().getData());
        assertTrue(picker.isFinishing());
    }

    /**
     * The camera's gallery intent, with showFirstOne, must open detail on the newest photo both
     * with ads on and with ads off, even though an ad row can shift grid positions.
     */
    @Test
    public void cameraGalleryButtonOpensTheNewestItemWithOrWithoutAdRow() throws Exception {
        photo("Camera", "old", MARCH);
        photo("Camera", "newest", MARCH + 60);
        AppStart.launch();
        Intent fromCamera = new Intent(RuntimeEnvironment.getApplication(), ActivityAlbum.class)
                .putExtra("showFirstOne", true).putExtra("isFromCamera", true);
        ActivityAlbum album = open(AppStart.start(fromCamera));
        FragmentAlbumDetail detail = (FragmentAlbumDetail) fragment(album, FragmentAlbumDetail.class);
        assertEquals("newest", ((GalleryImageItem) detail.getCurrentItem()).title);

        // adEnabled is a static switch shared by every test, so it is restored in finally even
        // when the assertion fails.
        CameraConfig.adEnabled = false;
        try {
            album = open(AppStart.start(fromCamera));
            detail = (FragmentAlbumDetail) fragment(album, FragmentAlbumDetail.class);
            assertEquals("newest", ((GalleryImageItem) detail.getCurrentItem()).title);
        } finally {
            CameraConfig.adEnabled = true;
        }
    }

    /**
     * Saving from the editor writes a file and shows SaveFragment. The sheet's home button then
     * finishes the album with result code 2000.
     */
    @Test
    public void editorSaveShowsSaveSheetWhoseHomeClosesTheAlbum() throws Exception {
        photo("Camera", "one", MARCH);
        ActivityAlbum album = openFromHome();
        tapRow(album, cells(album).get(0));
        FragmentEditImage editor = (FragmentEditImage) fragment(album, FragmentEditImage.class);
        // Save is clicked only after the editor reports ready.
        waitFor(() -> editor.isReady());
        editor.getView().findViewById(R.id.btn_edit_save).performClick();
        waitFor(() -> fragment(album, SaveFragment.class) != null);
        // lastSavedPath is a static field that is set to the saved file.
        assertTrue(new File(CameraConfig.lastSavedPath).exists());

        tap(album, "btn_home");
        assertTrue(album.isFinishing());
        assertEquals(2000, shadowOf(album).getResultCode());
    }

    /**
     * The first Back closes detail and the second closes the album. On the way out, the newest
     * photo's date is stored so the camera can count photos added later.
     */
    @Test
    public void backClosesDetailThenAlbumAndRemembersNewestForTheCameraBadge() throws Exception {
        photo("Camera", "one", JANUARY);
        photo("Camera", "two", MARCH);
        ActivityAlbum album = openFromHome();
        tapRow(album, cells(album).get(1));
        assertNotNull(fragment(album, FragmentAlbumDetail.class));

        album.onBackPressed();
        settle();
        assertNull(fragment(album, FragmentAlbumDetail.class));
        assertFalse(album.isFinishing());
        album.onBackPressed();
        settle();
        assertTrue(album.isFinishing());

        // Mode 0 is the private preferences mode, and lastImageDate2 holds the newest date seen.
        long seen = album.getSharedPreferences(CameraConfig.prefName, 0).getLong("lastImageDate2", -1);
        assertEquals(MARCH, seen);
        // countSince counts only items newer than the stored date. The photo at MARCH itself gives
        // 0, and adding one at MARCH + 60 gives 1.
        assertEquals(0, GalleryLoader.countSince(album, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, seen));
        photo("Camera", "three", MARCH + 60);
        assertEquals(1, GalleryLoader.countSince(album, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, seen));
    }
}
