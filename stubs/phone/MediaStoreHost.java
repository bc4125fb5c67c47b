// Stand-in for the phone's media store (the host's, not the app's): a small content provider under the "media"
// authority, registered by the start (AppStart.launch) and by tests, not by the app's manifest.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** One files table, images and videos by media type. */
public class MediaStoreHost extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table lives only in memory, so all rows are lost when the process ends, unlike the
        // phone's media store, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, _display_name TEXT,"
                + " bucket_display_name TEXT, bucket_id INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " mime_type TEXT, orientation INTEGER DEFAULT 0, _size INTEGER, media_type INTEGER, parent INTEGER DEFAULT -1,"
                + " latitude REAL, longitude REAL, duration INTEGER, width INTEGER, height INTEGER, description TEXT)");
        return true;
    }

    private static int mediaType(Uri uri) {
        String path = uri.getPath();
        if (path.contains("/images/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (path.contains("/video/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        return 0;
    }

    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder();
        int type = mediaType(uri);
        if (type != 0) where.append("media_type=").append(type);
        long id = -1;
        try {
            id = ContentUris.parseId(uri);
        } catch (Exception ignored) {
        }
        if (id >= 0) where.append(where.length() > 0 ? " AND " : "").append("_id=").append(id);
        if (selection != null && !selection.trim().isEmpty()) {
            where.append(where.length() > 0 ? " AND " : "").append("(").append(selection).append(")");
        }
        return where.length() == 0 ? null : where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor c = db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, where the phone's media store answers with a MIME type for its
        // image and video uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        int type = mediaType(uri);
        v.put("media_type", type == 0 ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : type);
        String data = v.getAsString("_data");
        if (data != null && !v.containsKey("bucket_display_name")) {
            v.put("bucket_display_name", new File(data).getParentFile().getName());
        }
        long now = System.currentTimeMillis();
        if (!v.containsKey("datetaken")) v.put("datetaken", now);
        if (!v.containsKey("date_modified")) v.put("date_modified", now / 1000);
        long id = db.insert("files", null, v);
        Uri result = ContentUris.withAppendedId(type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // As the phone's store does: the rows' files go with them.
        try (Cursor c = db.query("files", new String[]{"_data"}, where(uri, selection), args, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) new File(c.getString(0)).delete();
            }
        }
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Unlike the phone's media store, an update here sends no change notification to observers
        // of the uri.
        return db.update("files", values, where(uri, selection), args);
    }
}
