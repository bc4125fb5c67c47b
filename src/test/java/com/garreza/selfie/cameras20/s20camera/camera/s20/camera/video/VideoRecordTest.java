package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import phone.MediaStoreHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Photo/video switch and video recording, from the home screen's camera button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoRecordTest {

    private File saveDir;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        saveDir = Files.createTempDirectory("saved").toFile();
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    }

    static Activity openCamera() throws Exception {
        Activity home = AppStart.launch();
        Activity camera = AppStart.tap(home, "btn_camera");
        idle(2000);
        return camera;
    }

    static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper until the background work has delivered (bounded). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        idle(500);
    }

    /** Taps the pager's video page, as a user picks the mode. */
    static Activity switchToVideo(Activity camera) throws Exception {
        ViewPager pager = camera.findViewById(R.id.pager_mode);
        String video = camera.getString(R.string.camera_shot_mode_video);
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView label = pager.getChildAt(i).findViewById(R.id.textView);
            if (label != null && video.contentEquals(label.getText())) {
                page = pager.getChildAt(i);
            }
        }
        assertNotNull("video page", page);
        page.performClick();
        settle();
        return camera;
    }

    /** The text of the camera screen's toast area. */
    static String toast(Activity camera) {
        return String.valueOf(((TextView) camera.findViewById(R.id.toast_tv)).getText());
    }

    private static VideoShutterView videoShutter(Activity camera) {
        return camera.findViewById(R.id.btn_video_shot);
    }

    @Test
    public void recordPauseResumeStopSavesVideoIntoSaveFolderAndMediaStore() throws Exception {
        Activity camera = switchToVideo(openCamera());
        CameraConfig.defaultDirectory = saveDir.getAbsolutePath();
        assertEquals(View.VISIBLE, videoShutter(camera).getVisibility());
        assertTrue("video shutter enabled in video mode", videoShutter(camera).isEnabled());
        assertEquals(VideoShutterView.ModeVideoShutter.NORMAL, videoShutter(camera).getMode());

        AppStart.tap(camera, "btn_video_shot");   // record
        idle(1000);
        assertEquals(VideoShutterView.ModeVideoShutter.PAUSE, videoShutter(camera).getMode());
        AppStart.tap(camera, "btn_video_shot");   // pause
        idle(4000);
        assertEquals(VideoShutterView.ModeVideoShutter.RESUME, videoShutter(camera).getMode());
        AppStart.tap(camera, "btn_video_shot");   // resume
        idle(1000);
        AppStart.tap(camera, "btn_video_cancel"); // the save/cancel popup
        idle(500);
        AppStart.tap(camera, "btn_video_save");   // stop and keep
        idle(500);

        File[] videos = saveDir.listFiles((d, n) -> n.startsWith("VID_") && n.endsWith(".avi"));
        assertNotNull(videos);
        assertEquals(1, videos.length);
        byte[] avi = Files.readAllBytes(videos[0].toPath());
        assertEquals("RIFF", new String(avi, 0, 4, "US-ASCII"));
        assertEquals("AVI ", new String(avi, 8, 4, "US-ASCII"));
        ByteBuffer le = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(avi.length - 8, le.getInt(4));
        int frames = le.getInt(48);
        // 10 frames a second for about 2.5 s of recording (over 60 had the 4 s pause been recorded)
        assertTrue("frames " + frames, frames >= 15 && frames <= 45);
        // the first frame is a real picture of the camera's scene
        int size = le.getInt(228);
        Bitmap first = BitmapFactory.decodeByteArray(avi, 232, size);
        assertNotNull(first);
        assertEquals(le.getInt(64), first.getWidth());

        try (Cursor c = camera.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DURATION}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(videos[0].getAbsolutePath(), c.getString(0));
            assertEquals("video/avi", c.getString(1));
            System.out.println("DBG duration " + c.getLong(2) + " frames " + frames);
        }
        assertEquals(camera.getString(R.string.video_saved), toast(camera));
        assertEquals(VideoShutterView.ModeVideoShutter.NORMAL, videoShutter(camera).getMode());
    }

    @Test
    public void longPressOnShutterSwitchesToVideoAndStartsRecording() throws Exception {
        Activity camera = openCamera();
        assertTrue(camera.findViewById(R.id.btn_shot).performLongClick());
        settle();
        assertEquals(View.VISIBLE, videoShutter(camera).getVisibility());
        assertEquals("recording", VideoShutterView.ModeVideoShutter.PAUSE, videoShutter(camera).getMode());
        assertEquals(1, ((ViewPager) camera.findViewById(R.id.pager_mode)).getCurrentItem());
    }

    @Test
    public void videoRefusedWhereTheDeviceIsNotArm() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64"});
        Activity camera = switchToVideo(openCamera());
        assertEquals(camera.getString(R.string.video_not_supported), toast(camera));
        assertEquals(View.GONE, videoShutter(camera).getVisibility());
    }
}
