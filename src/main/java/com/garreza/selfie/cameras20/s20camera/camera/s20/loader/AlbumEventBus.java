package com.garreza.selfie.cameras20.s20camera.camera.s20.loader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraUtils;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoManager;
import com.jpbrothers.base.ui.TextStampBuilder;
import com.jpbrothers.base.util.PictureType;
import com.jpbrothers.base.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Album-wide event hub: screens register an EventListener to hear album changes and remove it when
 * they close.
 */
public class AlbumEventBus {
    private static AlbumEventBus instance;

    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized AlbumEventBus getInstance() {
        if (instance == null) {
            instance = new AlbumEventBus();
        }
        return instance;
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Hands an edited picture to every registered listener.
     */
    public void post(Bitmap bitmap) {
        for (EventListener listener : listeners) {
            listener.onBitmapPosted(bitmap);
        }
    }

    // Saving pictures (camera)
    // ------------------------------------------------------------------------------------------------------------

    private final AtomicInteger pendingCount = new AtomicInteger();
    private final ConcurrentHashMap<Bitmap, Boolean> savingImages = new ConcurrentHashMap<>();
    private PictureType pictureType = PictureType.JPEG;

    /**
     * The shared instance, set up to save pictures of the given type (context is not kept).
     */
    public static AlbumEventBus newInstance(Context context, PictureType pictureType) {
        AlbumEventBus bus = getInstance();
        bus.pictureType = pictureType != null ? pictureType : PictureType.JPEG;
        return bus;
    }

    /** Pictures being written right now. */
    public int getPendingCount() {
        return pendingCount.get();
    }

    /**
     * Bitmaps being written; the flag marks one the camera screen has let go of, to be recycled
     * once written.
     */
    public ConcurrentHashMap<Bitmap, Boolean> getSavingImages() {
        return savingImages;
    }

    /**
     * File name (without extension) of a picture taken at takenTime: "IMG_yyyyMMdd_HHmmssSSS", the
     * same name the result screen looks the picture up by.
     */
    public static String createShotName(long takenTime) {
        return CameraUtils.createImageName(takenTime);
    }

    /** Date and time in the EXIF form, "yyyy:MM:dd HH:mm:ss". */
    public static String createTitle(long takenTime) {
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(takenTime));
    }

    /**
     * A file uri for a document uri whose file path can be found; the document uri otherwise.
     */
    public static Uri getPathUri(Context context, Uri documentUri) {
        String path = StorageUtils.getFilePathFromUri(context, documentUri);
        if (path != null && path.length() > 0) {
            return Uri.fromFile(new File(path));
        }
        return documentUri;
    }

    /**
     * Saves the unfiltered picture as it is, beside the result: IMG_..._2.jpg in directory, and
     * adds it to the media store.
     */
    public Uri saveOriginToMediaStore(long takenTime, Bitmap origin, ContentResolver resolver, String directory,
                                      Location location) throws IOException {
        return saveSecondImage(takenTime, origin, resolver, directory, location);
    }

    /**
     * Saves the unfiltered camera picture beside the result, first turned upright by rotation
     * (the sensor's) and, for the front camera with flip on, mirrored like the result.
     */
    public Uri saveToMediaStore(long takenTime, Bitmap origin, ContentResolver resolver, boolean isFront,
                                boolean isSelfie, boolean isMirrored, int rotation, String directory,
                                Location location) throws IOException {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (isFront && CameraConfig.isFlipLeft) {
            matrix.postScale(-1, 1);
        }
        Bitmap upright = matrix.isIdentity() ? origin :
                Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        try {
            return saveSecondImage(takenTime, upright, resolver, directory, location);
        } finally {
            if (upright != origin) {
                upright.recycle();
            }
        }
    }

    private Uri saveSecondImage(long takenTime, Bitmap bitmap, ContentResolver resolver, String directory,
                                Location location) throws IOException {
        File dir = new File(directory);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("mkdir failed : " + directory);
        }
        String name = createShotName(takenTime) + "_2.jpg";
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        try {
            writeJpeg(bitmap, out);
        } finally {
            out.close();
        }
        updateExif(file, createTitle(takenTime), 0, location);
        return insertRecord(resolver, createShotName(takenTime) + "_2", name, takenTime, 0,
                file.getAbsolutePath(), file.length(), location);
    }

    /**
     * Draws the stamp into the bottom-right corner of bitmap, scaled from preview to picture size
     * by scale. Returns whether it was drawn.
     */
    public boolean applyStamp(Bitmap bitmap, TextStampBuilder.Stamp stamp, float scale, boolean isMargin) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || stamp == null) {
            return false;
        }
        int width = (int) (stamp.getIntrinsicWidth() * scale);
        int height = (int) (stamp.getIntrinsicHeight() * scale);
        if (width <= 0 || height <= 0) {
            return false;
        }
        int margin = isMargin ? (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.03f) : 0;
        int right = bitmap.getWidth() - margin;
        int bottom = bitmap.getHeight() - margin;
        stamp.setBounds(right - width, bottom - height, right, bottom);
        stamp.draw(new Canvas(bitmap));
        return true;
    }

    /**
     * Writes bitmap to out in the picture type set up by newInstance, at CameraConfig.jpegQuality.
     */
    public void writeJpeg(Bitmap bitmap, OutputStream out) throws IOException {
        pendingCount.incrementAndGet();
        savingImages.put(bitmap, false);
        try {
            Bitmap.CompressFormat format = pictureType == PictureType.PNG
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            if (!bitmap.compress(format, CameraConfig.jpegQuality, out)) {
                throw new IOException("compress failed");
            }
            out.flush();
        } finally {
            savingImages.remove(bitmap);
            pendingCount.decrementAndGet();
        }
    }

    /**
     * Writes the date, orientation and, when known, the location into the file's EXIF.
     */
    public void updateExif(File file, String dateTime, int orientation, Location location) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(orientation)));
            if (location != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(location.getLatitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() >= 0 ? "N" : "S");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(location.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() >= 0 ? "E" : "W");
            }
            exif.saveAttributes();
        } catch (Exception e) {
            Logger.e("updateExif failed : " + e);
        }
    }

    /** Degrees as EXIF rationals "d/1,m/1,s/1000", e.g. 37.5 gives "37/1,30/1,0/1000". */
    private static String toExifDegrees(double value) {
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        int seconds = (int) Math.round((value - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    private static int exifOrientation(int degrees) {
        switch (degrees) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Remembers path as the last saved picture and marks a stamped picture ("L" in its EXIF user
     * comment), which LogoManager.loadSaveInfo reads back.
     */
    public void registerFile(String path, LogoManager.SaveInfo saveInfo, boolean isLogoSaved) {
        CameraConfig.lastSavedPath = path;
        if (isLogoSaved || (saveInfo != null && saveInfo.isTagged())) {
            try {
                ExifInterface exif = new ExifInterface(path);
                exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "L");
                exif.saveAttributes();
            } catch (Exception e) {
                Logger.e("registerFile failed : " + e);
            }
        }
    }

    /**
     * Adds a saved picture to the media store, so the album and other apps see it.
     */
    public Uri insertRecord(ContentResolver resolver, String title, String displayName, long dateTaken,
                            int orientation, String path, long size, Location location) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
                pictureType == PictureType.PNG ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.SIZE, size);
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        try {
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Logger.e("insertRecord failed : " + e);
            return null;
        }
    }

    /**
     * Marker for album event receivers; the events are delivered through the methods a receiver
     * adds.
     */
    public interface EventListener {
        /** An edited picture was posted; receivers that do not show pictures ignore it. */
        default void onBitmapPosted(Bitmap bitmap) {
        }
    }
}
