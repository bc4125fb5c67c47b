/*
 * Checks how the app answers requests that other apps send. Each test first has the package
 * manager resolve the intent to the expected activity, then starts that activity and follows it to
 * the screen it opens. Result-based flows start an activity for a result, play it through, and
 * hand its result back with receiveResult. Helpers make the shared state: photo writes a picture
 * file and a media store entry, camera gets CameraActivity past its first-run screens, and editor
 * and tool find the editing fragments. Asserts also read CameraConfig's static fields, which the
 * app sets while handling a request.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraUIFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditImage;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.ActivityAlbum;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.GalleryImageItem;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/** Requests that other apps send: each resolved by the package manager as a phone does, then followed to its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExternIntentsTest {

    private Application app;

    @Before
    public void phone() throws Exception {
        // EventBus's static instance is set to null after the launch, so a test does not find the
        // bus an earlier test left behind.
        AppStart.launch();
        app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field bus = com.jpbrothers.base.util.EventBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** The phone's choice for an intent: the activity of that class among those the package manager finds. */
    private Activity send(Intent intent, Class<?> target) throws Exception {
        List<String> found = new ArrayList<>();
        // MATCH_DEFAULT_ONLY limits matches to activities taking the default category, as implicit
        // starts need, and every activity name found goes into the failure message.
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            found.add(r.activityInfo.name);
        }
        assertTrue(intent.getAction() + " resolves to " + target.getSimpleName() + ": " + found, found.contains(target.getName()));
        // The intent is copied before its class is set, so a caller can send the same intent
        // again, as the GET_CONTENT test does.
        return AppStart.start(new Intent(intent).setClassName(app, target.getName()));
    }

    private static ShadowActivity.IntentForResult asked(Activity a, Class<?> type) {
        // The next activity the shadow recorded as started, which must be for the given class.
        ShadowActivity.IntentForResult next = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("an activity started for a result", next);
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    private static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Between checks the main looper is advanced by 50 ms and the test sleeps 20 ms of real
        // time, so both posted work and background threads move on; a timeout returns false for
        // the caller to assert with its own message.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return true;
    }

    private static void idle(long ms) throws InterruptedException {
        // The condition is never true, so this runs for the whole time and its false result is
        // ignored.
        until(() -> false, ms);
    }

    /** A photo file in DCIM/Shared, put in the media store: its file uri, and the store's content uri in stored. */
    private Uri stored;

    private Uri photo(String name) throws Exception {
        // Each call writes a 64 by 48 magenta picture into DCIM/Shared, as PNG when the name ends
        // in .png and as JPEG otherwise.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Shared");
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        v.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
        v.put(MediaStore.Images.Media.TITLE, name);
        v.put(MediaStore.Images.Media.SIZE, f.length());
        v.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        v.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // stored is overwritten on each call, so a test needing an earlier content uri copies it
        // first.
        stored = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return Uri.fromFile(f);
    }

    /** The camera a request opened, with its first-run question answered and its guides tapped away. */
    private static FragmentActivity camera(Intent open) throws Exception {
        // setup takes the camera through create, start and resume, and three seconds of idling let
        // its startup work run.
        FragmentActivity cam = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        idle(3000);
        Dialog flip = ShadowDialog.getLatestDialog();
        // A showing dialog is taken to be the first-run question and is answered with its negative
        // button.
        if (flip != null && flip.isShowing()) {
            flip.findViewById(R.id.btn_nega).performClick();
            idle(500);
        }
        Fragment ui = cam.getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG);
        // At most four taps on the shot button clear the guide screens, each followed by 1.5 s of
        // idling, stopping once no FragmentGuide is left.
        for (int i = 0; i < 4 && ui.getChildFragmentManager().findFragmentByTag("FragmentGuide") != null; i++) {
            cam.findViewById(R.id.btn_shot).performClick();
            idle(1500);
        }
        return cam;
    }

    private static FragmentEditImage editor(Activity a) {
        return (FragmentEditImage) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
    }

    private static Fragment tool(FragmentEditImage editor) {
        // The fragment in the editor's tool container, or null when no tool is open.
        return editor.getChildFragmentManager().findFragmentById(R.id.ly_edit_tool);
    }

    /** IMAGE_CAPTURE with an extra but no EXTRA_OUTPUT: the camera opens for a result, the shot is saved and its uri goes back. */
    @Test
    public void imageCaptureReturnsTheShot() throws Exception {
        // The extra gives a camera facing but no EXTRA_OUTPUT, so the app picks where the shot
        // goes.
        Activity extern = send(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("android.intent.extras.CAMERA_FACING", 0), ActivityExternCamera.class);
        ShadowActivity.IntentForResult open = asked(extern, CameraActivity.class);
        assertTrue(open.intent.getBooleanExtra("isImageCaptureIntent", false));
        FragmentActivity cam = camera(open.intent);
        cam.findViewById(R.id.btn_shot).performClick();
        // Up to 15 seconds for the camera to take, save and finish with its result.
        assertTrue("the camera hands back its shot", until(cam::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(cam).getResultCode());

        // The camera's result is handed to the waiting activity, which must pass the uri on with
        // RESULT_OK and then finish.
        Shadows.shadowOf(extern).receiveResult(open.intent, Activity.RESULT_OK, Shadows.shadowOf(cam).getResultIntent());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(extern).getResultCode());
        Uri shot = Shadows.shadowOf(extern).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(shot + " is a picture", new File(shot.getPath()).length() > 0);
        // The returned path must lie in the app's default directory, since no output was asked
        // for.
        assertTrue(shot.getPath().startsWith(CameraConfig.defaultDirectory));
        assertTrue(extern.isFinishing());
    }

    /** STILL_IMAGE_CAMERA only opens the camera: no result asked, and no blank screen left under it. */
    @Test
    public void stillImageCameraOpensTheCamera() throws Exception {
        Activity extern = send(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), ActivityExternCamera.class);
        ShadowActivity.IntentForResult next = asked(extern, CameraActivity.class);
        // A request code of -1 marks a plain start, so the camera is not asked for a result.
        assertEquals("no result asked", -1, next.requestCode);
        assertFalse(next.intent.getBooleanExtra("isImageCaptureIntent", true));
        assertTrue(extern.isFinishing());
    }

    /** VIDEO_CAPTURE into the caller's file: the camera records in video mode, the video is written there and its uri goes back with RESULT_OK. */
    @Test
    public void videoCaptureWritesIntoExtraOutput() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        File target = new File(app.getCacheDir(), "clip.avi");
        Uri wanted = Uri.fromFile(target);
        // Right after the start, lastImageUri must already hold the caller's file uri.
        Activity extern = send(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, wanted), ActivityExternVideo.class);
        assertEquals(wanted, CameraConfig.lastImageUri);
        ShadowActivity.IntentForResult open = asked(extern, CameraActivity.class);
        assertTrue(open.intent.getBooleanExtra("isVideoCaptureIntent", false));
        FragmentActivity cam = camera(open.intent);
        // Recording starts, the cancel tap stops it, and save then delivers the clip, with an idle
        // after each tap for the posted work.
        AppStart.tap(cam, "btn_video_shot");
        idle(1000);
        AppStart.tap(cam, "btn_video_cancel");
        idle(500);
        AppStart.tap(cam, "btn_video_save");
        idle(500);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(cam).getResultCode());
        assertEquals(wanted, Shadows.shadowOf(cam).getResultIntent().getData());
        assertTrue("a video was recorded", target.length() > 0);
        // The caller's file must hold exactly the bytes of lastVideoPath, the clip the camera
        // wrote.
        assertArrayEquals("the caller's file holds the video", Files.readAllBytes(new File(CameraConfig.lastVideoPath).toPath()), Files.readAllBytes(target.toPath()));

        Shadows.shadowOf(extern).receiveResult(open.intent, Activity.RESULT_OK, Shadows.shadowOf(cam).getResultIntent());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(extern).getResultCode());
        assertEquals(wanted, Shadows.shadowOf(extern).getResultIntent().getData());
        assertTrue(extern.isFinishing());
    }

    /** GET_CONTENT image/*: the album opens in pick mode; a tapped photo goes back; back gives RESULT_CANCELED. */
    @Test
    public void getContentPicksFromTheAlbum() throws Exception {
        Uri picked = photo("pick.jpg");
        Intent ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        Activity extern = send(ask, ActivityExternAlbum.class);
        ShadowActivity.IntentForResult open = asked(extern, ActivityAlbum.class);
        // The album is started for a result with request code 1000.
        assertEquals(1000, open.requestCode);
        ActivityAlbum album = (ActivityAlbum) AppStart.start(open.intent);
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        assertTrue("the album shows the photo", until(() -> cell(grid) != null, 5000));
        // After the photo appears, 1.3 s more idling passes before the tap.
        idle(1300);
        cell(grid).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(album.isFinishing());
        Shadows.shadowOf(extern).receiveResult(open.intent, Shadows.shadowOf(album).getResultCode(), Shadows.shadowOf(album).getResultIntent());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(extern).getResultCode());
        // The returned data must be the file uri photo gave, not the store's content uri.
        assertEquals(picked, Shadows.shadowOf(extern).getResultIntent().getData());

        Activity again = send(ask, ActivityExternAlbum.class);
        ShadowActivity.IntentForResult second = asked(again, ActivityAlbum.class);
        ActivityAlbum back = (ActivityAlbum) AppStart.start(second.intent);
        // The second round leaves with back instead of a tap, so the request ends with
        // RESULT_CANCELED.
        back.onBackPressed();
        idle(500);
        assertTrue(back.isFinishing());
        Shadows.shadowOf(again).receiveResult(second.intent, Shadows.shadowOf(back).getResultCode(), Shadows.shadowOf(back).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    private static View cell(RecyclerView grid) {
        // Finds the first image item in the grid, or null when there is no adapter or no image
        // item yet, which until treats as not ready.
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof GalleryImageItem) {
                grid.scrollToPosition(i);
                // Scrolling alone does not lay out in the test, so the grid is measured and laid
                // out at its current size and the looper idled, letting a holder exist for the
                // item.
                grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
                grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
                ShadowLooper.idleMainLooper();
                return grid.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    /** SEND, SENDB and EDIT of a jpg/png: each share target opens the editor on the image with its own tool key. */
    @Test
    public void sharedImageOpensTheEditorOnItsTool() throws Exception {
        Uri jpg = photo("shared.jpg");
        Uri jpgInStore = stored;
        Uri png = photo("shared.png");
        // Each row holds the target class, the action sent, and the navFunction the editor must
        // receive.
        Object[][] targets = {
                {ActivityExternEdit.class, Intent.ACTION_SEND, "nav_default_edit"},
                {ActivityExternBeautyEdit.class, "android.intent.action.SENDB", "nav_face_edit"},
                {ActivityExternBodyEdit.class, Intent.ACTION_EDIT, "nav_body_edit"},
                {ActivityExternEditEffect.class, Intent.ACTION_SEND, "nav_decoration light_effect"},
                {ActivityExternEditFilter.class, Intent.ACTION_EDIT, "nav_filter filter"}};
        for (Object[] t : targets) {
            String action = (String) t[1];
            Uri image = action.equals(Intent.ACTION_EDIT) ? png : jpg;
            // EDIT carries the png as data with its type; SEND and SENDB carry the jpg's content
            // uri in EXTRA_STREAM.
            Intent share = action.equals(Intent.ACTION_EDIT) ? new Intent(action).setDataAndType(image, "image/png")
                    : new Intent(action).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, jpgInStore);
            Activity a = send(share, (Class<?>) t[0]);
            idle(500);
            FragmentEditImage editor = editor(a);
            assertNotNull(t[0] + " shows the editor", editor);
            assertTrue(editor.isReady());
            assertEquals(t[2], editor.getArguments().getString("navFunction"));
            // For SEND the content uri from the store was shared, yet lastImageUri must equal the
            // file uri photo returned.
            assertEquals(image, CameraConfig.lastImageUri);
            assertFalse(a.isFinishing());
            // The beauty and body targets must open a tool, the filter target the filter strip,
            // and the plain editor none, where back leaves the screen.
            if (t[0] == ActivityExternBeautyEdit.class || t[0] == ActivityExternBodyEdit.class) {
                assertNotNull(t[0] + " opens its tool", tool(editor));
            } else if (t[0] == ActivityExternEditFilter.class) {
                assertTrue("the filter variant opens the filter strip", tool(editor) instanceof com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui.FilterFragment);
            } else if (t[0] == ActivityExternEdit.class) {
                assertNull(tool(editor));
                a.onBackPressed();
                assertTrue("back leaves the editor", a.isFinishing());
            }
        }
    }

    /** A shared mp4 is refused (toast, closed after 2 s); a jpg sent next to the same screen still opens. */
    @Test
    public void unsupportedFileIsRefusedOnce() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Shared/clip.mp4");
        clip.getParentFile().mkdirs();
        // An empty mp4 file is shared under an image/jpeg type, so the refusal cannot come from
        // the type alone.
        new FileOutputStream(clip).close();
        Activity a = send(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip)), ActivityExternEdit.class);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("mp4 "));
        assertNull(editor(a));
        // No idling follows, so the screen is still open when the asserts run.
        assertFalse(a.isFinishing());

        Uri jpg = photo("next.jpg");
        // onNewIntent is protected, so it is called through reflection to deliver the next share
        // to the same screen.
        java.lang.reflect.Method newIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
        newIntent.setAccessible(true);
        newIntent.invoke(a, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, jpg).setClass(app, ActivityExternEdit.class));
        idle(500);
        assertNotNull("the next file opens", editor(a));
        assertEquals(jpg, CameraConfig.lastImageUri);
    }

    /** The sister app's SEND and EDIT reach ActivityJPEdit, which shows the editor on the image. */
    @Test
    public void sisterAppEditOpensTheEditor() throws Exception {
        Uri jpg = photo("sister.jpg");
        // The sister app's own SEND action with the file uri in EXTRA_STREAM, and a standard EDIT
        // with the same uri as data.
        for (Intent ask : new Intent[]{new Intent("com.jpbrothers.edit.SEND").setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, jpg),
                new Intent(Intent.ACTION_EDIT).setDataAndType(jpg, "image/jpeg")}) {
            Activity a = send(ask, ActivityJPEdit.class);
            idle(500);
            FragmentEditImage editor = editor(a);
            assertNotNull(ask.getAction(), editor);
            assertTrue(editor.isReady());
            assertEquals(jpg, CameraConfig.lastImageUri);
            // Both lastImageUri and lastFilePath must name the shared file.
            assertEquals(jpg.getPath(), CameraConfig.lastFilePath);
        }
    }

    /** The partner flags of a share reach the fields the code names; other camera settings stay as they were. */
    @Test
    public void shareKeepsPartnerFlagsOnly() throws Exception {
        Uri jpg = photo("flags.jpg");
        // Flash and mute are set beforehand, and both must survive the two shares.
        CameraConfig.isFlashOn = true;
        CameraConfig.isMuted = true;
        send(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, jpg)
                .putExtra("isFromFBM", true).putExtra("isFromAi", true), ActivityExternEdit.class);
        // The first share's partner flags must leave video mode on, sound off and location on.
        assertTrue(CameraConfig.isVideoMode);
        assertFalse(CameraConfig.isSoundOn);
        assertTrue(CameraConfig.isLocationEnabled);
        send(new Intent("com.jpbrothers.edit.SEND").setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, jpg)
                .putExtra("isFromNoah", true), ActivityJPEdit.class);
        // The second share, with another partner flag, must turn the same three fields the other
        // way.
        assertFalse(CameraConfig.isVideoMode);
        assertTrue(CameraConfig.isSoundOn);
        assertFalse(CameraConfig.isLocationEnabled);
        assertTrue(CameraConfig.isFlashOn);
        assertTrue(CameraConfig.isMuted);
    }
}
