/*
 * Drives the editor's filter tool through the real UI under Robolectric, with a paused main looper
 * and native graphics so the preview and the saved JPEG hold real pixels. BeautyRun.open writes
 * the quarters photo to the store and enters the editor from home's filter button. row() scrolls
 * the strip until a named entry is laid out, and grey() judges whether a pixel has lost its
 * colour. The test picks "Ink", cancels it, reopens the strip and applies, then saves. Every check
 * reads either the editor's image view or the decoded saved file.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui.FilterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.id;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.settle;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.tap;
import static com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyRun.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Home's filter edit: a photo opens in the editor on the filter strip; the picked filter is applied and saved. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditFilterTest {

    /** The strip's row of that filter name, scrolled into view as a finger would. */
    static View row(RecyclerView rv, String name) {
        // A recycler only holds the rows it has laid out, so each pass checks the current children
        // and then scrolls on: 40 steps of 150 px search at most 6000 px of strip.
        for (int step = 0; step < 40; step++) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                // The title id is resolved by name through the app's resources, and the cast
                // assumes the strip's context is the FragmentActivity.
                TextView title = rv.getChildAt(i).findViewById(id((FragmentActivity) rv.getContext(), "tv_filter"));
                if (title != null && name.contentEquals(title.getText())) {
                    return rv.getChildAt(i);
                }
            }
            // Settling after each scroll lets the recycler bind the newly exposed rows before the
            // next pass reads them.
            rv.scrollBy(150, 0);
            settle();
        }
        // Null only when the name never showed within the 40 steps; the caller asserts it is not
        // null.
        return null;
    }

    /**
     * Both channel gaps must be under 12: rgb(100,108,115) gives gaps of 8 and 7 and counts as
     * grey, while RED (220,30,30) gives 190 and does not.
     */
    static boolean grey(int c) {
        return Math.abs(Color.red(c) - Color.green(c)) < 12 && Math.abs(Color.green(c) - Color.blue(c)) < 12;
    }

    /** "Ink" has no saturation: picked it greys the preview; cancel drops it; applied, the saved JPEG is grey. */
    @Test
    public void filterEditOpensOnTheStripAndSavesThePickedFilter() throws Exception {
        FragmentActivity a = BeautyRun.open(EditorTest.quarters(), "btn_filter");
        settle();
        assertTrue("the editor opens on the filter strip", EditorTest.tool(a) instanceof FilterFragment);
        View ink = row(view(a, "rv_filter"), "Ink");
        assertNotNull(ink);
        ink.performClick();
        settle();
        // Pixel (10,10) lies in the red quarter, so a grey value there shows the preview already
        // carries the filter before anything is applied.
        assertTrue(grey(EditorTest.shown(a).getPixel(10, 10)));

        tap(a, "btn_edit_cancel");
        // Cancel must close the strip and put the committed picture, lastBitmap, back on screen.
        assertEquals(null, EditorTest.tool(a));
        assertTrue(EditorTest.near(EditorTest.RED, EditorTest.shown(a).getPixel(10, 10)));
        assertEquals(CameraConfig.lastBitmap, EditorTest.shown(a));

        // The menu opens the strip again on the last filter picked.
        tap(a, "btn_menu_filter");
        // No row is tapped again, so the grey save below holds only if the reopened strip still
        // has Ink picked.
        assertTrue(EditorTest.tool(a) instanceof FilterFragment);
        Bitmap saved = BeautyRun.applyAndSave(a);
        // The centres of the four quarters of the 400 × 300 photo, in the same order as the input
        // colours below.
        int[][] points = {{100, 75}, {300, 75}, {100, 225}, {300, 225}};
        int[] input = {EditorTest.RED, EditorTest.GREEN, EditorTest.BLUE, EditorTest.YELLOW};
        for (int i = 0; i < points.length; i++) {
            int p = saved.getPixel(points[i][0], points[i][1]);
            assertTrue("grey " + Integer.toHexString(p), grey(p));
            assertFalse(EditorTest.near(input[i], p));
        }
    }
}
