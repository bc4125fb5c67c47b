/*
 * Checks the rules that the album's jobs depend on. The grid leaves out GIFs, zero-size images and
 * videos without a length. Delete with nothing checked only arms selection. A delete whose store
 * row is already gone fails and keeps the cell. Photos newer than the last visit get a badge, and
 * Back in selection mode only leaves selection. Tests seed the media store through AlbumRun or
 * insert raw rows with storeRow, then read names and cell views from the opened album.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.content.ContentValues;
import android.net.Uri;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.AlbumRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the album's jobs rest on: what the grid leaves out, how delete is armed, failures, Back in selection. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumRulesTest {

    /**
     * Inserts a media-store row with only path, size and MARCH as its modified date. This skips
     * the fuller seeding of the AlbumRun helpers, so the test can add rows the grid should reject.
     */
    static void storeRow(Uri table, File file, long size) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.SIZE, size);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, MARCH);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
    }

    /**
     * Reads the album's toast text. It throws if the toast view is not present.
     */
    static String toast(ActivityAlbum album) {
        return ((TextView) album.findViewById(R.id.toast_tv)).getText().toString();
    }

    @Test
    public void gridLeavesOutGifsEmptyFilesAndVideosWithoutLength() throws Exception {
        photo("Camera", "good", JANUARY);
        File gif = new File(dir("Camera"), "anim.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write("GIF89a".getBytes());
        }
        // The GIF row has its real, non-zero size, so it can only be excluded by its type.
        storeRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif, gif.length());
        File empty = new File(dir("Camera"), "empty.jpg");
        empty.createNewFile();
        storeRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, empty, 0);
        video("Camera", "clip", JANUARY, 3000);
        File broken = new File(dir("Camera"), "broken.mp4");
        broken.createNewFile();
        // The broken video has size 10 but no length, unlike clip, which has 3000 ms.
        storeRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, broken, 10);

        ActivityAlbum album = openFromHome();
        assertEquals(Arrays.asList("good"), names(album));
        tap(album, "btn_mode_switch");
        waitFor(() -> names(album).equals(Arrays.asList("clip")));
    }

    @Test
    public void deleteWithNothingCheckedArmsSelectionThenDeletesTheCheckedOne() throws Exception {
        photo("Camera", "keep", JANUARY);
        photo("Camera", "gone", MARCH);
        ActivityAlbum album = openFromHome();
        tap(album, "btn_go_del");
        // With nothing checked, delete shows the select-image toast and removes nothing.
        assertEquals(album.getString(R.string.select_image), toast(album));
        assertEquals(Arrays.asList("gone", "keep"), names(album));

        // After the armed delete, a tap checks the cell instead of opening detail.
        tapRow(album, cells(album).get(0));
        assertTrue(item(album, cells(album).get(0)).showCheck);
        tap(album, "btn_go_del");
        waitFor(() -> names(album).equals(Arrays.asList("keep")));
        assertFalse(new File(dir("Camera"), "gone.jpg").exists());
    }

    @Test
    public void deletingARowAlreadyGoneFromTheStoreReportsFailureAndKeepsTheCell() throws Exception {
        Uri gone = photo("Camera", "gone", MARCH);
        ActivityAlbum album = openFromHome();
        longPressRow(album, cells(album).get(0));
        // The store row is removed behind the album's back, so the album's delete of it fails.
        album.getContentResolver().delete(gone, null, null);
        tap(album, "btn_go_del");
        tap(album, "btn_go_del");
        waitFor(() -> album.getString(R.string.gallery_item_delete_fail).equals(toast(album)));
        // On failure, the cell stays in the grid.
        assertEquals(Arrays.asList("gone"), names(album));
    }

    @Test
    public void photosNewerThanTheLastVisitCarryTheNewBadge() throws Exception {
        photo("Camera", "seen", JANUARY);
        ActivityAlbum album = openFromHome();
        // Leaving the album records the newest date it saw, which is seen's.
        album.onBackPressed();
        photo("Camera", "fresh", MARCH);
        ActivityAlbum again = open(AppStart.start(new Intent(album, ActivityAlbum.class).putExtra("isFromCamera", true)));
        assertEquals(Arrays.asList("fresh", "seen"), names(again));
        // Only fresh, added after that visit, shows iv_new.
        assertEquals(View.VISIBLE, row(again, cells(again).get(0)).findViewById(R.id.iv_new).getVisibility());
        assertEquals(View.GONE, row(again, cells(again).get(1)).findViewById(R.id.iv_new).getVisibility());
    }

    /**
     * The first album stays in selection mode while the second opens. A tap in the second must
     * still open detail, not check the cell.
     */
    @Test
    public void anotherAlbumOpenedWhileOneIsInSelectionModeStartsOutsideIt() throws Exception {
        photo("Camera", "one", MARCH);
        ActivityAlbum first = openFromHome();
        longPressRow(first, cells(first).get(0));
        ActivityAlbum second = open(AppStart.start(new Intent(first, ActivityAlbum.class).putExtra("isFromCamera", true)));
        tapRow(second, cells(second).get(0));
        assertFalse(item(second, cells(second).get(0)).showCheck);
        assertTrue(fragment(second, FragmentAlbumDetail.class) != null);
    }

    @Test
    public void backInSelectionModeOnlyLeavesSelection() throws Exception {
        photo("Camera", "one", MARCH);
        ActivityAlbum album = openFromHome();
        longPressRow(album, cells(album).get(0));
        // isFlagEnabled is a static field that is true while in selection mode.
        assertTrue(FragmentGridAlbum.isFlagEnabled);

        album.onBackPressed();
        settle();
        assertFalse(album.isFinishing());
        // Back clears selection mode and its checks without finishing the album.
        assertFalse(FragmentGridAlbum.isFlagEnabled);
        assertFalse(item(album, cells(album).get(0)).showCheck);
    }
}
