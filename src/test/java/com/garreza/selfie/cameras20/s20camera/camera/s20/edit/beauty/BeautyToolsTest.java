/*
 * Exercises each beauty edit tool under Robolectric by opening it from home's beauty button and
 * checking the saved picture pixel by pixel. Each test starts from the picture checks() returns
 * and acts as a user would, with strokes, drags, slider moves and taps on undo or redo. It then
 * applies and saves, and compares the result with the reference asJpeg makes from the input. The
 * main looper is paused, so posted work runs only when the test advances it, which is why steps
 * settle or wait before asserting. Native graphics mode lets sameAs and diff see real pixels.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.widget.SeekBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.BlurImageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.DarkCircleView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.FaceLiftView;
import com.jpbrothers.base.ui.StartPointSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The beauty tools as a user reaches them: home's beauty button, a photo, the tool, apply and save. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyToolsTest {

    @Test
    public void blemishBrushSmoothsThePaintedRowUndoRedo() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_beauty", "blur");
        BlurImageView v = view(a, "layout_blur");
        // The view's drawing is kept before and after one stroke; if they match, the brush painted
        // nothing and the undo and redo checks below would prove nothing.
        Bitmap before = drawn(v);
        stroke(v, 0.3f, 0.5f, 0.7f, 0.5f);
        Bitmap painted = drawn(v);
        assertTrue(!painted.sameAs(before));
        // The first stroke brings up undo/redo; a finger on them reaches them only if they are shown.
        tapOnScreen(a, "btn_undo");
        assertTrue("undo restores the pixels", drawn(v).sameAs(before));
        tapOnScreen(a, "btn_redo");
        assertTrue("redo paints them again", drawn(v).sameAs(painted));
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        // The stroke runs from 0.3 to 0.7 across at half height, so the box 0.4–0.6 across and
        // 0.45–0.55 down lies on it and must change by more than 15, while the top-left corner box
        // up to 0.2 is far from it and must stay under 4.
        assertTrue("smoothed where painted", diff(out, ref, 0.4f, 0.45f, 0.6f, 0.55f) > 15);
        assertTrue("untouched elsewhere", diff(out, ref, 0f, 0f, 0.2f, 0.2f) < 4);
    }

    @Test
    public void darkCircleBrushLightensThePaintedRowCompareAndUndo() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_beauty", "dark_circle");
        DarkCircleView v = view(a, "layout_skintone");
        stroke(v, 0.3f, 0.5f, 0.7f, 0.5f);
        stroke(v, 0.3f, 0.3f, 0.7f, 0.3f);
        // After two strokes and one undo, the first stroke is still undoable and the second is
        // redoable, so both flags must be true.
        press(a, "btn_undo");
        assertTrue(v.isUndo() && v.isRedo());
        assertTrue("the original while held", compareShowsOriginal(a, v));
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        assertTrue("changed on the first stroke", diff(out, ref, 0.4f, 0.47f, 0.6f, 0.53f) > 10);
        // The box around 0.3 of the height covers the second stroke's row, which was undone, so
        // only the first stroke reaches the saved picture.
        assertTrue("the undone stroke is gone", diff(out, ref, 0.4f, 0.27f, 0.6f, 0.33f) < 4);
    }

    @Test
    public void bigEyesBulgeOnReleaseWithBalance() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_beauty", "eye");
        SeekBar bar = view(a, "sb_value");
        waitFor(bar::isEnabled);
        // The slider goes off while a change is worked out, so the test waits for it to come back
        // on after each move before the next move or the save.
        slide(bar, 100);
        waitFor(bar::isEnabled);
        slide((StartPointSeekBar) view(a, "sb_balance"), 0.95f);
        waitFor(bar::isEnabled);
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        // The two boxes sit left and right of the middle, 0.3–0.55 down; with a balance of 0.95,
        // left 12 and right 3 would pass both checks below, while 8 and 7 would fail the second.
        double left = diff(out, ref, 0.3f, 0.3f, 0.45f, 0.55f), right = diff(out, ref, 0.55f, 0.3f, 0.7f, 0.55f);
        assertTrue("bulged " + left + "/" + right, left + right > 10);
        assertTrue("balance moves the weight to one eye " + left + "/" + right, Math.abs(left - right) > 5);
        assertTrue("untouched below", diff(out, ref, 0f, 0.8f, 1f, 1f) < 4);
    }

    @Test
    public void noseWarpsLiveAndItsAreaMoves() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_beauty", "nose");
        SeekBar bar = view(a, "sb_value");
        waitFor(bar::isEnabled);
        // The first tap enters move mode so the drags shift the nose areas; the second tap at the
        // end leaves it, so the slider then warps instead of moving.
        tap(a, "btn_move");
        // The two nose areas (around 45%/55%, 64%) dragged down to 85%.
        drag(view(a, "layout_nose"), 0.455f, 0.64f, 0.455f, 0.85f);
        drag(view(a, "layout_nose"), 0.545f, 0.64f, 0.545f, 0.85f);
        tap(a, "btn_move");
        slide(bar, 100);
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        // The areas were dragged to 0.85 of the height, so the warp must show in the box from 0.78
        // to 0.92 down and not around 0.64, where they started.
        assertTrue("warped where the areas went", diff(out, ref, 0.4f, 0.78f, 0.6f, 0.92f) > 10);
        assertTrue("not where they were", diff(out, ref, 0.4f, 0.58f, 0.6f, 0.68f) < 4);
    }

    @Test
    public void smileLiftsTheMouthCornersLive() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_beauty", "smile");
        SeekBar bar = view(a, "sb_value");
        waitFor(bar::isEnabled);
        slide(bar, 100);
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        assertTrue("mouth warped", diff(out, ref, 0.3f, 0.7f, 0.7f, 0.9f) > 10);
        assertTrue("eyes untouched", diff(out, ref, 0f, 0f, 1f, 0.3f) < 4);
    }

    @Test
    public void faceLiftLiquifyByHandThenAutoJawByTheToggle() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_beauty", "facelift");
        FaceLiftView v = view(a, "layout_beauty");
        waitFor(() -> view(a, "sb_value").isEnabled());
        // getStatus is true in the manual liquify mode, which the tool falls into because checks()
        // has no face it can find.
        assertTrue("no face: liquify", v.getStatus());
        drag(v, 0.2f, 0.2f, 0.3f, 0.2f);
        assertTrue(v.isUndo());
        // Undo and then redo must leave the push in place, so the saved picture checked below
        // still holds it.
        press(a, "btn_undo");
        assertTrue(!v.isUndo() && v.isRedo());
        press(a, "btn_redo");
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        assertTrue("pushed by hand", diff(out, ref, 0.15f, 0.12f, 0.35f, 0.28f) > 8);
        // The toggle asks first, then switches to the automatic jaw slimming.
        tap(a, "btn_menu_facelift");
        // The view is looked up again after the menu tap instead of reusing v, so the status read
        // below comes from the tool now shown.
        FaceLiftView v2 = view(a, "layout_beauty");
        waitFor(() -> view(a, "sb_value").isEnabled());
        tap(a, "btn_toggle");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The positive button confirms the switch, and settle lets it finish before the status is
        // read.
        d.findViewById(id(a, "btn_posi")).performClick();
        settle();
        assertTrue("auto", !v2.getStatus());
        slide((SeekBar) view(a, "sb_value"), 100);
        Bitmap jaw = applyAndSave(a);
        // The jaw save is compared with out, the previous save, rather than the input, so only the
        // change made by the automatic mode counts.
        assertTrue("jaw slimmed", diff(jaw, out, 0.2f, 0.6f, 0.8f, 0.95f) > 8);
    }

    // The face path cannot run here: Robolectric's android-all turns FaceDetector's native fft_detect into
    // "return 0" (no shadow, no libFFTEm), so findFaces finds no face even on a drawn one.
    @Test
    public void autoBeautyWithoutAFaceShowsItsDialog() throws Exception {
        FragmentActivity a = open(checks(), "btn_beauty");
        // The picture before the tool opens is kept, so the end of the test can show cancelling
        // left it as it was.
        Bitmap before = CameraConfig.lastBitmap;
        tap(a, "btn_menu_auto_beauty");
        // faceFailDialog is private, so it is read through reflection on the open
        // FragmentAutoBeauty.
        java.lang.reflect.Field f = FragmentAutoBeauty.class.getDeclaredField("faceFailDialog");
        f.setAccessible(true);
        // Face detection runs in the background, then the dialog opens on the main thread.
        for (int i = 0; i < 60 && (f.get(tool(a)) == null || !((Dialog) f.get(tool(a))).isShowing()); i++) {
            settle();
            Thread.sleep(50);
        }
        Dialog d = (Dialog) f.get(tool(a));
        assertTrue("face-detect-failed dialog", d.isShowing());
        d.dismiss();
        settle();
        // Nothing to apply: the user leaves the tool and the picture stays as it was.
        tap(a, "btn_edit_cancel");
        // Cancel removes the tool fragment, so tool(a) turning null marks that the user is back
        // out.
        waitFor(() -> tool(a) == null);
        assertNotNull(CameraConfig.lastBitmap);
        assertEquals(before.getWidth(), CameraConfig.lastBitmap.getWidth());
        // Same width and a whole-picture difference under 1 show lastBitmap still holds the
        // picture from before the tool.
        assertTrue(diff(CameraConfig.lastBitmap, before, 0f, 0f, 1f, 1f) < 1);
    }
}
