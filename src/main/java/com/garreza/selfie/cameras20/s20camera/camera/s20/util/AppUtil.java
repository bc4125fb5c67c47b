package com.garreza.selfie.cameras20.s20camera.camera.s20.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device checks and small conversions shared by the camera, album and extern screens.
 */
public final class AppUtil {

    private AppUtil() {
    }

    /** The "similar" background service needs Lollipop or later. */
    public static boolean isNotSupportedSimilar() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** Samsung Galaxy Sol Prime models (SM-J727), whose front capture is always allowed. */
    public static boolean isSolPrimeDevice() {
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).startsWith("SM-J727");
    }

    /** Models whose front camera delivers pictures turned a half turn (Nexus 5X). */
    public static boolean isFrontCameraFlipModel() {
        return "Nexus 5X".equalsIgnoreCase(Build.MODEL);
    }

    /** Models whose rear camera delivers pictures turned a half turn (Nexus 5X). */
    public static boolean isBackCameraFlipModel() {
        return "Nexus 5X".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * Throws OutOfMemoryError when a bitmap of this size would not fit in the free heap.
     */
    public static void checkBitmapFitsInMemory(long width, long height, int bytesPerPixel) {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (width * height * bytesPerPixel > free) {
            throw new OutOfMemoryError("bitmap " + width + "x" + height + " does not fit in " + free + " bytes");
        }
    }

    /**
     * The largest size with the view's aspect ratio that fits inside the image. For example a
     * 1080x1440 view and a 3024x4032 image give 3024x4032.
     */
    public static Point adjustImageScaling(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        float viewRatio = (float) viewWidth / viewHeight;
        float imageRatio = (float) imageWidth / imageHeight;
        if (imageRatio > viewRatio) {
            return new Point(Math.round(imageHeight * viewRatio), imageHeight);
        }
        return new Point(imageWidth, Math.round(imageWidth / viewRatio));
    }

    /** Section key "yyyy.MM" of a media date given in seconds. */
    public static String paserTimeToYM(long seconds) {
        return new SimpleDateFormat("yyyy.MM", Locale.US).format(new Date(seconds * 1000L));
    }

    /**
     * Resolves a file or media content uri to a file path. Throws when the uri has no path.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            int column = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            return cursor.getString(column);
        } finally {
            cursor.close();
        }
    }
}
