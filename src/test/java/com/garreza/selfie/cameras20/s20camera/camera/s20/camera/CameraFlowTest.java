/*
 * Tests the ways into and out of the camera screen: the show-result toggle, the volume key, back,
 * the album result and ACTION_IMAGE_CAPTURE requests sent to ActivityExternCamera. The first three
 * tests open the camera through CameraRun.open. The capture tests call fresh and AppStart.launch
 * themselves, start ActivityExternCamera, and build CameraActivity from the intent it started,
 * because Robolectric does not launch it. They check the saved or returned JPEG against the
 * four-quarter scene, the result codes and the fragments left on screen.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.extern.ActivityExternCamera;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.ActivityAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraRun.*;
import static org.junit.Assert.*;

/** The camera screen's ways in and out: result toggle, keys, back, album, requests from other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraFlowTest {

    /** "Show result" off: the shot is saved and the preview comes straight back, without the result screen. */
    @Test
    public void showResultOffGoesBackToPreview() throws Exception {
        FragmentActivity cam = open(false);
        // The toggle is judged by state the screen changes: CameraConfig.isTransparentBar turns
        // false and the isPreviewPicture2 preference is stored as false.
        tap(cam, "btn_show_result");
        assertTrue(until(() -> !CameraConfig.isTransparentBar, 5000));
        assertFalse(prefs(cam).getBoolean("isPreviewPicture2", true));

        assertNotNull(shoot(cam, 15000));
        assertNull(cam.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG));
        // Reads the private isCapturing flag by reflection, since a second shot is tried only
        // after capture has ended. The lambda cannot throw a checked exception, so a reflection
        // failure is rethrown as AssertionError.
        assertTrue(until(() -> {
            try {
                return !(Boolean) field(cam, "isCapturing");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));
        assertNotNull("ready for the next shot", shoot(cam, 15000));
    }

    /** The volume key takes a picture; back closes the result screen, back again closes the camera. */
    @Test
    public void volumeKeyShootsAndBackLeaves() throws Exception {
        FragmentActivity cam = open(false);
        // Names taken before the key press, so awaitNew reports only the JPEG the key produced.
        java.util.Set<String> before = names(saveDir());
        // Both the down and the up of the volume-down key are dispatched, as a real key press
        // would be.
        cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNotNull("the key shot", awaitNew(before, 15000));

        // With show-result on by default, the shot leaves the result screen open.
        assertNotNull(cam.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG));
        // The first back press only removes the result screen; the camera must still be running
        // before the second back press finishes it.
        cam.onBackPressed();
        idle(1000);
        assertNull(cam.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG));
        assertFalse(cam.isFinishing());
        cam.onBackPressed();
        idle(1000);
        assertTrue(cam.isFinishing());
    }

    /** The album button opens the album; its result 2000 closes the camera. */
    @Test
    public void albumResult2000ClosesTheCamera() throws Exception {
        FragmentActivity cam = open(false);
        tap(cam, "btn_album");
        idle(500);
        // Takes the request the album button started, so its intent can be used to send a result
        // back.
        ShadowActivity.IntentForResult album = Shadows.shadowOf(cam).getNextStartedActivityForResult();
        assertNotNull(album);
        assertEquals(ActivityAlbum.class.getName(), album.intent.getComponent().getClassName());
        // Sends result code 2000 for the album request.
        Shadows.shadowOf(cam).receiveResult(album.intent, 2000, null);
        idle(300);
        assertTrue(cam.isFinishing());
    }

    /** Another app asks for a picture into its own file: the shot is written there and RESULT_OK goes back. */
    @Test
    public void imageCaptureRequestWritesIntoExtraOutput() throws Exception {
        fresh();
        AppStart.launch();
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "asked.jpg");
        // An explicit class aims the request at ActivityExternCamera, and EXTRA_OUTPUT names the
        // file the caller wants written.
        Intent ask = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityExternCamera.class.getName())
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target));
        Activity extern = AppStart.start(ask);
        ShadowActivity.IntentForResult open = Shadows.shadowOf(extern).getNextStartedActivityForResult();
        assertNotNull("the camera asked for", open);
        // setup drives the built activity through create, start and resume. settle then answers
        // the first-run question and taps away the guides; fresh has already written the scene.
        FragmentActivity cam = Robolectric.buildActivity(CameraActivity.class, open.intent).setup().get();
        settle(cam, false);

        tap(cam, "btn_shot");
        // Waits until the caller's file has content and the camera is finishing.
        assertTrue("the caller's file written", until(() -> target.length() > 0 && cam.isFinishing(), 15000));
        // The quarters are checked in their own places, since the rear camera's shot is not
        // mirrored.
        assertTrue(looksLike(decode(target), TL, TR, BL, BR));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(cam).getResultCode());

        // The camera's result intent is handed back to ActivityExternCamera, which must then
        // finish with RESULT_OK itself.
        Shadows.shadowOf(extern).receiveResult(open.intent, Activity.RESULT_OK, Shadows.shadowOf(cam).getResultIntent());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(extern).getResultCode());
        assertTrue(extern.isFinishing());
    }

    /** A request naming no file: the shot is saved as a new photo and its uri goes back under EXTRA_OUTPUT. */
    @Test
    public void imageCaptureRequestWithoutOutputReturnsTheNewPhoto() throws Exception {
        fresh();
        AppStart.launch();
        Intent ask = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityExternCamera.class.getName());
        Activity extern = AppStart.start(ask);
        ShadowActivity.IntentForResult open = Shadows.shadowOf(extern).getNextStartedActivityForResult();
        FragmentActivity cam = Robolectric.buildActivity(CameraActivity.class, open.intent).setup().get();
        settle(cam, false);

        tap(cam, "btn_shot");
        assertTrue("the camera returns", until(cam::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(cam).getResultCode());
        // With no file named, the result carries the new photo's uri under EXTRA_OUTPUT.
        Uri photo = Shadows.shadowOf(cam).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        // The uri's path must lie in CameraConfig.defaultDirectory, the folder shoot watches.
        assertEquals("a new photo of the save folder", saveDir(), new File(photo.getPath()).getParentFile());
        assertTrue(photo.getPath(), looksLike(decode(new File(photo.getPath())), TL, TR, BL, BR));
    }
}
