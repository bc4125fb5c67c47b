package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import phone.MediaStoreHost;

/** Shared by the album tests: media placed in the phone's store, the album opened from home, cells tapped. */
final class AlbumRun {
    /** 2024-03-15 and 2024-01-10, in seconds. */
    static final long MARCH = 1710460800L, JANUARY = 1704844800L;

    private static Object store;

    private AlbumRun() {
    }

    static File dir(String bucket) {
        if (store != RuntimeEnvironment.getApplication()) {
            store = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket);
        dir.mkdirs();
        return dir;
    }

    /** A real JPEG file in DCIM/bucket, put in the media store with that date. */
    static Uri photo(String bucket, String name, long dateSec) throws Exception {
        File f = new File(dir(bucket), name + ".jpg");
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(name.length() * 30 % 256, 90, 160));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, f, name, "image/jpeg", dateSec);
    }

    /** A clip file in DCIM/bucket with its length known to the metadata reader, put in the media store. */
    static Uri video(String bucket, String name, long dateSec, long durationMs) throws Exception {
        File f = new File(dir(bucket), name + ".mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[256]);
        }
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        return insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, f, name, "video/mp4", dateSec);
    }

    /** Puts the file in the media store's table with that title, type and date. */
    private static Uri insert(Uri table, File f, String name, String mime, long dateSec) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.TITLE, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.SIZE, f.length());
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, dateSec);
        v.put(MediaStore.MediaColumns.DATE_TAKEN, dateSec * 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
    }

    /** Runs the main looper, letting background loads finish, until the condition holds (5 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    private static long lastTap;

    /** Runs the delayed work (touch re-enable, timeouts) and lets the album's click guard (1.2 s, wall clock) pass. */
    static void settle() throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        long wait = lastTap + 1250 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
    }

    /** Home, then its gallery button; waits until the grid shows rows. */
    static ActivityAlbum openFromHome() throws Exception {
        Activity home = AppStart.launch();
        return open(AppStart.tap(home, "btn_gallery"));
    }

    static ActivityAlbum open(Activity front) throws Exception {
        ActivityAlbum album = (ActivityAlbum) front;
        waitFor(() -> adapter(album).getItemCount() > 0);
        settle();
        return album;
    }

    static RecyclerView grid(Activity a) {
        return a.findViewById(a.getResources().getIdentifier("recycler_view", "id", a.getPackageName()));
    }

    static FlexibleAdapter<?> adapter(Activity a) {
        return (FlexibleAdapter<?>) grid(a).getAdapter();
    }

    /** Grid positions of the photo/video cells, in order. */
    static List<Integer> cells(Activity a) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < adapter(a).getItemCount(); i++) {
            if (adapter(a).getItem(i) instanceof GalleryImageItem) out.add(i);
        }
        return out;
    }

    /** The file names (without extension) of the grid's cells, in order. */
    static List<String> names(Activity a) {
        List<String> out = new ArrayList<>();
        for (int pos : cells(a)) {
            String name = new File(item(a, pos).path).getName();
            out.add(name.substring(0, name.lastIndexOf('.')));
        }
        return out;
    }

    static GalleryImageItem item(Activity a, int pos) {
        return (GalleryImageItem) adapter(a).getItem(pos);
    }

    /** The view of the grid row at pos, scrolled into sight. */
    static View row(Activity a, int pos) {
        RecyclerView rv = grid(a);
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        ShadowLooper.idleMainLooper();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static void longPressRow(Activity a, int pos) throws InterruptedException {
        if (!row(a, pos).performLongClick()) throw new AssertionError("no long press");
        tapped();
    }

    static void tapRow(Activity a, int pos) throws InterruptedException {
        row(a, pos).performClick();
        tapped();
    }

    static void tap(Activity a, String idName) throws InterruptedException {
        View v = a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
        v.performClick();
        tapped();
    }

    /** After a tap: the tap's time noted, its work run, the click guard let pass. */
    private static void tapped() throws InterruptedException {
        lastTap = System.currentTimeMillis();
        ShadowLooper.idleMainLooper();
        settle();
    }

    static Fragment fragment(Activity a, Class<?> type) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return f;
        }
        return null;
    }
}
