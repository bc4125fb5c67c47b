/*
 * Covers the album's folder sheet, the photo/video switch, per-month select-all, sharing checked
 * items, and loading further pages. Tests seed photos and videos with AlbumRun, open the album
 * from home, and drive its views directly. Where loading runs in the background, they idle the
 * paused looper in bounded loops and then wait on the expected names. Two helpers lay out the
 * folder sheet's list and read a row as "name:count".
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.ShareFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.AlbumRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Folder sheet, photo/video switch, section select-all, share, paging. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumModesTest {

    /**
     * Returns the folder sheet's list once its adapter has rows. It measures and lays the list out
     * at a fixed 480 by 800 size so RecyclerView binds view holders.
     * findViewHolderForAdapterPosition returns null for rows that were never laid out.
     */
    static RecyclerView folderList(ActivityAlbum album) throws Exception {
        AlbumFolderFragment sheet = (AlbumFolderFragment) fragment(album, AlbumFolderFragment.class);
        assertNotNull(sheet);
        RecyclerView list = sheet.getView().findViewById(R.id.lv_folder);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Reads a row as "folder:count", such as "Trip:1". It throws if the position has no bound view
     * holder.
     */
    static String folderRow(RecyclerView list, int i) {
        View row = list.findViewHolderForAdapterPosition(i).itemView;
        return ((TextView) row.findViewById(R.id.tv_folder)).getText() + ":" + ((TextView) row.findViewById(R.id.tv_folder_count)).getText();
    }

    @Test
    public void folderSheetListsBucketsAndPickingOneReloadsGrid() throws Exception {
        photo("Camera", "c1", MARCH);
        photo("Camera", "c2", MARCH + 60);
        photo("Trip", "t1", JANUARY);
        ActivityAlbum album = openFromHome();
        tap(album, "btn_title_header");
        RecyclerView list = folderList(album);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(folderRow(list, i));
        // Row 0 is the all-folders entry, holding the total of 3.
        assertEquals(album.getString(R.string.album_all) + ":3", rows.get(0));
        // Bucket order is not fixed, so rows 1 and 2 are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("Camera:2", "Trip:1")), new HashSet<>(rows.subList(1, 3)));

        int trip = rows.indexOf("Trip:1");
        // The click goes to the row's btn_background, which is the view holding the listener.
        list.findViewHolderForAdapterPosition(trip).itemView.findViewById(R.id.btn_background).performClick();
        settle();
        // A hundred idles with 10 ms sleeps give the background reload time before the bounded
        // wait.
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        waitFor(() -> names(album).equals(Arrays.asList("t1")));
        assertEquals("Trip", ((TextView) album.findViewById(R.id.tv_title_header)).getText().toString());
    }

    @Test
    public void folderRowMarkedByLongPressIsRemovedOnConfirm() throws Exception {
        photo("Camera", "c1", MARCH);
        photo("Trip", "t1", JANUARY);
        ActivityAlbum album = openFromHome();
        tap(album, "btn_title_header");
        RecyclerView list = folderList(album);
        // The bucket order is not fixed, so the Trip row is found at position 1 or 2.
        int trip = folderRow(list, 1).startsWith("Trip") ? 1 : 2;
        View button = list.findViewHolderForAdapterPosition(trip).itemView.findViewById(R.id.btn_background);
        button.performLongClick();
        button.performClick();
        settle();

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_posi).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog drops the marked bucket from the list, leaving the all-folders row
        // and Camera.
        assertEquals(2, list.getAdapter().getItemCount());
        // Removing a folder from the sheet leaves its files on disk.
        assertTrue(new java.io.File(dir("Trip"), "t1.jpg").exists());
    }

    @Test
    public void switchShowsVideosWithTheirLength() throws Exception {
        photo("Camera", "still", MARCH);
        // 125,000 ms is 125 s, shown as 02:05.
        video("Camera", "clip", MARCH + 60, 125_000);
        ActivityAlbum album = openFromHome();
        // The album starts in photo mode, so the video is left out.
        assertEquals(Arrays.asList("still"), names(album));

        tap(album, "btn_mode_switch");
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        waitFor(() -> names(album).equals(Arrays.asList("clip")));
        View cell = row(album, cells(album).get(0));
        assertEquals("02:05", ((TextView) cell.findViewById(R.id.tv_video_duration)).getText().toString());
    }

    @Test
    public void headerSelectAllChecksItsSectionOnly() throws Exception {
        photo("Camera", "m1", MARCH);
        photo("Camera", "m2", MARCH + 60);
        photo("Camera", "j1", JANUARY);
        ActivityAlbum album = openFromHome();
        // Selection mode is entered on the newest cell, m2, which already checks it.
        longPressRow(album, cells(album).get(0));

        int header = -1;
        for (int i = 0; i < adapter(album).getItemCount(); i++) {
            // The loop finds the adapter position of the March header among all rows.
            if (adapter(album).getItem(i) instanceof AlbumHeaderItem && "2024.03".equals(((AlbumHeaderItem) adapter(album).getItem(i)).getTitle())) header = i;
        }
        TextView selectAll = row(album, header).findViewById(R.id.btn_select_all);
        selectAll.performClick();
        ShadowLooper.idleMainLooper();
        List<Boolean> checks = new ArrayList<>();
        for (int pos : cells(album)) checks.add(item(album, pos).showCheck);
        // Only March's two photos are checked, and the January photo keeps its state.
        assertEquals(Arrays.asList(true, true, false), checks);
        // Once the section is fully checked, the button's label switches to deselect-all.
        assertEquals(album.getString(R.string.album_deselect_all),
                ((TextView) row(album, header).findViewById(R.id.btn_select_all)).getText().toString());

        ((TextView) row(album, header).findViewById(R.id.btn_select_all)).performClick();
        ShadowLooper.idleMainLooper();
        checks.clear();
        for (int pos : cells(album)) checks.add(item(album, pos).showCheck);
        // Deselect-all clears the whole section, including the cell that was checked by the long
        // press.
        assertEquals(Arrays.asList(false, false, false), checks);
    }

    @Test
    public void shareCheckedItemsSendsTheirUris() throws Exception {
        Uri a = photo("Camera", "a", MARCH);
        Uri b = photo("Camera", "b", MARCH + 60);
        ActivityAlbum album = openFromHome();
        longPressRow(album, cells(album).get(0));
        tapRow(album, cells(album).get(1));
        tap(album, "btn_go_share");

        ShareFragment share = (ShareFragment) fragment(album, ShareFragment.class);
        assertNotNull(share);
        ViewGroup apps = share.getView().findViewById(R.id.layout_app_1);
        waitFor(() -> apps.getChildCount() > 0);
        // The last app button in the first row of the share sheet is tapped.
        apps.getChildAt(apps.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();

        Intent chooser = shadowOf(album).getNextStartedActivity();
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        List<String> ids = new ArrayList<>();
        for (Uri uri : sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) ids.add(uri.getLastPathSegment());
        // The last path segments of the store Uris are compared as a set, since the send order is
        // not fixed.
        assertEquals(new HashSet<>(Arrays.asList(a.getLastPathSegment(), b.getLastPathSegment())), new HashSet<>(ids));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Each photo is 60 seconds older than the one before, so p0 is the newest and the expected
        // order is p0 to p129.
        for (int i = 0; i < 130; i++) photo("Camera", "p" + i, MARCH - i * 60L);
        ActivityAlbum album = openFromHome();
        int first = cells(album).size();
        // The first page loads fewer than 100 cells, at least 90.
        assertTrue("first page " + first, first < 100 && first >= 90);

        grid(album).scrollToPosition(adapter(album).getItemCount() - 1);
        // Binding the last row is what reaches the end of the list and asks for the next page.
        row(album, adapter(album).getItemCount() - 1);
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        waitFor(() -> cells(album).size() == 130);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 130; i++) expected.add("p" + i);
        assertEquals(expected, names(album));
    }
}
