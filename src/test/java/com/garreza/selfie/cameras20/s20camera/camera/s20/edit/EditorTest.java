/*
 * Drives the photo editor as it is reached from the gallery, under Robolectric with a paused main
 * looper and native graphics. Each test builds a synthetic bitmap (colour quarters, two-pixel
 * stripes or plain grey) and passes it to openEditor. That call goes through BeautyRun.open, which
 * stores the bitmap as photo.jpg and taps through to the editor, and then waits for the album
 * viewer to decode it. Tools are tapped by resource-id name and the looper is settled after each
 * step. applyAndSave then commits the edit and decodes the written JPEG. The static CameraConfig
 * fields carry state between the app and the tests: lastBitmap is the committed picture and
 * lastSavedPath is set by a save.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun;
import com.jpbrothers.base.ui.StartPointSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.editor;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.id;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.settle;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.tap;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.touch;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.view;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The photo editor as a user reaches it: home, gallery, a photo; each tool applied, then saved. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * The size of every synthetic photo here, the same as BeautyRun's W and H, so fractions and
     * pixel positions agree.
     */
    static final int W = 400, H = 300;
    /**
     * Each colour is more than 40 away from the others in at least one channel, so near() still
     * tells them apart after JPEG compression; GREY is the plain background that a stamp or
     * sticker must stand out from.
     */
    static final int RED = Color.rgb(220, 30, 30), GREEN = Color.rgb(30, 200, 30), BLUE = Color.rgb(30, 30, 220),
            YELLOW = Color.rgb(230, 220, 30), GREY = Color.rgb(40, 40, 40);

    /** Four plain quarters: red, green / blue, yellow. */
    static Bitmap quarters() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The halves pick the quarter: (10,10) is RED, (300,75) GREEN, (100,225) BLUE and
                // (300,225) YELLOW.
                b.setPixel(x, y, y < H / 2 ? (x < W / 2 ? RED : GREEN) : (x < W / 2 ? BLUE : YELLOW));
            }
        }
        return b;
    }

    /** The photo put in the phone's store, then home, gallery and the photo tapped: the album with its editor. */
    static FragmentActivity openEditor(Bitmap photo) throws Exception {
        // BeautyRun.open has already waited for the editor to be ready and for lastBitmap to be
        // set.
        FragmentActivity album = BeautyRun.open(photo, "btn_gallery");
        // The editor takes the photo once the viewer has decoded it.
        waitFor(() -> detail(album) != null && detail(album).getCurrentBitmap() != null);
        return album;
    }

    static com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.FragmentAlbumDetail detail(Activity a) {
        // Null when no fragment has that tag; a fragment of another type fails the cast.
        return (com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.FragmentAlbumDetail)
                ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("frag_album_detail");
    }

    /** The open tool or panel of the editor, or null. */
    static Fragment tool(Activity a) {
        Fragment e = editor(a);
        Fragment t = e.getChildFragmentManager().findFragmentByTag(FragmentEditImage.TAG_TOOL);
        // A tool under TAG_TOOL wins, otherwise a panel under TAG_PANEL counts as open too, so
        // panels close like tools; BeautyRun.tool looks at TAG_TOOL only.
        return t != null ? t : e.getChildFragmentManager().findFragmentByTag(FragmentEditImage.TAG_PANEL);
    }

    /** Apply, wait for the tool to close, then save: the JPEG written. */
    static Bitmap applyAndSave(Activity a) throws Exception {
        tap(a, "btn_edit_apply");
        waitFor(() -> tool(a) == null);
        // Cleared before the tap so that the wait below cannot pass on the path of an earlier
        // save.
        CameraConfig.lastSavedPath = null;
        tap(a, "btn_edit_save");
        waitFor(() -> CameraConfig.lastSavedPath != null);
        File saved = new File(CameraConfig.lastSavedPath);
        // An empty file would decode to null, so its length is asserted before decoding.
        assertTrue(saved.length() > 0);
        return BitmapFactory.decodeFile(saved.getAbsolutePath());
    }

    static Bitmap shown(Activity a) {
        // The image view must hold a BitmapDrawable, or the cast throws.
        return ((BitmapDrawable) ((ImageView) view(a, "iv_edit_image")).getDrawable()).getBitmap();
    }

    static boolean near(int c1, int c2) {
        // Each channel must differ by less than 40: RED against rgb(250,60,10) gives 30, 30 and 20
        // and is near; against GREY it gives 180 and is not.
        return Math.abs(Color.red(c1) - Color.red(c2)) < 40 && Math.abs(Color.green(c1) - Color.green(c2)) < 40
                && Math.abs(Color.blue(c1) - Color.blue(c2)) < 40;
    }

    @Test
    public void editorOpensOnThePhotoWithEveryTool() throws Exception {
        FragmentActivity album = openEditor(quarters());
        assertEquals(W, CameraConfig.lastBitmap.getWidth());
        assertTrue(CameraConfig.editImagePath.endsWith("photo.jpg"));
        assertTrue(near(RED, shown(album).getPixel(10, 10)));
        String[] tools = {"adjust", "crop", "rotate", "tilt", "mosaic", "stamp", "sticker", "auto_beauty", "facelift",
                "eye", "nose", "smile", "dark_circle", "blur", "abs", "waist", "breast", "pelvis", "skintone", "spring"};
        // Every tool must open from its "btn_menu_" entry, close on cancel and leave the menu bar
        // visible.
        for (String t : tools) {
            tap(album, "btn_menu_" + t);
            assertNotNull(t + " opens", tool(album));
            tap(album, "btn_edit_cancel");
            assertEquals(t + " closes", null, tool(album));
            assertEquals(View.VISIBLE, view(album, "layout_edit_menu").getVisibility());
        }
        // Back leaves a tool without applying it.
        Bitmap before = CameraConfig.lastBitmap;
        // The turn is made but never applied, so back must drop it and leave lastBitmap the same
        // object as before.
        tap(album, "btn_menu_rotate");
        tap(album, "btn_rotate_cw");
        album.onBackPressed();
        settle();
        assertEquals(null, tool(album));
        assertEquals(before, CameraConfig.lastBitmap);
        // Back closes only the tool; the editor itself stays ready.
        assertTrue(editor(album).isReady());
    }

    @Test
    public void adjustSlidersChangeResetFoldAndSave() throws Exception {
        FragmentActivity album = openEditor(quarters());
        tap(album, "btn_menu_adjust");
        String[] bars = {"sb_brightness", "sb_contrast", "sb_vibrance", "sb_white_balance", "sb_saturation", "sb_noise", "sb_vinet"};
        String[] resets = {"btn_brightness", "btn_contrast", "btn_vibrance", "btn_white_balance", "btn_saturation", "btn_noise", "btn_vinet"};
        // bars and resets are paired by index, so each reset button is checked against its own
        // slider.
        for (int i = 0; i < bars.length; i++) {
            StartPointSeekBar bar = view(album, bars[i]);
            bar.setValue(60, true);
            settle();
            Bitmap changed = shown(album);
            boolean differs = false;
            // Samples row 5 every 20 px from x = 5, which gives 20 points, and stops at the first
            // pixel that differs from the committed picture.
            for (int x = 5; x < W && !differs; x += 20) {
                differs = changed.getPixel(x, 5) != CameraConfig.lastBitmap.getPixel(x, 5);
            }
            assertTrue(bars[i] + " changes the picture", differs);
            tap(album, resets[i]);
            assertEquals(bars[i] + " reset", 0, bar.getProgress());
            // After a reset the shown picture is the committed one again, so no slider's effect
            // lingers into the next.
            assertEquals(CameraConfig.lastBitmap, shown(album));
        }
        View panel = view(album, "layout_adjust");
        int open = panel.getHeight();
        tap(album, "btn_adjust_close");
        // A measure pass and an idle looper let the fold take effect before the panel's height is
        // read.
        album.getWindow().getDecorView().measure(0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue("the panel folds", panel.getLayoutParams().height != open);
        ((StartPointSeekBar) view(album, "sb_brightness")).setValue(60, true);
        Bitmap saved = applyAndSave(album);
        int before = RED, after = saved.getPixel(50, 50);
        // (50,50) lies in the red quarter, whose green channel starts at 30, so the saved pixel
        // needs a green value above 70.
        assertTrue("brighter", Color.green(after) > Color.green(before) + 40);
    }

    @Test
    public void cropToSquare() throws Exception {
        FragmentActivity album = openEditor(quarters());
        tap(album, "btn_menu_crop");
        tap(album, "btn_ratio_insta_1x1");
        Bitmap saved = applyAndSave(album);
        assertEquals(saved.getWidth(), saved.getHeight());
        // A square cut from 400 × 300 cannot be wider than the short side of 300 and must keep
        // more than half of it, so more than 150.
        assertTrue(saved.getWidth() <= H && saved.getWidth() > H / 2);
        // A second tap on a ratio turns it: 16:9, then 9:16.
        tap(album, "btn_menu_crop");
        tap(album, "btn_ratio_16x9");
        tap(album, "btn_ratio_16x9");
        Bitmap tall = applyAndSave(album);
        // Turned 16:9 is tall: height over width is about 1.78, within 0.05.
        assertEquals(16f / 9f, (float) tall.getHeight() / tall.getWidth(), 0.05f);
        // With free chosen in between, 16:9 opens unturned again.
        tap(album, "btn_menu_crop");
        tap(album, "btn_ratio_16x9");
        tap(album, "btn_ratio_free");
        tap(album, "btn_ratio_16x9");
        Bitmap wide = applyAndSave(album);
        // Unturned 16:9 is wide: height over width is 9/16 = 0.5625.
        assertEquals(9f / 16f, (float) wide.getHeight() / wide.getWidth(), 0.05f);
    }

    /** The quarters in the editor, turned clockwise with the rotate tool and applied. */
    static FragmentActivity rotatedClockwise() throws Exception {
        FragmentActivity album = openEditor(quarters());
        tap(album, "btn_menu_rotate");
        tap(album, "btn_rotate_cw");
        tap(album, "btn_edit_apply");
        // Waiting for the tool to close ensures lastBitmap already holds the turned picture when
        // callers read it.
        waitFor(() -> tool(album) == null);
        return album;
    }

    @Test
    public void rotateTurnsThePixelsAndUndoGoesBack() throws Exception {
        FragmentActivity album = rotatedClockwise();
        Bitmap turned = CameraConfig.lastBitmap;
        // A quarter turn swaps the sides, so 400 × 300 becomes 300 × 400.
        assertEquals(H, turned.getWidth());
        assertEquals(W, turned.getHeight());
        // Clockwise: the lower left (blue) comes to the upper left.
        assertTrue(near(BLUE, turned.getPixel(10, 10)));
        tap(album, "btn_edit_undo");
        assertEquals(W, CameraConfig.lastBitmap.getWidth());
        tap(album, "btn_menu_rotate");
        // The flip is applied to the unturned picture after undo; the upper right green quarter
        // lands at (10,10).
        tap(album, "btn_flip_left");
        Bitmap saved = applyAndSave(album);
        assertEquals(W, saved.getWidth());
        assertTrue(near(GREEN, saved.getPixel(10, 10)));
    }

    @Test
    public void tiltStraightensThePicture() throws Exception {
        FragmentActivity album = openEditor(quarters());
        tap(album, "btn_menu_tilt");
        StartPointSeekBar bar = view(album, "sb_value");
        bar.setValue(30, true);
        settle();
        Bitmap saved = applyAndSave(album);
        // Straightening turns and zooms the picture but keeps its width.
        assertEquals(W, saved.getWidth());
        // Turned and zoomed to fill: the upper edge no longer runs straight along the red/green line.
        int changed = 0;
        for (int x = 0; x < W; x += 10) {
            // Row 130 lies 20 px above the boundary at 150; of the 40 samples, more than 3 must
            // have lost their quarter's colour.
            if (!near(saved.getPixel(x, H / 2 - 20), x < W / 2 ? RED : GREEN)) changed++;
        }
        assertTrue("straightened", changed > 3);
    }

    /** Stripes two pixels wide: pixelation makes them plain blocks. */
    static Bitmap stripes() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // (x / 2) % 2 makes columns 0–1 black, 2–3 white and so on: a light/dark change every two
        // pixels.
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) b.setPixel(x, y, (x / 2) % 2 == 0 ? Color.BLACK : Color.WHITE);
        return b;
    }

    /** Light/dark changes along 40 pixels of a row: about 20 on the stripes, a few on blocks. */
    static int changes(Bitmap b, int cx, int cy) {
        int n = 0;
        // Compares x with x + 1 for x from cx − 20 to cx + 19, reading up to cx + 20, so both ends
        // must stay inside the bitmap; the green channel above 128 stands for light.
        for (int x = cx - 20; x < cx + 20; x++) {
            if ((Color.green(b.getPixel(x, cy)) > 128) != (Color.green(b.getPixel(x + 1, cy)) > 128)) n++;
        }
        return n;
    }

    @Test
    public void mosaicBrushUndoRedoAndSave() throws Exception {
        FragmentActivity album = openEditor(stripes());
        tap(album, "btn_menu_mosaic");
        View mosaic = view(album, "layout_mosaic");
        // The stroke runs 40 view pixels through the centre of the mosaic view, along one row.
        float cx = mosaic.getWidth() / 2f, cy = mosaic.getHeight() / 2f;
        touch(mosaic, MotionEvent.ACTION_DOWN, cx - 20, cy);
        touch(mosaic, MotionEvent.ACTION_MOVE, cx + 20, cy);
        touch(mosaic, MotionEvent.ACTION_UP, cx + 20, cy);
        settle();
        com.garreza.selfie.cameras20.s20camera.camera.s20.ui.MosaicImageView m = (com.garreza.selfie.cameras20.s20camera.camera.s20.ui.MosaicImageView) mosaic;
        assertTrue(m.isUndo());
        // Undo and redo react to the touch itself, so a lone ACTION_UP is the press here.
        touch(view(album, "btn_undo"), MotionEvent.ACTION_UP, 1, 1);
        assertTrue(!m.isUndo() && m.isRedo());
        touch(view(album, "btn_redo"), MotionEvent.ACTION_UP, 1, 1);
        assertTrue(m.isUndo());
        Bitmap saved = applyAndSave(album);
        assertTrue("pixelated in the middle", changes(saved, W / 2, H / 2) < 8);
        // (30,20) lies far from the stroke, so the stripes there must stay sharp, with more than
        // 15 changes.
        assertTrue("sharp at the edge", changes(saved, 30, 20) > 15);
    }

    /** A plain dark grey photo in the editor, the tool of that menu entry open. */
    static FragmentActivity openOnGrey(String menu) throws Exception {
        Bitmap plain = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // A plain colour makes any pixel not near GREY evidence of the stamp or sticker.
        plain.eraseColor(GREY);
        FragmentActivity album = openEditor(plain);
        tap(album, "btn_menu_" + menu);
        return album;
    }

    /** The list of that id, once it shows more than n entries. */
    static RecyclerView list(Activity a, String name, int n) throws InterruptedException {
        RecyclerView list = view(a, name);
        // Entries are bound in the background, so the wait lasts until more than n children are
        // laid out.
        waitFor(() -> list.getChildCount() > n);
        return list;
    }

    @Test
    public void dateStampDrawnOnTheSavedPicture() throws Exception {
        FragmentActivity album = openOnGrey("stamp");
        RecyclerView list = list(album, "rv_logo", 1);
        // Needs at least two entries laid out, which the wait for more than one ensures, and taps
        // the frame of the second.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(id(album, "frame_container")).performClick();
        settle();
        Bitmap saved = applyAndSave(album);
        int marked = 0;
        // Scans the lower right ninth every 2 px, about 50 × 67 samples, and needs more than 20 of
        // them changed.
        for (int y = H * 2 / 3; y < H; y += 2) for (int x = W * 2 / 3; x < W; x += 2) {
            if (!near(saved.getPixel(x, y), GREY)) marked++;
        }
        assertTrue("a stamp at the lower right", marked > 20);
    }

    @Test
    public void stickerAddedMovedFadedAndBurnedIn() throws Exception {
        FragmentActivity album = openOnGrey("sticker");
        RecyclerView list = list(album, "rv_sticker_list", 0);
        list.getChildAt(0).performClick();
        settle();
        android.view.ViewGroup layer = view(album, "ly_edit_sticker");
        com.jpbrothers.android.sticker.view.StickerView stickers = (com.jpbrothers.android.sticker.view.StickerView) layer.getChildAt(0);
        assertEquals(1, stickers.getStickerCount());
        float cx = stickers.getWidth() / 2f, cy = stickers.getHeight() / 2f;
        touch(stickers, MotionEvent.ACTION_DOWN, cx, cy);
        // The drag moves left by a quarter of the view's width from its centre, so the sticker
        // ends in the left half.
        touch(stickers, MotionEvent.ACTION_MOVE, cx - stickers.getWidth() / 4f, cy);
        touch(stickers, MotionEvent.ACTION_UP, cx - stickers.getWidth() / 4f, cy);
        ((StartPointSeekBar) view(album, "sb_alpha")).setValue(50, true);
        settle();
        // Alpha 50 out of 100 maps to about half of 255, so 127 within 3.
        assertTrue(Math.abs(stickers.getCurAlpha() - 127) < 3);
        Bitmap saved = applyAndSave(album);
        int left = 0, right = 0;
        // Every third pixel is counted as left or right of the middle, but only when it is not
        // near GREY.
        for (int y = 0; y < H; y += 3) for (int x = 0; x < W; x += 3) {
            if (!near(saved.getPixel(x, y), GREY)) {
                if (x < W / 2) left++; else right++;
            }
        }
        assertTrue("burned in, moved to the left", left > 20 && left > right);
    }

    @Test
    public void saveWritesTheStoreAndShareCarriesTheSavedPicture() throws Exception {
        FragmentActivity album = openEditor(quarters());
        tap(album, "btn_menu_rotate");
        tap(album, "btn_rotate_cw");
        Bitmap saved = applyAndSave(album);
        assertEquals(H, saved.getWidth());
        File file = new File(CameraConfig.lastSavedPath);
        // One row must carry exactly the saved file's path in its DATA column.
        try (Cursor c = album.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            assertEquals("in the media store", 1, c.getCount());
        }
        Fragment save = album.getSupportFragmentManager().findFragmentByTag(SaveFragment.TAG);
        assertNotNull("the save screen", save);
        save.getView().findViewById(id(album, "btn_share")).performClick();
        settle();
        ShareFragment share = (ShareFragment) album.getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        assertNotNull("the share sheet", share);
        android.view.ViewGroup apps = view(album, "layout_app_1");
        waitFor(() -> apps.getChildCount() > 0);
        // Waits for the share apps to be laid out, then taps the last one; the started intent is
        // read back from Robolectric.
        apps.getChildAt(apps.getChildCount() - 1).performClick();
        settle();
        android.content.Intent sent = Shadows.shadowOf(album).getNextStartedActivity();
        assertNotNull("a share intent", sent);
        // A chooser wraps the real share intent, which is unwrapped here.
        if (android.content.Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        }
        android.net.Uri stream = sent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertNotNull(stream);
        String path = "file".equals(stream.getScheme()) ? stream.getPath() : null;
        // A file URI gives the path directly; otherwise the content URI is resolved to its DATA
        // column, and try-with-resources tolerates the null cursor of the file case.
        try (Cursor c = path != null ? null : album.getContentResolver().query(stream, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) path = c.getString(0);
        }
        assertEquals("the saved picture is shared", file.getAbsolutePath(), path);
    }

    @Test
    public void undoCompareAndExitConfirm() throws Exception {
        FragmentActivity album = rotatedClockwise();
        View compare = view(album, "btn_edit_compare");
        touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
        // While compare is held the unturned original, width W, is shown; on release the turned
        // one, width H, comes back.
        assertEquals("the original while held", W, shown(album).getWidth());
        touch(compare, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(H, shown(album).getWidth());
        // With an applied edit pending, back asks through a dialog before leaving.
        album.onBackPressed();
        settle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("exit asks first", dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(id(album, "btn_nega")).performClick();
        settle();
        assertTrue("no keeps the edit", !dialog.isShowing() && editor(album).isReady());
        // The negative answer keeps the turned picture committed.
        assertEquals(H, CameraConfig.lastBitmap.getWidth());
        album.onBackPressed();
        settle();
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id(album, "btn_posi")).performClick();
        settle();
        // After the positive answer the editor counts as closed once it is either no longer ready
        // or hidden.
        assertTrue("the editor closes", !editor(album).isReady() || editor(album).isHidden());
    }
}
