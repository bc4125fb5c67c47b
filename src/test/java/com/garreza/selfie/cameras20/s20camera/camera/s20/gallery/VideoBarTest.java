/*
 * Exercises the bar shown under a clip opened from the album: the seek bar, GIF export, delete,
 * share and cancel. Each test first stores a clip with video() and then calls openClip, which goes
 * from home to the album's video side and taps the first cell. AlbumRun's media-store helpers,
 * taps and looper waits drive every step. The tests then check the detail's video position, the
 * GIF file and its media-store row, the files on disk, the intent that was sent, and which
 * fragments are still added.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditVideo;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.ShareFragment;
import com.jpbrothers.base.ui.StartPointSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.AlbumRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video bar under a video opened from the album: seek, GIF export, delete, share, cancel. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoBarTest {

    /** A 2 s clip opened from the album's video side: the detail with the video bar over it. */
    static ActivityAlbum openClip(Uri clip) throws Exception {
        // The clip Uri is not used here; the caller must already have stored the clip. The still
        // only gives the album something to list before openFromHome waits for grid rows.
        photo("Camera", "still", MARCH);
        ActivityAlbum album = openFromHome();
        // The clip is listed only after the mode switch, so the wait runs on names rather than on
        // the row count.
        tap(album, "btn_mode_switch");
        waitFor(() -> names(album).contains("clip"));
        // The clip is the only video stored, so the first cell is taken to be the clip.
        tapRow(album, cells(album).get(0));
        assertNotNull(fragment(album, FragmentAlbumDetail.class));
        assertNotNull(fragment(album, FragmentEditVideo.class));
        return album;
    }

    /**
     * fragment() returns null once the video fragment is removed, so this must be called while the
     * bar is still added.
     */
    static View bar(ActivityAlbum album, int id) {
        return fragment(album, FragmentEditVideo.class).getView().findViewById(id);
    }

    @Test
    public void seekBarMovesThePlayhead() throws Exception {
        ActivityAlbum album = openClip(video("Camera", "clip", MARCH + 60, 2000));
        ((StartPointSeekBar) bar(album, R.id.sb_volume)).setValue(50, true);
        VideoView video = fragment(album, FragmentAlbumDetail.class).getView().findViewById(R.id.vv_detail_video);
        // 1000 ms is half of the 2000 ms clip, so the test expects a bar value of 50 to land
        // halfway through the clip.
        assertEquals(1000, video.getCurrentPosition());
    }

    @Test
    public void saveGifWritesAnAnimatedGifOfTheClipIntoTheMediaStore() throws Exception {
        Uri clip = video("Camera", "clip", MARCH + 60, 2000);
        // The frames are keyed by the files-table form of the same row id, not by the video-table
        // Uri that video() returned.
        Uri asFile = Uri.parse("content://media/external/file/" + clip.getLastPathSegment());
        // t runs 0, 400, 800, 1200, 1600 and 2000 ms, which is six frames. Each frame is keyed in
        // microseconds (t * 1000).
        for (int t = 0; t <= 2000; t += 400) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // The red channel changes with t so the frames differ; for example t = 400 gives 48000
            // % 256 = 128.
            frame.eraseColor(0xff000000 | (t * 120 % 256) << 16 | 0x4080);
            ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), asFile, t * 1000L, frame);
        }
        ActivityAlbum album = openClip(clip);
        bar(album, R.id.btn_save_gif).performClick();
        File gif = new File(CameraConfig.gifDirectory, "clip.gif");
        // Waiting only for the file would not be enough; the loading view must also be hidden
        // before the GIF is read.
        waitFor(() -> gif.exists() && album.findViewById(R.id.loading).getVisibility() != View.VISIBLE);

        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // One image is expected for each of the six registered frames, and each is 32 pixels
            // wide, half of the 64-pixel frames.
            assertEquals(6, reader.getNumImages(true));
            assertEquals(32, reader.read(0).getWidth());
        }
        // The export must also add a media-store row whose DATA is the GIF path, with the GIF MIME
        // type.
        try (Cursor c = album.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.MIME_TYPE}, MediaStore.Images.Media.DATA + "=?", new String[]{gif.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("image/gif", c.getString(0));
        }
    }

    @Test
    public void deleteAfterConfirmationRemovesTheClip() throws Exception {
        ActivityAlbum album = openClip(video("Camera", "clip", MARCH + 60, 2000));
        File file = new File(dir("Camera"), "clip.mp4");
        bar(album, R.id.btn_delete).performClick();
        // The first tap only opens a confirmation dialog, so the file must still exist until its
        // positive button is tapped.
        settle();
        assertTrue(file.exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_posi).performClick();
        // The delete finishes in the background. The wait holds until the file is gone and the
        // album's item list has at most one entry.
        waitFor(() -> !file.exists() && album.items.size() <= 1);
        assertTrue(names(album).isEmpty());
    }

    @Test
    public void shareSendsTheClip() throws Exception {
        Uri clip = video("Camera", "clip", MARCH + 60, 2000);
        ActivityAlbum album = openClip(clip);
        bar(album, R.id.btn_share).performClick();
        settle();
        // The share panel's app row fills in asynchronously, so the test waits for it to have
        // children before tapping its last one.
        ViewGroup apps = fragment(album, ShareFragment.class).getView().findViewById(R.id.layout_app_1);
        waitFor(() -> apps.getChildCount() > 0);
        apps.getChildAt(apps.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();

        // The started activity wraps the send intent in EXTRA_INTENT. Only the stream Uri's last
        // segment is compared, because the row id is what must match the clip.
        Intent sent = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        assertEquals(clip.getLastPathSegment(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void cancelClosesBarAndDetail() throws Exception {
        ActivityAlbum album = openClip(video("Camera", "clip", MARCH + 60, 2000));
        bar(album, R.id.btn_edit_cancel).performClick();
        settle();
        // Cancel must remove both the bar and the detail while the album stays open with its menu
        // showing.
        assertNull(fragment(album, FragmentEditVideo.class));
        assertNull(fragment(album, FragmentAlbumDetail.class));
        assertFalse(album.isFinishing());
        assertEquals(View.VISIBLE, album.findViewById(R.id.layout_menu).getVisibility());
    }
}
