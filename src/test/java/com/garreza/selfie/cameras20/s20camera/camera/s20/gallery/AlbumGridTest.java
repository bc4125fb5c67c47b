/*
 * Opens the album from the home gallery button and checks the grid, detail view, selection and
 * delete. The grid shows month headers and photos newest first in three columns, with one ad row
 * mixed in. Each test seeds photos with AlbumRun, opens the album, reads adapter rows or taps
 * cells by position, and waits on the paused looper where work runs in the background.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import android.support.v7.widget.GridLayoutManager;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.AlbumRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The album from the home gallery button: the grid by date, detail, selection and delete. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumGridTest {

    /**
     * Photos from different folders share one grid, grouped under month headers, both newest
     * first.
     */
    @Test
    public void homeGalleryShowsPhotosByMonthInThreeColumnsWithAds() throws Exception {
        photo("Camera", "jan", JANUARY);
        photo("Camera", "mar1", MARCH);
        photo("Trip", "mar2", MARCH + 60);
        ActivityAlbum album = openFromHome();

        assertEquals(3, ((GridLayoutManager) grid(album).getLayoutManager()).getSpanCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter(album).getItemCount(); i++) {
            Object row = adapter(album).getItem(i);
            if (row instanceof AlbumHeaderItem) rows.add(((AlbumHeaderItem) row).getTitle());
            else if (row instanceof GalleryImageItem) rows.add(((GalleryImageItem) row).title);
            else if (row instanceof AlbumAdItem) rows.add("ad");
        }
        assertTrue(rows.toString(), rows.contains("ad"));
        // remove drops only the first "ad", so the exact comparison below fails if more than one
        // ad row is present.
        rows.remove("ad");
        // The March header comes first. mar2, from the Trip folder and 60 seconds newer, precedes
        // mar1.
        assertEquals("[2024.03, mar2, mar1, 2024.01, jan]", rows.toString());
    }

    @Test
    public void tapOpensDetailWithPhotoEditorAndSwipeMovesToTheNextPhoto() throws Exception {
        photo("Camera", "one", MARCH);
        photo("Camera", "two", MARCH + 60);
        photo("Camera", "three", MARCH + 120);
        ActivityAlbum album = openFromHome();
        // The order is three, two, one, so cell 1 is "two".
        tapRow(album, cells(album).get(1));

        FragmentAlbumDetail detail = (FragmentAlbumDetail) fragment(album, FragmentAlbumDetail.class);
        assertNotNull(detail);
        assertEquals("two", ((GalleryImageItem) detail.getCurrentItem()).title);
        assertNotNull(fragment(album, FragmentEditImage.class));
        // Opening detail also points the shared editImagePath at the shown photo.
        assertEquals(new File(dir("Camera"), "two.jpg").getPath(), CameraConfig.editImagePath);

        ((ViewPager) detail.getView().findViewById(R.id.vp_album_detail)).setCurrentItem(2);
        // The page change is only delivered once the main looper runs.
        ShadowLooper.idleMainLooper();
        // Pager index 2 is the third photo in newest-first order, which is "one".
        assertEquals("one", ((GalleryImageItem) detail.getCurrentItem()).title);
        assertEquals(new File(dir("Camera"), "one.jpg").getPath(), CameraConfig.editImagePath);
    }

    @Test
    public void longPressSelectsThenDeleteRemovesFilesAndRows() throws Exception {
        Uri keep = photo("Camera", "keep", JANUARY);
        photo("Camera", "gone1", MARCH);
        photo("Camera", "gone2", MARCH + 60);
        ActivityAlbum album = openFromHome();
        List<Integer> cells = cells(album);
        // Newest first, so the two checked cells are gone2 and then gone1. Their paths are kept
        // because the rows disappear.
        String path1 = item(album, cells.get(0)).path, path2 = item(album, cells.get(1)).path;

        // The long press enters selection and checks the first cell. After that, a plain tap
        // checks a cell instead of opening detail.
        longPressRow(album, cells.get(0));
        tapRow(album, cells.get(1));
        assertTrue(item(album, cells.get(0)).showCheck && item(album, cells.get(1)).showCheck);
        // The test taps delete twice, then waits for the background delete to leave one cell.
        tap(album, "btn_go_del");
        tap(album, "btn_go_del");
        waitFor(() -> cells(album).size() == 1);

        assertFalse(new File(path1).exists());
        assertFalse(new File(path2).exists());
        assertEquals("keep", item(album, cells(album).get(0)).title);
        // Besides the files, the media-store rows must be gone too, leaving only keep's row.
        assertEquals(1, album.getContentResolver().query(android.provider.MediaStore.Files.getContentUri("external"), null, null, null, null).getCount());
    }
}
