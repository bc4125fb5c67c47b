package com.garreza.selfie.cameras20.s20camera.camera.s20.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Free-space checks and path helpers for the primary (built-in) and secondary (SD card) storage.
 */
public final class StorageUtils {

    /** Below this many free bytes a volume counts as full. */
    private static final long MIN_FREE_BYTES = 10L * 1024L * 1024L;

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private StorageUtils() {
    }

    public static boolean hasFreeExternalSpace() {
        File root = Environment.getExternalStorageDirectory();
        return root != null && root.getUsableSpace() > MIN_FREE_BYTES;
    }

    /** False when there is no secondary volume. */
    public static boolean hasFreeSecondarySpace(Context context) {
        String secondary = getSecondaryStoragePath(context);
        if (secondary.isEmpty()) {
            return false;
        }
        return new File(secondary).getUsableSpace() > MIN_FREE_BYTES;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return uri != null && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * Root of the first removable volume, e.g. "/storage/1A2B-3C4D", or "" when there is none.
     */
    public static String getSecondaryStoragePath(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (int i = 1; i < dirs.length; i++) {
                if (dirs[i] != null) {
                    String path = dirs[i].getAbsolutePath();
                    int index = path.indexOf("/Android/data/");
                    return index > 0 ? path.substring(0, index) : path;
                }
            }
        }
        return "";
    }

    /**
     * File path of a storage document or tree uri ("primary:DCIM/S20Camera" becomes
     * "<external storage>/DCIM/S20Camera"), of a file uri, or the text itself for a plain path.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (isExternalStorageDocument(uri)) {
            String id;
            if (DocumentsContract.isDocumentUri(context, uri)) {
                id = DocumentsContract.getDocumentId(uri);
            } else {
                id = DocumentsContract.getTreeDocumentId(uri);
            }
            String[] split = id.split(":", 2);
            String rest = split.length > 1 ? split[1] : "";
            String base;
            if ("primary".equalsIgnoreCase(split[0])) {
                base = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                base = "/storage/" + split[0];
            }
            return rest.isEmpty() ? base : base + "/" + rest;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return uri.toString();
    }

    /** True when the path lies on the secondary (removable) volume. */
    public static boolean isOnExternalStorage(Context context, String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            return isExternalStorageDocument(uri) && !getFilePathFromUri(context, uri)
                    .startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        String secondary = getSecondaryStoragePath(context);
        return !secondary.isEmpty() && path.startsWith(secondary);
    }
}
