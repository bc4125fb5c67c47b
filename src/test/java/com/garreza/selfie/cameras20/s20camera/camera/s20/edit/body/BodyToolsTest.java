package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.BulgeBreastView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.SkintoneView;
import com.jpbrothers.base.ui.StartPointSeekBar;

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
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(a).getBoolean("MALElock10", true));
        settle();
        Bitmap unlocked = applyAndSave(a);
        assertTrue("the unlocked texture applied", diff(unlocked, full, 0.3f, 0.3f, 0.7f, 0.7f) > 4);
    }

    @Test
    public void breastBulgeOnReleaseUndoRedo() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_body", "breast");
        BulgeBreastView v = view(a, "layout_breast");
        SeekBar bar = view(a, "sb_value");
        waitFor(bar::isEnabled);
        slide(bar, 100);
        waitFor(bar::isEnabled);
        assertTrue(v.isUndo());
        press(a, "btn_undo");
        assertTrue(!v.isUndo() && v.isRedo());
        press(a, "btn_redo");
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        assertTrue("bulged", diff(out, ref, 0f, 0f, 1f, 1f) > 3);
        assertTrue("corner untouched", diff(out, ref, 0f, 0f, 0.15f, 0.15f) < 4);
    }

    /** Hips and waist: a live warp from the slider, moved to one side by the balance. */
    void warpWithBalance(String menu) throws Exception {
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
        tap(a, "btn_whitening");
        SkintoneView v = view(a, "layout_skintone");
        stroke(v, 0.2f, 0.5f, 0.8f, 0.5f);
        stroke(v, 0.2f, 0.25f, 0.8f, 0.25f);
        press(a, "btn_undo");
        press(a, "btn_undo");
        press(a, "btn_redo");
        // The eraser takes the left half of the row back.
        tap(a, "btn_eraser");
        stroke(v, 0.1f, 0.5f, 0.35f, 0.5f);
        Bitmap out = applyAndSave(a);
        Bitmap ref = asJpeg(in);
        assertTrue("erased", diff(out, ref, 0.1f, 0.47f, 0.3f, 0.53f) < 4);
        int lighter = android.graphics.Color.green(out.getPixel(W / 2, H / 2)) - android.graphics.Color.green(ref.getPixel(W / 2, H / 2));
        assertTrue("whiter where painted " + lighter, lighter > 10);
        assertTrue("the undone stroke is gone", diff(out, ref, 0.3f, 0.22f, 0.7f, 0.28f) < 4);
    }

    @Test
    public void longerLegsStretchTheBandUndoRedo() throws Exception {
        Bitmap in = checks();
        FragmentActivity a = openTool(in, "btn_body", "spring");
        SeekBar bar = view(a, "sb_value");
        waitFor(bar::isEnabled);
        slide(bar, bar.getMax());
        com.garreza.selfie.cameras20.s20camera.camera.s20.ui.SpringImageView v = view(a, "layout_spring");
        waitFor(v::isUndo);
        press(a, "btn_undo");
        assertTrue("undone", !v.isUndo() && v.isRedo());
        press(a, "btn_redo");
        assertTrue("redone", v.isUndo());
        Bitmap out = applyAndSave(a);
        assertFalse("stretched", out.getHeight() == H && diff(out, asJpeg(in), 0f, 0f, 1f, 1f) < 3);
    }
}
