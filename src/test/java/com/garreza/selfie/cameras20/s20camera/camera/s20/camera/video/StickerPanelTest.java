/*
 * Drives the camera screen's sticker panel end to end. placeSticker opens the panel with
 * btn_sticker, checks that the pack strip and sticker grid are filled, places the first sticker
 * and applies it, which keeps the sticker but hides the panel. Two tests then take a photo or
 * record a short video, and notScene counts sampled pixels that differ from the engine's plain
 * scene colour, so a sticker burned into the output shows as enough differing pixels. A third test
 * folds the panel with back, reopens its list through a pack, and checks that the panel's
 * switch-camera button stores camera id 1.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.sticker.FragmentSticker;
import com.jpbrothers.android.engine.settings.EngineSettings;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The sticker panel of the camera screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StickerPanelTest {

    /** Opens the panel, places the first sticker of the grid and applies. */
    private static FragmentSticker placeSticker(FragmentActivity camera) throws Exception {
        AppStart.tap(camera, "btn_sticker");
        // The idle lets the panel fragment attach and its lists lay out before their adapters are
        // read.
        VideoRun.idle(1000);
        FragmentSticker panel = (FragmentSticker) camera.getSupportFragmentManager().findFragmentByTag(FragmentSticker.TAG);
        assertNotNull("sticker panel open", panel);
        assertTrue(panel.isVisible());
        RecyclerView packs = panel.getView().findViewById(R.id.rv_package_list);
        RecyclerView grid = panel.getView().findViewById(R.id.rv_sticker_list);
        assertTrue("pack strip", packs.getAdapter().getItemCount() > 0);
        assertTrue("sticker grid", grid.getAdapter().getItemCount() > 0);

        // The first laid-out child of the grid is the first sticker; clicking it should place a
        // sticker on the preview.
        grid.getChildAt(0).performClick();
        VideoRun.idle(500);
        assertTrue("sticker placed", panel.hasSticker());
        // The apply control is found by its string text rather than by an id.
        VideoRun.withText(panel.getView(), camera.getString(R.string.sticker_apply)).performClick();
        VideoRun.idle(1000);
        assertTrue("apply keeps the stickers", panel.hasSticker());
        assertTrue("apply puts the panel away", panel.isHidden());
        return panel;
    }

    /** How many of the sampled pixels differ clearly from the camera's plain scene. */
    private static int notScene(Bitmap shot) {
        // The engine's camera colour is the single colour of the plain simulated scene that every
        // pixel is compared against.
        int scene = EngineSettings.cameraImageColor;
        int other = 0;
        // Only every 8th pixel in each direction is sampled, so a 640-pixel-wide image gives 80
        // samples per sampled row.
        for (int y = 0; y < shot.getHeight(); y += 8) {
            for (int x = 0; x < shot.getWidth(); x += 8) {
                int c = shot.getPixel(x, y);
                // The summed absolute RGB difference must exceed 90, so a pixel off by 40, 30 and
                // 25 counts (95) while one off by 30 on each channel (90) does not.
                if (Math.abs(Color.red(c) - Color.red(scene)) + Math.abs(Color.green(c) - Color.green(scene))
                        + Math.abs(Color.blue(c) - Color.blue(scene)) > 90) {
                    other++;
                }
            }
        }
        return other;
    }

    @Test
    public void stickerPlacedAndAppliedIsBurnedIntoTheNextPhoto() throws Exception {
        FragmentActivity camera = VideoRun.open();
        VideoRun.answerFlipQuestion(camera);
        VideoRun.dismissGuides(camera);
        placeSticker(camera);

        AppStart.tap(camera, "btn_shot");
        // awaitPhoto waits up to 15 s for the saved file; a null result fails the next assertion.
        File photo = VideoRun.awaitPhoto(15000);
        assertNotNull("photo saved", photo);
        // More than 20 differing samples are required on the decoded photo.
        assertTrue("the sticker shows on the photo", notScene(BitmapFactory.decodeFile(photo.getAbsolutePath())) > 20);
    }

    /** The switch-camera button that the panel shows with its sticker list, folded away and opened again by a pack, turns to the other camera. */
    @Test
    public void panelSwitchButtonTurnsToTheOtherCamera() throws Exception {
        FragmentActivity camera = VideoRun.open();
        VideoRun.answerFlipQuestion(camera);
        VideoRun.dismissGuides(camera);
        AppStart.tap(camera, "btn_sticker");
        VideoRun.idle(1000);
        // The panel's view is kept so its pack strip and button can still be reached after back
        // folds the list away.
        View panel = camera.getSupportFragmentManager().findFragmentByTag(FragmentSticker.TAG).getView();
        // Back folds the sticker list away; clicking the first pack below opens it again, which is
        // when the switch-camera button must show.
        camera.onBackPressed();
        VideoRun.idle(1000);
        ((RecyclerView) panel.findViewById(R.id.rv_package_list)).getChildAt(0).performClick();
        VideoRun.idle(1000);
        View button = panel.findViewById(R.id.btn_switch_cam);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        VideoRun.idle(1000);
        // After one switch the stored "cameraId" must be 1.
        assertEquals(1, camera.getSharedPreferences(CameraConfig.prefName, 0).getInt("cameraId", -1));
    }

    @Test
    public void stickerIsBurnedIntoTheVideo() throws Exception {
        // The ABI list is forced to arm64 because video is refused on other ABIs, as
        // VideoRecordTest checks with x86_64.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        FragmentActivity camera = VideoRun.open();
        VideoRecordTest.switchToVideo(camera);
        placeSticker(camera);
        AppStart.tap(camera, "btn_video_shot");
        VideoRun.idle(500);
        AppStart.tap(camera, "btn_video_cancel");
        VideoRun.idle(500);
        AppStart.tap(camera, "btn_video_save");
        VideoRun.idle(500);

        // Exactly one .avi file must be in the save folder after saving.
        File[] videos = new File(CameraConfig.defaultDirectory).listFiles((d, n) -> n.endsWith(".avi"));
        assertEquals(1, videos.length);
        byte[] avi = Files.readAllBytes(videos[0].toPath());
        // The int at byte 228 is read as the first frame's length, and those bytes from 232 are
        // decoded as an image; a lower bar of 5 differing samples is used here.
        int size = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN).getInt(228);
        assertTrue("the sticker shows on the video", notScene(BitmapFactory.decodeByteArray(avi, 232, size)) > 5);
    }
}
