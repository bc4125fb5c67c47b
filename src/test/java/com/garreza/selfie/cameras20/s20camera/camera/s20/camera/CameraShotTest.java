/*
 * Robolectric tests that drive the camera screen end to end with the static helpers of CameraRun.
 * One shot from the shutter is checked as a saved JPEG, a thumbnail event, a media store row, the
 * result screen and a share intent. A second shot on a tall, dense screen is checked for its size
 * and ratio. The looper is paused, so each step that posts work needs an explicit idle or poll
 * before its effects can be asserted.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jpbrothers.base.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraRun.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraShotTest {

    /** Home, camera, shutter: the scene saved as a JPEG and in the media store, the result screen, then share. */
    @Test
    public void shutterSavesTheSceneShowsItAndShares() throws Exception {
        ComponentName target = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, send);

        FragmentActivity cam = open(false);
        List<Object> thumbs = new ArrayList<>();
        // Subscribed before the shutter so the event is not missed; the list then counts events,
        // and exactly one is expected per shot.
        EventBus.getInstance().subscribe(CameraEvents.ThumbnailReady.class, thumbs::add);

        File saved = shoot(cam, 15000);
        assertNotNull("a JPEG in " + saveDir(), saved);
        Bitmap photo = decode(saved);
        assertTrue(describe(photo), looksLike(photo, TL, TR, BL, BR));
        assertEquals(1, thumbs.size());
        // mimeInStore yields null while no row matches the file path, so the condition turns true
        // only once the row exists with a JPEG MIME type.
        assertTrue("media store row for " + saved, until(() -> "image/jpeg".equals(mimeInStore(cam, saved)), 10000));

        FragmentLanding landing = (FragmentLanding) cam.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG);
        assertNotNull("result screen", landing);
        View result = landing.getView();
        // A hidden save progress bar shows that the save has finished before the result image is
        // checked.
        assertEquals(View.GONE, result.findViewById(id(cam, "pb_save")).getVisibility());
        assertNotNull(((ImageView) result.findViewById(id(cam, "iv_result"))).getDrawable());

        result.findViewById(id(cam, "btn_share")).performClick();
        // Lets the click's fragment transaction and the share screen run under the paused looper;
        // until then the result screen would still be found.
        idle(2000);
        assertNull(cam.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG));
        ViewGroup apps = cam.findViewById(id(cam, "layout_app_1"));
        assertNotNull("share sheet", apps);
        assertTrue(apps.getChildCount() >= 1);
        apps.getChildAt(0).performClick();
        Intent sent = Shadows.shadowOf(cam).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI, not a file path, is expected; the stream is read back through the content
        // resolver and must decode to the same width and corner colours as the saved photo.
        assertEquals("content", stream.getScheme());
        try (InputStream in = cam.getContentResolver().openInputStream(stream)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            assertEquals(photo.getWidth(), shared.getWidth());
            assertTrue(looksLike(shared, TL, TR, BL, BR));
        }
    }

    /** On a tall, dense screen the shutter takes the camera's full picture (not the preview frame), upright and full-ratio. */
    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void tallScreenTakesTheFullPicture() throws Exception {
        FragmentActivity cam = open(false);
        File saved = shoot(cam, 15000);
        assertNotNull(saved);
        Bitmap photo = decode(saved);
        assertNotNull("a whole JPEG, " + saved.length() + " bytes", photo);
        assertTrue(describe(photo), looksLike(photo, TL, TR, BL, BR));
        // The camera's 960x1280 picture passes 640, while the 480x640 preview does not.
        assertTrue("the camera's picture (960x1280), not the 480x640 preview", photo.getHeight() > 640);
        // A 4:3 frame such as 960x1280 gives 1280 / 960 = 1.33 and fails here, so the saved
        // picture must be taller than 4:3.
        assertTrue("full ratio, taller than 4:3: " + describe(photo), photo.getHeight() / (float) photo.getWidth() > 1.5f);
    }

    /**
     * Looks up the media store row whose DATA column equals the file's absolute path and returns
     * its MIME type; returns null when the query gives no cursor or no row, and try-with-resources
     * closes the cursor.
     */
    static String mimeInStore(FragmentActivity cam, File file) {
        try (Cursor c = cam.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.MIME_TYPE},
                MediaStore.Images.ImageColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
