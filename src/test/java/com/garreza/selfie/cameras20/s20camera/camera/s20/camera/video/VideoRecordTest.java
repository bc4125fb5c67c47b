/*
 * Covers the camera screen's video mode: switching to it through the mode pager or a long press on
 * the shutter, and VideoShutterView's record, pause and resume cycle. It also covers saving or
 * discarding through the save/cancel popup, the AVI file and its MediaStore row, a video-capture
 * intent returning the saved video, refusal on non-ARM ABIs, and button rotation on a device turn.
 * setUp forces an arm64 ABI before every test because video is refused otherwise, and the refusal
 * test overrides it again. Saved files are found by their "VID_" prefix and ".avi" suffix, and
 * header fields are read straight from the bytes in RIFF's little-endian order.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;
import com.jpbrothers.android.engine.video.VideoStorage;
import com.jpbrothers.base.JPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Photo/video switch, video recording and device turns, from the home screen's camera button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoRecordTest {

    @Before
    public void setUp() {
        // Build.SUPPORTED_ABIS is a static platform field, so ReflectionHelpers writes it for the
        // whole run; a test may overwrite it before opening the camera.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
    }

    /** Taps the pager's video page, as a user picks the mode. */
    static Activity switchToVideo(FragmentActivity camera) throws Exception {
        // Clears the flip question and the first-run guides before touching the pager, as the
        // other camera tests do before driving the camera.
        VideoRun.answerFlipQuestion(camera);
        VideoRun.dismissGuides(camera);
        ViewPager pager = camera.findViewById(R.id.pager_mode);
        String video = camera.getString(R.string.camera_shot_mode_video);
        View page = null;
        // Pages are matched by their label text, not by position; if no page matches, page stays
        // null and the assertion below fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView label = pager.getChildAt(i).findViewById(R.id.textView);
            if (label != null && video.contentEquals(label.getText())) {
                page = pager.getChildAt(i);
            }
        }
        assertNotNull("video page", page);
        page.performClick();
        // settle lets the mode change finish before callers inspect the shutter.
        VideoRun.settle();
        return camera;
    }

    private static VideoShutterView videoShutter(Activity camera) {
        return camera.findViewById(R.id.btn_video_shot);
    }

    private static File[] videos() {
        // listFiles returns null when the folder is missing or unreadable.
        File[] found = new File(CameraConfig.defaultDirectory).listFiles((d, n) -> n.startsWith("VID_") && n.endsWith(".avi"));
        // The null is turned into an empty array, so callers can always read length and get 0.
        return found == null ? new File[0] : found;
    }

    private static Cursor videoRows(Activity camera) {
        // The projection fixes the column order that the tests read by index: 0 is DATA, 1 is
        // MIME_TYPE and 2 is DURATION. Callers close the cursor.
        return camera.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DURATION},
                null, null, null);
    }

    @Test
    public void recordPauseResumeStopSavesVideoIntoSaveFolderAndMediaStore() throws Exception {
        Activity camera = switchToVideo(VideoRun.open());
        assertEquals(View.VISIBLE, videoShutter(camera).getVisibility());
        assertTrue("video shutter enabled in video mode", videoShutter(camera).isEnabled());
        assertEquals(VideoShutterView.ModeVideoShutter.NORMAL, videoShutter(camera).getMode());

        AppStart.tap(camera, "btn_video_shot");   // record
        VideoRun.idle(1000);
        assertEquals(VideoShutterView.ModeVideoShutter.PAUSE, videoShutter(camera).getMode());
        AppStart.tap(camera, "btn_video_shot");   // pause
        // The long idle while paused is what the frame and duration checks below must not count.
        VideoRun.idle(4000);
        assertEquals(VideoShutterView.ModeVideoShutter.RESUME, videoShutter(camera).getMode());
        AppStart.tap(camera, "btn_video_shot");   // resume
        VideoRun.idle(1000);
        AppStart.tap(camera, "btn_video_cancel"); // the save/cancel popup
        VideoRun.idle(500);
        AppStart.tap(camera, "btn_video_save");   // stop and keep
        VideoRun.idle(500);

        assertEquals(1, videos().length);
        byte[] avi = Files.readAllBytes(videos()[0].toPath());
        // The first four bytes must be the RIFF magic and bytes 8 to 11 the "AVI " form type.
        assertEquals("RIFF", new String(avi, 0, 4, "US-ASCII"));
        assertEquals("AVI ", new String(avi, 8, 4, "US-ASCII"));
        ByteBuffer le = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 counts everything after the first 8 bytes, so it must equal
        // the file length minus 8.
        assertEquals(avi.length - 8, le.getInt(4));
        // The int at offset 48 is read as the video's total frame count.
        int frames = le.getInt(48);
        // 10 frames a second for about 2.5 s of recording (over 60 had the 4 s pause been recorded)
        assertTrue("frames " + frames, frames >= 15 && frames <= 45);
        // the first frame is a real picture of the camera's scene
        Bitmap first = BitmapFactory.decodeByteArray(avi, 232, le.getInt(228));
        assertNotNull(first);
        // The frame starts at byte 232 with its length at 228, and its decoded width must match
        // the int at offset 64.
        assertEquals(le.getInt(64), first.getWidth());

        try (Cursor c = videoRows(camera)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(videos()[0].getAbsolutePath(), c.getString(0));
            assertEquals("video/avi", c.getString(1));
            // About 2.5 s was recorded (1000 + 1000 + 500 ms of idles); adding the 4000 ms pause
            // would give about 6.5 s, above the 5000 ms ceiling.
            assertTrue("duration without the pause: " + c.getLong(2), c.getLong(2) >= 1500 && c.getLong(2) < 5000);
        }
        assertEquals(camera.getString(R.string.video_saved), VideoRun.toast(camera));
        assertEquals(VideoShutterView.ModeVideoShutter.NORMAL, videoShutter(camera).getMode());
    }

    @Test
    public void cancelFromThePopupKeepsNothing() throws Exception {
        Activity camera = switchToVideo(VideoRun.open());
        AppStart.tap(camera, "btn_video_shot");
        VideoRun.idle(1000);
        AppStart.tap(camera, "btn_video_cancel");
        VideoRun.idle(500);
        // The OK button comes from the engine's resources and confirms discarding in the popup.
        camera.findViewById(com.jpbrothers.android.engine.R.id.btn_ok).performClick();
        VideoRun.idle(1000);

        assertEquals(0, videos().length);
        // Besides the save folder and MediaStore, the engine's own base folder must hold no .avi
        // either.
        String[] left = VideoStorage.getBaseDir().list((d, n) -> n.endsWith(".avi"));
        assertEquals("the recording is deleted", 0, left.length);
        try (Cursor c = videoRows(camera)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(VideoShutterView.ModeVideoShutter.NORMAL, videoShutter(camera).getMode());
    }

    @Test
    public void leavingTheScreenWhileRecordingBringsTheTopButtonsBack() throws Exception {
        Activity camera = switchToVideo(VideoRun.open());
        AppStart.tap(camera, "btn_video_shot");
        VideoRun.idle(1000);
        // The top home button is disabled while recording.
        assertFalse("hidden while recording", camera.findViewById(R.id.btn_home).isEnabled());
        // A real pause followed by a resume models leaving and returning to the screen
        // mid-recording; afterwards the home and switch buttons must be enabled again.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(camera);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(camera);
        VideoRun.idle(1000);
        assertTrue(camera.findViewById(R.id.btn_home).isEnabled());
        assertTrue(camera.findViewById(R.id.btn_switch_cam).isEnabled());
    }

    @Test
    public void videoCaptureIntentGetsTheSavedVideoBack() throws Exception {
        // A camera is opened through VideoRun and finished first, so the capture-intent launch is
        // a second camera start.
        VideoRun.open().finish();
        FragmentActivity camera = (FragmentActivity) AppStart.start(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("isVideoCaptureIntent", true));
        VideoRun.idle(3000);
        VideoRun.settle();
        VideoRun.answerFlipQuestion(camera);
        VideoRun.dismissGuides(camera);
        AppStart.tap(camera, "btn_video_shot");
        VideoRun.idle(1000);
        AppStart.tap(camera, "btn_video_cancel");
        VideoRun.idle(500);
        AppStart.tap(camera, "btn_video_save");
        VideoRun.idle(500);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(camera).getResultCode());
        Intent result = Shadows.shadowOf(camera).getResultIntent();
        // The result's data URI must resolve through the content resolver to the path of the one
        // saved file.
        try (Cursor c = camera.getContentResolver().query(result.getData(), new String[]{MediaStore.Video.VideoColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(videos()[0].getAbsolutePath(), c.getString(0));
        }
        assertTrue(camera.isFinishing());
    }

    @Test
    public void longPressOnShutterSwitchesToVideoAndStartsRecording() throws Exception {
        Activity camera = VideoRun.open();
        VideoRun.answerFlipQuestion(camera);
        // performLongClick returns true only when a long-click handler consumed the press.
        assertTrue(camera.findViewById(R.id.btn_shot).performLongClick());
        VideoRun.settle();
        assertEquals(View.VISIBLE, videoShutter(camera).getVisibility());
        assertEquals("recording", VideoShutterView.ModeVideoShutter.PAUSE, videoShutter(camera).getMode());
        // Pager item 1 is the video page, and the shutter must already be in PAUSE mode, meaning
        // recording has begun.
        assertEquals(1, ((ViewPager) camera.findViewById(R.id.pager_mode)).getCurrentItem());
    }

    @Test
    public void videoRefusedWhereTheDeviceIsNotArm() throws Exception {
        // Overrides the arm64 value set in setUp, so the switch must show the refusal toast and
        // hide the video shutter.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64"});
        Activity camera = switchToVideo(VideoRun.open());
        assertEquals(camera.getString(R.string.video_not_supported), VideoRun.toast(camera));
        assertEquals(View.GONE, videoShutter(camera).getVisibility());
    }

    @Test
    public void deviceTurnRotatesTheCameraButtons() throws Exception {
        Activity camera = VideoRun.open();
        VideoRun.answerFlipQuestion(camera);
        // The private "orientationListener" field is read by reflection so a reading can be fed to
        // it directly.
        android.view.OrientationEventListener sensor = ReflectionHelpers.getField(camera, "orientationListener");
        assertNotNull("orientation listener running", sensor);
        // A reading of 95 degrees must snap CameraConfig.orientation to 90.
        sensor.onOrientationChanged(95);
        VideoRun.idle(1000);
        assertEquals(90, CameraConfig.orientation);
        for (int id : new int[]{R.id.btn_switch_cam, R.id.btn_home, R.id.btn_shot}) {
            // Math.abs accepts a rotation of 90 in either direction, within 0.5 degrees.
            assertEquals(90f, Math.abs(camera.findViewById(id).getRotation()), 0.5f);
        }
    }
}
