/*
 * Exercises the body edit tools the same way as the beauty ones, from home's body button through
 * apply and save, using the shared BeautyRun helpers. W and H are the input picture's width and
 * height in pixels, and several checks read pixels at fractions of them. Local helpers add what
 * these tools need: item reaches an entry of the texture list, part crops a view's drawing, handle
 * drags a band handle and reads back the row it marks, and rows compares rows of two pictures
 * through a row mapping. The longer-legs tests rely on handle and rows together to check that only
 * the marked band grows.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.BulgeBreastView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.SkintoneView;
import com.jpbrothers.base.ui.StartPointSeekBar;

import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The body tools as a user reaches them: home's body button, a photo, the tool, apply and save. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BodyToolsTest {

    /**
     * Scrolls the texture list to the position, lets layout run, then waits until a holder exists
     * for it; findViewHolderForAdapterPosition gives null for items not laid out, so returning
     * sooner would throw.
     */
    static View item(FragmentActivity a, int position) throws Exception {
        RecyclerView list = view(a, "list_abs");
        list.scrollToPosition(position);
        settle();
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void absTextureBurnedInWithOpacityAndLockedOneUnlocksAfterTheAd() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_body", "abs");
        item(a, 1).performClick();
        settle();
        item(a, 1).performClick();
        settle();
        // Full opacity makes the texture's effect as strong as it goes, so the centre box, from
        // 0.3 to 0.7 each way, must differ by more than 8.
        slide((SeekBar) view(a, "sb_opacity"), 100);
        Bitmap full = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        double strong = diff(full, ref, 0.3f, 0.3f, 0.7f, 0.7f);
        assertTrue("texture burned in " + strong, strong > 8);
        // A locked item opens the download panel; after it the item is unlocked, kept, and applied.
        tap(a, "btn_menu_abs");
        item(a, 10).performClick();
        settle();
        tap(a, "btn_download");
        // The preference MALElock10 defaults to true here, so the wait ends only once the download
        // step has written false for item 10.
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(a).getBoolean("MALElock10", true));
        settle();
        Bitmap unlocked = applyAndSave(a);
        // Compared with the item-1 save rather than the input, so a difference above 4 shows
        // another texture was applied.
        assertTrue("the unlocked texture applied", diff(unlocked, full, 0.3f, 0.3f, 0.7f, 0.7f) > 4);
    }

    /** The left half of what the view draws over the photo. */
    static Bitmap part(View v, Bitmap b) {
        // p is at's point for the photo's top-left and q for the middle of its bottom edge; with p
        // at (100, 50) and q at (300, 450) the crop is 200 by 400 from (100, 50).
        float[] p = at(v, 0f, 0f), q = at(v, 0.5f, 1f);
        return Bitmap.createBitmap(b, (int) p[0], (int) p[1], (int) (q[0] - p[0]), (int) (q[1] - p[1]));
    }

    /** The overlay's corner handle dragged out stretches it; reshape moves one mesh point; saturation 0 greys it. */
    @Test
    public void absStretchReshapeAndSaturationReachTheSavedPicture() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_body", "abs");
        item(a, 1).performClick();
        settle();
        ControllerView c = view(a, "controller");
        // The first drawing is kept so the drag below can be shown to change it.
        Bitmap placed = drawn(c);
        // The texture starts 0.4 of the width wide, square, in the middle: its bottom-right corner.
        drag(c, 0.7f, 0.5f + 0.2f * W / H, 0.9f, 0.95f);
        Bitmap stretched = drawn(c);
        assertFalse("the drawn overlay stretched", stretched.sameAs(placed));
        item(a, 1).performClick();
        settle();
        // Edit mode switches the next drag from moving the whole overlay to moving one mesh point.
        tap(a, "btn_edit_mode");
        Bitmap before = drawn(c);
        // Reshape moves the corner point alone: the overlay's left part stays as it was.
        drag(c, 0.9f, 0.95f, 0.8f, 0.85f);
        Bitmap reshaped = drawn(c);
        // The drawing must change, yet its left half, cropped by part, must match, so the reshape
        // touched only the corner.
        assertTrue("reshaped at the corner only", !reshaped.sameAs(before) && part(c, reshaped).sameAs(part(c, before)));
        tap(a, "btn_edit_adjust");
        slide((SeekBar) view(a, "sb_saturation"), 0);
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        // The box from 0.75 to 0.85 across lies right of 0.7, the first right edge, so it changes
        // only if the stretch reached the saved picture.
        assertTrue("stretched past the first place", diff(out, ref, 0.75f, 0.55f, 0.85f, 0.65f) > 8);
        assertTrue("the far corner untouched", diff(out, ref, 0f, 0f, 0.25f, 0.2f) < 4);
        int redOverBlue = 0, n = 0;
        // Every third pixel from 0.5 to 0.65 of W and 0.45 to 0.6 of H is sampled, and n counts
        // the samples; a grey pixel has red close to blue.
        for (int y = (int) (H * 0.45f); y < H * 0.6f; y += 3) for (int x = (int) (W * 0.5f); x < W * 0.65f; x += 3, n++) {
            redOverBlue += Color.red(out.getPixel(x, y)) - Color.blue(out.getPixel(x, y));
        }
        // The mean red-over-blue, in integer division, must be under 20, and the box must still
        // differ from the input, so the overlay is there but greyed rather than gone.
        assertTrue("overlay greyed " + redOverBlue / n, redOverBlue / n < 20 && diff(out, ref, 0.5f, 0.45f, 0.65f, 0.6f) > 8);
    }

    @Test
    public void breastBulgeOnReleaseUndoRedo() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_body", "breast");
        BulgeBreastView v = view(a, "layout_breast");
        SeekBar bar = view(a, "sb_value");
        // The bulge is applied on release, and the slider comes back on once it is done, so undo
        // can be checked only after the wait.
        waitFor(bar::isEnabled);
        slide(bar, 100);
        waitFor(bar::isEnabled);
        assertTrue(v.isUndo());
        // A compare touch that the system cancels lets go as a release does: undo still answers.
        touch(view(a, "btn_original"), MotionEvent.ACTION_DOWN, 1, 1);
        touch(view(a, "btn_original"), MotionEvent.ACTION_CANCEL, 1, 1);
        press(a, "btn_undo");
        assertTrue(!v.isUndo() && v.isRedo());
        press(a, "btn_redo");
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        assertTrue("bulged", diff(out, ref, 0f, 0f, 1f, 1f) > 3);
        // The whole picture must change by more than 3 on average while the top-left corner, up to
        // 0.15 each way, stays under 4.
        assertTrue("corner untouched", diff(out, ref, 0f, 0f, 0.15f, 0.15f) < 4);
    }

    /** Hips and waist: a live warp from the slider, moved to one side by the balance. */
    void warpWithBalance(String menu) throws Exception {
        // Opens the given menu, sets the balance to 0.95 before moving the slider to 100, and then
        // checks the two halves of the saved picture.
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_body", menu);
        SeekBar bar = view(a, "sb_value");
        waitFor(bar::isEnabled);
        slide((StartPointSeekBar) view(a, "sb_balance"), 0.95f);
        slide(bar, 100);
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        double left = diff(out, ref, 0f, 0f, 0.5f, 1f), right = diff(out, ref, 0.5f, 0f, 1f, 1f);
        assertTrue(menu + " warped", left + right > 3);
        // The halves must differ by more than 1, so the warp weighs on one side; 2.5 and 1 passes,
        // while 2 and 1.5 fails.
        assertTrue(menu + " balance " + left + "/" + right, Math.abs(left - right) > 1);
    }

    @Test
    public void hipsWarpLiveWithBalance() throws Exception {
        warpWithBalance("pelvis");
    }

    @Test
    public void waistWarpsLiveWithBalance() throws Exception {
        warpWithBalance("waist");
    }

    @Test
    public void skintoneWhitensThePaintedRowUndoRedo() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_body", "skintone");
        // Whitening is chosen first, so the strokes below lighten.
        tap(a, "btn_whitening");
        SkintoneView v = view(a, "layout_skintone");
        stroke(v, 0.2f, 0.5f, 0.8f, 0.5f);
        stroke(v, 0.2f, 0.25f, 0.8f, 0.25f);
        // Two undos remove both strokes, and one redo restores the first, at half height; the row
        // at 0.25 stays undone.
        tapOnScreen(a, "btn_undo");
        tapOnScreen(a, "btn_undo");
        tapOnScreen(a, "btn_redo");
        // The eraser takes the left half of the row back.
        tap(a, "btn_eraser");
        // The eraser runs from 0.1 to 0.35 across on the restored row, so the middle of that row
        // stays whitened.
        stroke(v, 0.1f, 0.5f, 0.35f, 0.5f);
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        assertTrue("erased", diff(out, ref, 0.1f, 0.47f, 0.3f, 0.53f) < 4);
        // The green channel at the picture's centre lies on the restored row and right of the
        // erased part, so it must be more than 10 lighter than the input.
        int lighter = android.graphics.Color.green(out.getPixel(W / 2, H / 2)) - android.graphics.Color.green(ref.getPixel(W / 2, H / 2));
        assertTrue("whiter where painted " + lighter, lighter > 10);
        assertTrue("the undone stroke is gone", diff(out, ref, 0.3f, 0.22f, 0.7f, 0.28f) < 4);
    }

    /**
     * Gives the view's top edge in screen coordinates, the frame in which handle compares the
     * handle with the photo.
     */
    static int screenY(View v) {
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        return l[1];
    }

    /** Mean channel difference of out's rows [y0, y1) from the rows of ref that map names. */
    static double rows(Bitmap out, Bitmap ref, int y0, int y1, IntUnaryOperator map) {
        // sum adds the three channel differences of each sampled pixel, taking every fourth
        // column, and dividing by 3n gives the mean per channel; one pixel off by 6, 3 and 0 gives
        // 9 / 3 = 3.
        long sum = 0;
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = 0; x < W; x += 4, n++) {
            // map turns a row of out into the row of ref it should show, so a stretched picture
            // can be compared with the input.
            int p = out.getPixel(x, y), q = ref.getPixel(x, map.applyAsInt(y));
            sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
        }
        return sum / (3.0 * n);
    }

    /** A user's drag of a band handle to the photo row at fraction fy: the photo row its centre then marks. */
    static int handle(FragmentActivity a, View v, String name, float fy) {
        View h = view(a, name);
        // from is the handle's centre on screen and to is the screen y of photo row fy, found from
        // the view's top plus at's y for that row.
        float from = screenY(h) + h.getHeight() / 2f, to = screenY(v) + at(v, 0, fy)[1];
        touch(h, MotionEvent.ACTION_DOWN, 10, from);
        // Ten move events go from from to to in equal steps, as a finger drags, before the release
        // at the target.
        for (int i = 1; i <= 10; i++) {
            touch(h, MotionEvent.ACTION_MOVE, 10, from + (to - from) * i / 10);
        }
        touch(h, MotionEvent.ACTION_UP, 10, to);
        settle();
        // The handle's centre after the drag is read back as a photo row: with the photo from
        // screen y 100 to 700 and the centre at 280, it is 180 / 600 * H, 0.3 of H.
        return Math.round((screenY(h) + h.getHeight() / 2f - screenY(v) - at(v, 0, 0)[1]) / (at(v, 0, 1)[1] - at(v, 0, 0)[1]) * H);
    }

    @Test
    public void longerLegsStretchTheBandUndoRedo() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_body", "spring");
        SeekBar bar = view(a, "sb_value");
        waitFor(bar::isEnabled);
        // The slider goes to its maximum, and the test then waits for undo to become possible,
        // which marks the stretch as done.
        slide(bar, bar.getMax());
        com.garreza.selfie.cameras20.s20camera.camera.s20.ui.SpringImageView v = view(a, "layout_spring");
        waitFor(v::isUndo);
        tapOnScreen(a, "btn_undo");
        assertTrue("undone", !v.isUndo() && v.isRedo());
        tapOnScreen(a, "btn_redo");
        assertTrue("redone", v.isUndo());
        Bitmap out = applyAndSave(a);
        // Either a new height or a whole-picture change of 3 or more shows the redone stretch
        // reached the saved picture.
        assertFalse("stretched", out.getHeight() == H && diff(out, asJpeg(in), 0f, 0f, 1f, 1f) < 3);
    }

    /** Longer legs: the handles dragged to the rows 0.3 and 0.5 of the photo; the slider stretches that band alone. */
    @Test
    public void longerLegsStretchOnlyTheBandTheHandlesMark() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_body", "spring");
        SeekBar bar = view(a, "sb_value");
        waitFor(bar::isEnabled);
        View v = view(a, "layout_spring");
        int t = handle(a, v, "btn_spring_range_top", 0.3f), b = handle(a, v, "btn_spring_range_bottom", 0.5f);
        // Each handle must land within 3 rows of its target, 0.3 and 0.5 of H.
        assertTrue("the handles moved " + t + "-" + b, Math.abs(t - 0.3 * H) < 3 && Math.abs(b - 0.5 * H) < 3);
        slide(bar, 50);
        Bitmap out = applyAndSave(a), ref = asJpeg(in);
        int extra = out.getHeight() - H;
        // The slider at 50 must grow the band by half its height: with t at 180 and b at 300,
        // extra is 60, give or take 3.
        assertTrue("the band grown by half " + extra, Math.abs(extra - (b - t) / 2) <= 3);
        // Rows above the band, with a margin of 3, must match the input row for row.
        assertTrue("above the band kept", rows(out, ref, 0, t - 3, y -> y) < 4);
        // Below the band, each out row y shows input row y - extra, since the band pushed it down
        // by extra.
        assertTrue("below the band shifted down", rows(out, ref, b + extra + 3, H + extra, y -> y - extra) < 4);
        // Inside the band, out row y maps back to t + (y - t) * (b - t) / (b - t + extra) in
        // integer arithmetic; for t 180, b 300 and extra 60, row 270 maps to 240.
        double band = rows(out, ref, t + 3, b + extra - 3, y -> t + (y - t) * (b - t) / (b - t + extra));
        assertTrue("the band stretched " + band, band < 8);
    }
}
