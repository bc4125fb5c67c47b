/*
 * Drives the camera's filter strip end to end under Robolectric, with native graphics and a paused
 * main looper. Each test opens the camera through the FilterRun helpers, acts on the strip, pack
 * bar, preview or random button, and then checks two things: the filter id stored under
 * "filter_last_id" and the pixels of the preview or of a shot photo. A favourite is written to
 * "filter_favorites" and has to survive a finish and restart. Because the looper is paused, every
 * tap is followed by idle or settle before its effects are read.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.jpbrothers.android.filter.FilterPackLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The camera's filter strip, from the launcher: home, the camera button, then the filter button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FilterStripTest {

    /** Mono (pack basic) has saturation 0: the preview and the saved photo turn to the source's grey. */
    @Test
    public void pickedFilterChangesPreviewAndSavedPhoto() throws Exception {
        FragmentActivity cam = openCamera();
        openStrip(cam);
        tapFilter(cam, "Mono");
        int src = source();
        // The weights sum to 1.0, so grey is a weighted brightness of the source pixel. For pure
        // red (255,0,0) it is round(0.213*255) = round(54.315) = 54, which gives the expected
        // pixel (54,54,54).
        int grey = Math.round(0.213f * Color.red(src) + 0.715f * Color.green(src) + 0.072f * Color.blue(src));
        int expected = Color.rgb(grey, grey, grey);
        // The preview has to be within 3 of the expected grey, as near measures it. hex only
        // formats the failure message.
        assertTrue("preview " + hex(previewPixel(cam)), near(expected, previewPixel(cam), 3));
        // Tapping Mono stores id 303, which is the id the manualFilter test passes in its extra.
        assertEquals(303, prefs(cam).getInt("filter_last_id", -1));

        // Tapping the selected filter again keeps it.
        tapFilter(cam, "Mono");
        // A second tap on the selected row must not clear or toggle the stored id.
        assertEquals(303, prefs(cam).getInt("filter_last_id", -1));

        // shoot takes a picture and returns a pixel of the saved photo, which must carry the same
        // filter as the preview.
        int photo = shoot(cam);
        assertTrue("saved " + hex(photo) + " expected " + hex(expected), near(expected, photo, 4));
        // Without this check, a photo saved unfiltered would pass whenever the source pixel is
        // already close to its own grey.
        assertFalse("the unfiltered picture is not grey", near(src, photo, 20));
    }

    /** The "manualFilter" extra preselects that filter: marked in the strip and applied to the picture. */
    @Test
    public void manualFilterExtraPreselects() throws Exception {
        // The app is launched first, and only then is the camera intent delivered with the extra.
        AppStart.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity.class).putExtra("manualFilter", 303);
        FragmentActivity cam = settle(AppStart.start(intent));
        // The extra alone sets the stored filter, before anything in the strip is tapped.
        assertEquals(303, prefs(cam).getInt("filter_last_id", -1));
        View mono = row(openStrip(cam), "Mono");
        // iv_sel is the row's selection mark, and it must be shown on Mono without a tap.
        assertEquals(View.VISIBLE, mono.findViewById(R.id.iv_sel).getVisibility());
        int preview = previewPixel(cam);
        int photo = shoot(cam);
        // A grey pixel has equal channels, so comparing red to blue within 3 checks for the Mono
        // filter without knowing the source colour.
        assertEquals(Color.red(photo), Color.blue(photo), 3);
        assertEquals(Color.red(preview), Color.blue(preview), 3);
    }

    /** A long press makes a favourite: stored, listed first, and still there when the camera opens again. */
    @Test
    public void favouriteStaysAfterRestart() throws Exception {
        FragmentActivity cam = openCamera();
        openStrip(cam);
        View vivid = row(cam.findViewById(R.id.rv_filter), "Vivid");
        // performLongClick returns true only if a long-click listener handled the press.
        assertTrue(vivid.performLongClick());
        idle(3);
        // Favourites are stored as a string of ids. A single favourite Vivid is just "302".
        assertEquals("302", prefs(cam).getString("filter_favorites", ""));

        // A copy of the first intent carries the same extras into the second camera, so only the
        // stored preferences link the two runs.
        Intent again = new Intent(cam.getIntent());
        cam.finish();
        idle(2);
        FragmentActivity second = settle(AppStart.start(again));
        RecyclerView rv = openStrip(second);
        // The strip may open scrolled to the selected filter, so it is scrolled to the start
        // before the first row is read.
        rv.scrollToPosition(0);
        idle(2);
        TextView first = firstRowTitle(rv);
        // Favourites are listed ahead of every pack, so Vivid must now be the first filter row.
        assertEquals("Vivid", first.getText().toString());
        // This relies on tv_filter being a direct child of the row view.
        View row = (View) first.getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_favor).getVisibility());

        // A second long press removes it again.
        assertTrue(row.performLongClick());
        idle(3);
        // Removing the only favourite leaves an empty string, not a missing key.
        assertEquals("", prefs(second).getString("filter_favorites", ""));
    }

    /** The pack bar scrolls the strip to the pack's first filter; the empty favourites pack explains itself. */
    @Test
    public void packBarJumpsToPack() throws Exception {
        FragmentActivity cam = openCamera();
        RecyclerView rv = openStrip(cam);
        RecyclerView packs = cam.findViewById(R.id.rv_pack);
        // The pack bar needs layout passes before its children exist for tapPack to search.
        idle(2);
        tapPack(packs, "Yummy");
        // After a jump, the pack's first filter must be the first fully visible row.
        assertEquals("Fresh", firstRowTitle(rv).getText().toString());
        tapPack(packs, "Basic");
        assertEquals("Original", firstRowTitle(rv).getText().toString());

        // The favourites pack is empty at this point, so tapping it shows the explanation in the
        // camera's own toast view instead of scrolling.
        tapPack(packs, "Favorite");
        TextView toast = cam.findViewById(R.id.toast_tv);
        assertNotNull("the camera's toast", toast);
        assertEquals(cam.getString(R.string.filter_favor_explain_way), toast.getText().toString());
    }

    /** Swiping left on the preview moves to the next filter, right back to the previous one. */
    @Test
    public void swipeChangesFilter() throws Exception {
        FragmentActivity cam = openCamera();
        View touch = cam.findViewById(R.id.layout_touch);
        // Swipes run across the vertical middle of the touch layer. Going from 90% to 10% of the
        // width is a leftward swipe.
        float y = touch.getHeight() / 2f;
        float w = touch.getWidth();
        int start = prefs(cam).getInt("filter_last_id", -1);
        // The first swipes may only close the swipe guide.
        for (int i = 0; i < 3 && prefs(cam).getInt("filter_last_id", -1) == start; i++) {
            swipe(cam, w * 0.9f, y, w * 0.1f, y);
        }
        int next = prefs(cam).getInt("filter_last_id", -1);
        assertNotEquals(start, next);
        // Guides are closed so the reverse swipe reaches the filter logic.
        closeGuides(cam);
        swipe(cam, w * 0.1f, y, w * 0.9f, y);
        // One right swipe must return exactly to the starting id, which shows the order is
        // symmetric.
        assertEquals(start, prefs(cam).getInt("filter_last_id", -1));
    }

    /** The random button applies another filter to the preview. */
    @Test
    public void randomButtonAppliesAFilter() throws Exception {
        FragmentActivity cam = openCamera();
        int start = prefs(cam).getInt("filter_last_id", -1);
        // A random pick may repeat the current filter, so the button is tapped up to ten times
        // until the stored id differs.
        for (int i = 0; i < 10 && prefs(cam).getInt("filter_last_id", -1) == start; i++) {
            AppStart.tap(cam, "btn_random");
            idle(2);
        }
        int picked = prefs(cam).getInt("filter_last_id", -1);
        assertNotEquals(start, picked);
        int[] pixel = {source()};
        // The picked filter is applied at strength 1f to a one-element array holding the source
        // pixel. apply overwrites pixel[0] with the expected preview colour.
        FilterPackLoader.INSTANCE.findFilter(picked).createFilter(1f).apply(pixel);
        assertTrue("preview " + hex(previewPixel(cam)) + " for filter " + picked, near(pixel[0], previewPixel(cam), 3));
    }

    /** In Korea the strip starts with the store tile, which opens the store; so does a filter not bought. */
    @Test
    @Config(qualifiers = "ko-rKR")
    public void storeTileOpensStore() throws Exception {
        FragmentActivity cam = openCamera();
        RecyclerView rv = openStrip(cam);
        rv.scrollToPosition(0);
        idle(2);
        View store = cam.findViewById(R.id.btn_store);
        assertNotNull("store tile", store);
        store.performClick();
        idle(2);
        // getNextStartedActivity returns the next recorded intent and removes it, so the later
        // call sees only the Brooklyn tap.
        Intent started = Shadows.shadowOf(cam).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(cam.getPackageName() + ".store.StoreActivity", started.getComponent().getClassName());

        // A filter of a pack not bought is not applied: the store opens instead.
        int selected = prefs(cam).getInt("filter_last_id", -1);
        tapFilter(cam, "Brooklyn");
        started = Shadows.shadowOf(cam).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(cam.getPackageName() + ".store.StoreActivity", started.getComponent().getClassName());
        // The stored filter is unchanged, so the tap only opened the store.
        assertEquals(selected, prefs(cam).getInt("filter_last_id", -1));
    }

    /**
     * Returns the title of the first row that has a tv_filter. Scanning starts at the first
     * completely visible position, so a half-hidden row at the edge is skipped. Rows without that
     * view, such as the store tile, are passed over. It throws if no filter row is on screen.
     */
    private static TextView firstRowTitle(RecyclerView rv) throws Exception {
        idle(2);
        LinearLayoutManager manager = (LinearLayoutManager) rv.getLayoutManager();
        for (int p = manager.findFirstCompletelyVisibleItemPosition(); p <= manager.findLastVisibleItemPosition(); p++) {
            View view = manager.findViewByPosition(p);
            TextView title = view == null ? null : view.findViewById(R.id.tv_filter);
            if (title != null) {
                return title;
            }
        }
        throw new AssertionError("no filter row shown");
    }

    /**
     * Taps the pack whose tv_pack text equals the name, searching only children that are currently
     * attached. If none matches, it scrolls the bar 200 pixels right and searches once more. A
     * pack further off-screen than that is reported as missing.
     */
    private static void tapPack(RecyclerView packs, String name) throws Exception {
        for (int i = 0; i < packs.getChildCount(); i++) {
            TextView title = packs.getChildAt(i).findViewById(R.id.tv_pack);
            if (name.contentEquals(title.getText())) {
                packs.getChildAt(i).performClick();
                idle(3);
                return;
            }
        }
        packs.scrollBy(200, 0);
        idle(1);
        for (int i = 0; i < packs.getChildCount(); i++) {
            TextView title = packs.getChildAt(i).findViewById(R.id.tv_pack);
            if (name.contentEquals(title.getText())) {
                packs.getChildAt(i).performClick();
                idle(3);
                return;
            }
        }
        throw new AssertionError("no pack " + name);
    }
}
