/*
 * Static helpers for the camera screen. They decide whether a full-height preview is offered,
 * clamp and orient captured pictures, run a bitmap through the filter engine offscreen, turn file
 * URIs into shareable content URIs and build timestamped image paths. They keep no state of their
 * own: they read shared settings from CameraConfig, the screen ratio from ScreenLayoutManager and
 * size limits from EngineConstants. getBitmapWithFilterApplied may recycle the bitmap it is given,
 * and it returns null when its offscreen buffer is not ready.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.StorageUtils;
import com.jpbrothers.android.engine.base.EngineConstants;
import com.jpbrothers.android.engine.base.util.Rotation;
import com.jpbrothers.android.engine.filter.EngineFilter;
import com.jpbrothers.android.engine.offscreen.OffscreenBuffer;
import com.jpbrothers.android.engine.settings.EngineSettings;
import com.jpbrothers.android.engine.view.FilterRenderer;
import com.jpbrothers.base.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CameraUtils {

    /**
     * True only when the stored preference allows it (it defaults to true when unset) and the
     * screen ratio is at least 16/9, about 1.78; for example a ratio of 2.06 passes and 1.33
     * fails.
     */
    public static boolean isFullRatioSupported(Context context) {
        boolean fullRatioSupported = context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE).getBoolean("pref_support_full_ratio", true);
        if(!fullRatioSupported) {
            return false;
        }

        ScreenLayoutManager manager = ScreenLayoutManager.getInstance(context);
        float ratio = manager.getScreenRatio(context);
        if(ratio >= 16f/9f) {
            return true;
        }

        return false;
    }

    /**
     * Changes point in place. Only when either side reaches PIC_SIZE_LIMIT are both sides scaled
     * by one factor, so the larger side lands at 0.803125 of the limit and the aspect ratio is
     * kept. If the limit were 4096, maxWidth would be 3289 and 4608x3456 would become about
     * 3289x2466. When x equals y, y is used.
     */
    public static void limitPictureSize(Point point) {
        int maxSize = EngineConstants.PIC_SIZE_LIMIT;
        float limitRatio = 0.803125F;
        int maxWidth = (int)((float)maxSize * limitRatio);
        if(point.x >= maxSize || point.y >= maxSize) {
            float ratio = 0.0F;
            if(point.x > point.y) {
                ratio = (float)maxWidth / (float)point.x;
            } else {
                ratio = (float)maxWidth / (float)point.y;
            }

            point.x = (int)((float)point.x * ratio);
            point.y = (int)((float)point.y * ratio);
            Logger.log("C.MAX_PIC_SIZE : " + EngineConstants.MAX_PIC_SIZE + " C.MAX_TEX_SIZE : " + EngineConstants.MAX_TEX_SIZE + " " + point.x + ", " + point.y + " ratio : " + ratio);
        }
    }

    /**
     * Renders src through engine into a new or reused bitmap at the upright size, choosing
     * rotation and flips from the capture orientation, the camera facing and the hasRGBA8888 flag.
     */
    public static Bitmap getBitmapWithFilterApplied(Bitmap src, int orientation, boolean isFrontCamera, boolean hasRGBA8888, EngineFilter engine) {

        Logger.trace("trace crash getBitmapWithFilterApplied1");
        if (engine != null) {
            engine.begin();
        }

        FilterRenderer renderer = new FilterRenderer(engine);

        Rotation rotation = Rotation.NORMAL;
        // Defaults that the cases override: a horizontal flip only for RGBA8888 data, and a
        // vertical flip always.
        boolean flipHorizontal = hasRGBA8888;
        boolean flipVertical = true;
        int width = src.getWidth();
        int height = src.getHeight();

        int rotate = orientation;
        Logger.log("getBitmapWithFilterApplied orientate : " + rotate);
        Logger.trace("trace crash getBitmapWithFilterApplied2 : " + rotate);
        switch (orientation) {
            // Front camera keeps the default horizontal flip and turns 180 only for RGBA8888; back
            // camera drops the horizontal flip and always turns 180.
            case 0:
                if (isFrontCamera) {
                    rotation = hasRGBA8888 ? Rotation.ROTATION_180 : Rotation.NORMAL;
                } else {
                    flipHorizontal = false;
                    rotation = Rotation.ROTATION_180;
                }
                break;
            // Quarter turns swap the output size, so a 4000x3000 source renders into a 3000x4000
            // buffer; there is no vertical flip, and the back camera always flips horizontally.
            case 90:
                flipVertical = false;
                if (isFrontCamera) {
                    flipHorizontal = !hasRGBA8888;
                } else {
                    flipHorizontal = true;
                }
                rotation = Rotation.ROTATION_270;
                width = src.getHeight();
                height = src.getWidth();
                break;
            case 180:
                if (isFrontCamera) {
                    rotation = hasRGBA8888 ? Rotation.NORMAL : Rotation.ROTATION_180;
                } else {
                    flipHorizontal = false;
                    rotation = Rotation.NORMAL;
                }

                break;
            // Same as 90 degrees but rotated the other way, using ROTATION_90.
            case 270:
                flipVertical = false;
                if (isFrontCamera) {
                    flipHorizontal = !hasRGBA8888;
                } else {
                    flipHorizontal = true;
                }
                rotation = Rotation.ROTATION_90;
                width = src.getHeight();
                height = src.getWidth();
                break;
            // Any other angle, for example 45, renders at the source size with no flips and NORMAL
            // rotation.
            default:
                flipHorizontal = false;
                flipVertical = false;
                break;
        }
        Logger.trace("trace crash getBitmapWithFilterApplied3 : " + rotate);
        renderer.setRotation(rotation, flipVertical, flipHorizontal);

        Logger.trace("trace crash getBitmapWithFilterApplied4");
        OffscreenBuffer offscreenBuffer = new OffscreenBuffer(width, height);
        offscreenBuffer.setRenderer(renderer);

        Bitmap takenTimeBitmap = null;

        Logger.trace("trace crash getBitmapWithFilterApplied5");
        renderer.setImageBitmap(src, false);

        Logger.trace("trace crash getBitmapWithFilterApplied6");
        // On API 19 and later a mutable source is reused as the render target. Otherwise src is
        // recycled after being handed to the renderer and a new bitmap is read back, so callers
        // must not use an immutable src after this call.
        if ((Build.VERSION.SDK_INT >= 19 && src.isMutable()) || src.isRecycled()) {
            // If the buffer is not ready, takenTimeBitmap stays null and the method returns null.
            if (offscreenBuffer.isReady())
                takenTimeBitmap = offscreenBuffer.renderInto(src);
        } else {
            src.recycle();
            if (offscreenBuffer.isReady())
                takenTimeBitmap = offscreenBuffer.renderBitmap();
        }
        Logger.log("getBitmapWithFilterApplied takenTimeBitmap");

        Logger.trace("trace crash getBitmapWithFilterApplied7");
        // The buffer and renderer are released before engine.end, reversing the order of setup.
        offscreenBuffer.destroy();
        renderer.release();

        if (engine != null) {
            engine.end();
        }
        Logger.trace("trace crash getBitmapWithFilterApplied8");
        return takenTimeBitmap;
    }

    // Rotates the bitmap; front camera shots are also mirrored horizontally unless EngineSettings.skipFrontMirror is set
    public static Bitmap rotateAndMirror(Bitmap source, int angle, boolean frontCamera) {
        Bitmap result = null;

        if (frontCamera && !EngineSettings.skipFrontMirror) {
            Matrix m = new Matrix();
            m.postRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);

            Matrix transform = new Matrix();
            result = Bitmap.createBitmap(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Scaling x by -1 around the centre mirrors the rotated image left to right within the
            // same bounds; without the pivot the image would be drawn off the canvas.
            transform.setScale(-1, 1, result.getWidth() / 2, result.getHeight() / 2);
            canvas.drawBitmap(rotatedBitmap, transform, paint);

            // The intermediate rotated bitmap is recycled once it is drawn, leaving only result;
            // source is not recycled here.
            if (null != rotatedBitmap && !rotatedBitmap.isRecycled()) {
                rotatedBitmap.recycle();
            }
        } else {
            Matrix m = new Matrix();
            m.postRotate(angle);
            result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        }

        return result;
    }

    /**
     * Screen height divided by the preview height that the screen width implies for the mode: 16:9
     * for PIC_FULL, 4:3 for PIC_4X3, and 1:1 for anything else, null included. A 1080x1920 screen
     * in 4:3 gives a length of 1439 and a ratio of about 1.334.
     */
    public static float getPreviewRatio(CameraListener mode) {
        int length = 0;

        Point screenSize = CameraConfig.screenSize;
        if (mode == CameraListener.PIC_FULL) {
            length = (int) (screenSize.x * 1.77777777777778);
        } else if (mode == CameraListener.PIC_4X3) {
            length = (int) (screenSize.x * 1.33333333333333);
        } else {// 1:1
            length = (int) (screenSize.x * 1.0);
        }

        return screenSize.y / (float) length;
    }

    /**
     * Below API 24 the uri comes back untouched; from 24 on it is rewritten as a content URI
     * through the app's FileProvider, whose authority is the package name plus ".provider".
     */
    public static Uri convertUriForSharing(Activity activity, Uri uri) {
        if (Build.VERSION.SDK_INT >= 24) {
            String sd = StorageUtils.getSecondaryStoragePath(activity);
            // A URI containing the secondary storage path is first copied into the cache, and the
            // provider then serves that copy; if the copy fails, the original uri is returned.
            boolean isFromSd = uri.toString().contains(sd);

            Logger.log("robin Nougat file share, is from Sd ? " + isFromSd);
            if (isFromSd) {
                // Only a .png name keeps its extension; every other name is treated as .jpg.
                String ext = uri.toString().endsWith(".png") ? ".png" : ".jpg";
                if (copyToCacheFile(activity, uri, ext)) {
                    uri = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".provider",
                            new File(activity.getCacheDir(), "/sharedPicture" + ext)
                    );
                } else {
                    Logger.log("robin fail to create file");
                }

            } else {
                // Otherwise the part after the external-storage root is re-rooted under that root;
                // when the root is not found, split returns the whole string as its single
                // element, and that element is used.
                String[] safeFilePathArray = uri.toString().split(Environment.getExternalStorageDirectory().toString());
                if (safeFilePathArray != null && safeFilePathArray.length > 0) {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), safeFilePathArray[safeFilePathArray.length - 1]));
                } else {
                    Logger.log("robin fail to make content uri");

                }
            }

            Logger.debug("robin converted uri : " + uri);
        }
        return uri;
    }

    // True once the copy was written and both streams closed
    @TargetApi(24)
    private static boolean copyToCacheFile(Context context, @NonNull Uri sourceUri, @NonNull String ext) {
        // Opens the URI's path as a plain file. The fixed name sharedPicture plus ext means each
        // share replaces the previous cached copy.
        String filePath = sourceUri.getPath();
        String destinationPath = context.getCacheDir() + "/sharedPicture" + ext;

        File cachedFile = new File(context.getCacheDir(), "sharedPicture" + ext);
        if (cachedFile.exists()) {
            Logger.log("robin delete old shared file");
            cachedFile.delete();
        }

        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(filePath));
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(destinationPath, false));

            // Copies in 1 KB chunks until read returns -1.
            byte bytes[] = new byte[1024];

            int read;
            while ((read = bufferedInputStream.read(bytes)) != -1) {
                bufferedOutputStream.write(bytes, 0, read);
            }

            // The finally block still runs after this return; if closing a stream throws, its
            // return false replaces this true.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }

                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Joins defaultDirectory, a slash and the timestamped name with .jpg, giving the form
     * dir/IMG_yyyyMMdd_HHmmssSSS.jpg.
     */
    public static String getImagePath(long takenTime) {
        String imageName = createImageName(takenTime) + ".jpg";
        String dir = CameraConfig.defaultDirectory;
        if (imageName.equals("")) {
            dir = Uri.parse(CameraConfig.defaultDirectory).getPath();
        }
        return dir + "/" + imageName;
    }

    /**
     * Same name as getImagePath for the same takenTime, with _2 before the extension, so both
     * files of one capture share a prefix.
     */
    public static String getSecondImagePath(long takenTime) {
        String imageName = createImageName(takenTime) + "_2.jpg";
        String dir = CameraConfig.defaultDirectory;
        if (imageName.equals("")) {
            dir = Uri.parse(CameraConfig.defaultDirectory).getPath();
        }
        return dir + "/" + imageName;
    }

    @SuppressLint("SimpleDateFormat")
    public static String createImageName(long takenTime) {
        String name = "";

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(takenTime);

        SimpleDateFormat formatter = null;
        formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");

        name += "IMG_";
        name += formatter.format(calendar.getTime());

        return name;
    }

    /**
     * Linear step over five steps: step 0 gives start and step 5 gives end, so step 2 from 0 to 10
     * gives 4; steps outside 0 to 5 extrapolate.
     */
    public static float interpolate(int step, float start, float end){
        return start + (end - start) * step / 5.0F;
    }
}
