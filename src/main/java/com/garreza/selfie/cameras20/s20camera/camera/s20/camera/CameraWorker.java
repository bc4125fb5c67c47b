/*
 * Wraps the camera screen's setting changes, capture steps, bitmap post-processing and photo
 * saving in RxJava sources, many subscribed on an io or computation scheduler and observed on the
 * Android main thread. Setting toggles compute the next value, store it in SharedPreferences and
 * emit it. A decoded capture becomes a CapturedImage whose bitmaps the crop, scale and collage
 * helpers rebuild, recycling each bitmap they replace. createCapturedImage then rotates, filters
 * and overlays it, and saveCapturedImage writes the JPEG with fallbacks. State flows through
 * static CameraConfig and EngineState fields and the injected CameraManager; checkCaptureReady
 * stores the capture orientation that later rotation steps read.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.AlbumEventBus;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.directory.SAFFileWriter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.AppUtil;
import com.joeware.android.jni.ImageNativeLibrary;
import com.jpbrothers.android.engine.base.EngineConfig;
import com.jpbrothers.android.engine.filter.Filter;
import com.jpbrothers.android.engine.state.EngineState;
import com.jpbrothers.android.engine.view.CameraManager;
import com.jpbrothers.base.ui.TextStampBuilder.Stamp;
import com.jpbrothers.base.util.AssetUtil;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.PictureType;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraWorker {
    /**
     * Source of the camera helper for flash, front-camera checks, rotation and capture calls. Some
     * methods check it for null, but the capture, collage and save paths call it directly and need
     * a non-null manager with a helper.
     */
    private CameraManager cameraManager;

    public CameraWorker(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * Pairs the listener and face data into a PairHolder on an io thread and delivers it on the
     * main thread. No check or transformation happens on the way.
     */
    public Single<CameraEvents.PairHolder> wrapCameraEffect(CameraListener cameraListener, FaceData rects) {
        return Single.<CameraEvents.PairHolder>create(emitter -> emitCameraEffect(cameraListener, rects, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitCameraEffect(CameraListener cameraListener, FaceData rects, SingleEmitter emitter) throws Exception {
        emitter.onSuccess(new CameraEvents.PairHolder(cameraListener, rects));
    }

    /**
     * Lets every mode except VIDEO through unchanged. VIDEO succeeds only when the primary CPU ABI
     * name contains "arm".
     */
    public Single<CameraMode> checkVideoMode(CameraMode mode) {
        return Single.<CameraMode>create(emitter -> emitCameraMode(mode, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitCameraMode(CameraMode mode, SingleEmitter emitter) throws Exception {
        if(mode == CameraMode.VIDEO) {
            // Starts empty so that a failed ABI lookup falls through to the error branch instead
            // of throwing later on a null string.
            String cpu = "";
            try {
                if(Build.VERSION.SDK_INT < 21) {
                    cpu = Build.CPU_ABI;
                } else {
                    // The first entry of SUPPORTED_ABIS is the preferred ABI. For example
                    // "arm64-v8a" passes the check, while "x86_64" leads to the error below.
                    cpu = Build.SUPPORTED_ABIS[0];
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            // video recording is only supported on arm devices
            if(cpu.contains("arm")) {
                emitter.onSuccess(mode);
            } else {
                // The error message is just the text "arm", so subscribers can only tell this
                // rejection apart by its type and message.
                emitter.onError(new Throwable("arm"));
            }
        } else {
            emitter.onSuccess(mode);
        }
    }

    /**
     * Inverts the current flag, stores the new value under "isPreviewPicture2" when a preference
     * object is given, and emits the new value. With a null pref the value is still emitted but
     * not saved.
     */
    public Single<Boolean> togglePreviewPicture(boolean showPreviewPicture2, SharedPreferences pref) {
        return Single.<Boolean>create(emitter -> emitPreviewPicture(showPreviewPicture2, pref, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitPreviewPicture(boolean showPreviewPicture2, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        boolean isPreview = !showPreviewPicture2;
        if(pref != null) {
            pref.edit().putBoolean("isPreviewPicture2", isPreview).apply();
        }
        emitter.onSuccess(isPreview);
    }

    /**
     * Moves the flash to the next mode for the current camera, stores it, applies it to the camera
     * helper and emits it on the main thread.
     */
    public Single<FlashMode> cycleFlashMode(FlashMode mode, SharedPreferences pref) {
        return Single.<FlashMode>create(emitter -> emitFlashMode(mode, pref, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void emitFlashMode(FlashMode mode, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        // With a null manager the method returns without calling the emitter, so the Single
        // neither succeeds nor fails.
        if(cameraManager != null) {
            int i = cameraManager.getCameraHelper().getCameraId();
            // camera 1 only switches between off and torch
            if(i == 1) {
                // Camera 1 only toggles between OFF and TORCH; any other incoming mode, such as
                // AUTO, is kept as is.
                if(mode == FlashMode.OFF) mode = FlashMode.TORCH;
                else if(mode == FlashMode.TORCH) mode = FlashMode.OFF;
            } else {
                // Other camera ids cycle OFF to AUTO to TORCH and back to OFF. For example AUTO
                // becomes TORCH. Any mode outside these three is passed on unchanged.
                if(mode == FlashMode.OFF) mode = FlashMode.AUTO;
                else if(mode == FlashMode.AUTO) mode = FlashMode.TORCH;
                else if(mode == FlashMode.TORCH) mode = FlashMode.OFF;
            }
            if(pref != null) {
                // Saving is on unless "flash_save" is false. The key includes the camera id, so id
                // 0 stores under "flash_0"; the value is the enum ordinal, so reordering FlashMode
                // changes what stored values mean.
                boolean isFrontFlashSave = pref.getBoolean("flash_save", true);
                if(isFrontFlashSave) {
                    pref.edit()
                            .putInt("flash_" + cameraManager.getCameraHelper().getCameraId(), mode.ordinal())
                            .apply();
                }
            }
            // The boolean from setFlashMode is not used: the new mode is emitted and saved even
            // when the camera does not list it as supported.
            setFlashMode(mode);
            emitter.onSuccess(mode);
        }
    }

    /**
     * Applies the mode only when the helper's list of supported flash-mode strings contains the
     * mode's label. It returns true only in that case, and false on any missing manager, helper or
     * list.
     */
    public boolean setFlashMode(FlashMode flashMode) {
        if(cameraManager != null
                && cameraManager.getCameraHelper() != null
                && cameraManager.getCameraHelper().getFlashModes() != null) {
            if(cameraManager.getCameraHelper().getFlashModes().contains(flashMode.getLabel())) {
                cameraManager.getCameraHelper().setFlashMode(flashMode.getLabel());
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the self-timer seconds, stores them under "timer" and emits them on the main
     * thread.
     */
    public Single<Integer> cycleTimer(int defaultTimer, boolean isUpdated, SharedPreferences pref) {
        return Single.<Integer>create(emitter -> emitTimer(defaultTimer, isUpdated, pref, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitTimer(int defaultTimer, boolean isUpdated, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        // cycles 0 -> 3 -> 5 -> 10 -> 15 -> 0, skipping 15 when updated
        int newTimer = 0;
        switch(defaultTimer) {
            case 0:
                newTimer = 3;
                break;
            case 3:
                newTimer = 5;
                break;
            case 5:
                newTimer = 10;
                break;
            case 10:
                // When isUpdated is true, 10 leaves newTimer at its initial 0, so the cycle
                // becomes 0, 3, 5, 10, 0.
                if(!isUpdated) {
                    newTimer = 15;
                }
                break;
            case 15:
                newTimer = 0;
                break;
            // Values outside the cycle, for example 7, are stored and emitted unchanged, so the
            // timer stays on them.
            default:
                newTimer = defaultTimer;
                break;
        }
        if(pref != null) {
            pref.edit().putInt("timer", newTimer).apply();
        }
        emitter.onSuccess(newTimer);
    }

    /**
     * Inverts the flag, stores it under "isBrightnessVisible" when pref is not null, and emits the
     * new value on the main thread.
     */
    public Single<Boolean> toggleBrightnessVisible(boolean muteUiVisible, SharedPreferences pref) {
        return Single.<Boolean>create(emitter -> emitBrightnessVisible(muteUiVisible, pref, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitBrightnessVisible(boolean muteUiVisible, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        boolean isVisible = !muteUiVisible;
        if(pref != null) {
            pref.edit().putBoolean("isBrightnessVisible", isVisible).apply();
        }
        emitter.onSuccess(isVisible);
    }

    /**
     * Advances the grid type through its three-step cycle, stores it under "mGridType" and emits
     * it on the main thread.
     */
    public Single<Integer> cycleGridType(int gridType, SharedPreferences pref) {
        return Single.<Integer>create(emitter -> emitGridType(gridType, pref, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitGridType(int gridType, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        // cycles -1 -> 0 -> 1 -> -1, other values are kept
        int newType = 0;
        switch(gridType) {
            case 1:
                newType = -1;
                break;
            case 0:
                newType = 1;
                break;
            case -1:
                newType = 0;
                break;
            default:
                newType = gridType;
                break;
        }
        if(pref != null) {
            pref.edit().putInt("mGridType", newType).apply();
        }
        emitter.onSuccess(newType);
    }

    /**
     * Decides on an io thread whether a capture may proceed. The context argument is not passed
     * on; only the camera mode and isActive affect the result.
     */
    public Single<Boolean> checkCaptureReady(Context context, CameraMode cameraMode, int isActive) {
        return Single.<Boolean>create(emitter -> emitCaptureReady(cameraMode, isActive, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void emitCaptureReady(CameraMode cameraMode, int isActive, SingleEmitter emitter) throws Exception {
        boolean isCapturable = false;
        if(cameraManager != null
                && cameraManager.getCameraHelper() != null
                && cameraManager.getCameraHelper().getCamera() != null) {

            if(!cameraMode.needsReset()) {
                resetState();
            }

            // Only isActive == 0 emits anything. Any other value leaves the Single without a
            // result, even when the camera is present.
            if(isActive == 0) {
                // The flag is true when CameraConfig.isDirty is set or previewMaxSize exceeds
                // surfaceSize. Otherwise it is true only at NORMAL quality. For example, a clean
                // config with preview 1920, surface 2000 and quality other than NORMAL yields
                // false.
                if(!CameraConfig.isDirty
                        && CameraConfig.previewMaxSize <= CameraConfig.surfaceSize) {
                    if(CameraConfig.qualityLevel == CameraConfig.QualityLevel.NORMAL) {
                        isCapturable = true;
                    }
                } else {
                    isCapturable = true;
                }

                try {
                    // Front camera on a device that AppUtil reports as Sol Prime always counts as
                    // capturable. Any exception from the check is ignored and keeps the earlier
                    // result.
                    if(cameraManager.getCameraHelper().isFrontCamera()) {
                        if(AppUtil.isSolPrimeDevice()) {
                            isCapturable = true;
                        }
                    }
                } catch(Exception e) {
                }

                // Copies the live orientation into captureOrientation at this moment.
                // mergeCollageBitmaps, scaleCapturedBitmaps and createCapturedImage rotate by this
                // stored value, not by the orientation at save time.
                CameraConfig.captureOrientation = CameraConfig.orientation;
                emitter.onSuccess(isCapturable);
            }
        } else {
            // Reports which link is missing. Note that a present helper with a null camera gives
            // "camera is null".
            if(cameraManager != null) {
                if(cameraManager.getCameraHelper() != null) {
                    emitter.onError(new Exception("camera is null"));
                } else {
                    emitter.onError(new Exception("camera helper is null"));
                }
            } else {
                emitter.onError(new Exception("cameraManager is null"));
            }
        }
    }

    /**
     * Starts a silent-mode capture on the subscriber's thread, since no scheduler is set. The
     * emitter is passed in but not signalled here.
     */
    public Single<CapturedImage> captureMuted(CameraManager.CameraType captureType, int muteMode) {
        return Single.<CapturedImage>create(emitter -> emitCaptureMuted(captureType, muteMode, emitter));
    }

    private void emitCaptureMuted(CameraManager.CameraType captureType, int muteMode, SingleEmitter emitter) throws Exception {
        boolean mirror = false;

        // Mirroring is wanted only for the front camera with isFlipLeft set. If the helper lookup
        // throws, mirror stays false, but the call below reads the helper again without
        // protection.
        try {
            mirror = cameraManager.getCameraHelper().isFrontCamera() && CameraConfig.isFlipLeft;
        } catch(Exception e) {
        }

        cameraManager.captureMuteMode(
                captureType, CameraConfig.isSwapped, muteMode, cameraManager.getCameraHelper().isFrontCamera(), mirror);
    }

    private void emitCaptureWithCallback(final CameraManager.CameraType capture, Camera.PictureCallback pictureCallback, ObservableEmitter e) throws Exception {
        cameraManager.capture(capture, pictureCallback);
    }

    /**
     * Starts a normal capture on the subscribing thread. The picture arrives through the given
     * PictureCallback, not through the Observable, whose emitter is never signalled here.
     */
    public Observable captureWithCallbackAsync(final CameraManager.CameraType capture, Camera.PictureCallback pictureCallback) {
        return Observable.create(emitter -> emitCaptureWithCallback(capture, pictureCallback, emitter));
    }

    /**
     * Marks a failed directory creation during save. It is thrown inside emitSavedImage's try
     * blocks and caught there, so the next fallback path is tried.
     */
    public static class SaveMkdirFailedException extends Exception {
        public SaveMkdirFailedException(String message) {
            super(message);
        }
    }

    /**
     * Emitted when the result bitmap is null or already recycled after stamping, before any file
     * is opened.
     */
    public static class SaveResultFailedException extends Exception {
        public SaveResultFailedException(String message) {
            super(message);
        }
    }

    /**
     * Emitted when no output stream could be opened, or when the last-resort directory itself
     * fails with an exception; its message includes the permission state.
     */
    public static class SaveOutputstreamFailedException extends Exception {
        public SaveOutputstreamFailedException(String message) {
            super(message);
        }
    }

    /**
     * Emitted when writing the JPEG, closing the stream or registering the file throws. It carries
     * the stack trace of the underlying exception.
     */
    public static class SavingFailedException extends Exception {
        public SavingFailedException(String message) {
            super(message);
        }
    }

    /**
     * Decodes the JPEG bytes of a capture into a CapturedImage and crops it for the chosen layout.
     * No scheduler is set, so it runs on the subscribing thread.
     */
    public Single<CapturedImage> decodeCaptureBytes(byte[] bytes, CameraListener camListener, Bitmap capturedBitmap) {
        return Single.<CapturedImage>create(emitter -> emitDecodedCapture(bytes, capturedBitmap, camListener, emitter));
    }

    private void emitDecodedCapture(byte[] bytes, Bitmap capturedBitmap, CameraListener camListener,
                                    SingleEmitter emitter) throws Exception {
        CapturedImage capturedImage = null;
        Logger.debug("mira 유음 create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
        if(bytes != null && bytes.length != 0) {
            Logger.debug("mira 유음 change bytes -> bitmap " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

            try {
                ByteArrayInputStream is = new ByteArrayInputStream(bytes);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A mutable bitmap is requested so that later steps can draw stamps and overlays
                // straight onto it with a Canvas.
                opts.inMutable = true;
                Bitmap mainBitmap = BitmapFactory.decodeStream(is, null, opts);
                // With CameraConfig.isSwapped a full ARGB_8888 copy is kept as the second bitmap.
                // This doubles the memory in use until the copy is recycled.
                Bitmap secondBitmap = CameraConfig.isSwapped ? mainBitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
                // Checks width times height times 4 bytes, matching ARGB_8888. For example 4000 by
                // 3000 pixels needs 48,000,000 bytes.
                AppUtil.checkBitmapFitsInMemory(mainBitmap.getWidth(),
                        mainBitmap.getHeight(), 4);

                if(!checkPreConditionBitmap(secondBitmap, mainBitmap)) {
                    com.crashlytics.android.Crashlytics
                            .logException(new Throwable("checkPreConditionBitmap false"));
                    throw new NullPointerException();
                }
                capturedImage = new CapturedImage(secondBitmap, mainBitmap, capturedBitmap);
                capturedImage.isFixedSize = false;
                // Resizes both bitmaps and, for the 1:1 layout, center-crops them to squares.
                capturedImage = cropCollageBitmaps(camListener, capturedImage, capturedBitmap);
            } catch(Exception e) {
                emitter.onError(e);
                // Returns right after onError so that onSuccess is never called on the same
                // emitter.
                return;
            }
            emitter.onSuccess(capturedImage);
        } else {
            emitter.onError(new NullPointerException("no picture data"));
        }
    }

    //  handle, recycle
    public boolean checkPreConditionBitmap(Bitmap secondBitmap, Bitmap mainBitmap) {
        // Returns false only when mainBitmap is null. It then recycles the second bitmap so that
        // it is not left behind without an owner.
        if(mainBitmap == null) {
            if(secondBitmap != null && !secondBitmap.isRecycled()) secondBitmap.recycle();
            return false;
        }
        return true;
    }

    /**
     * Shrinks both bitmaps to the size limit, then, only for PIC_1X1, cuts both to centered
     * squares. It returns a new CapturedImage that carries the isFixedSize flag over, with
     * filterBitmap as the third bitmap.
     */
    public CapturedImage cropCollageBitmaps(CameraListener camListener, CapturedImage capturedImage,
                                            Bitmap filterBitmap) {
        Bitmap secondBitmap = capturedImage.secondBitmap;
        Bitmap mainBitmap = capturedImage.mainBitmap;

        // bitmap > MAX_RESIZE_SIZE 이면 resize
        secondBitmap = checkAndResizeBitmap(secondBitmap);
        mainBitmap = checkAndResizeBitmap(mainBitmap);

        // If resizing yielded no usable main bitmap, the original object is returned unchanged
        // instead of a cropped copy.
        if(mainBitmap == null || mainBitmap.isRecycled()) {
            return capturedImage;
        }

        // center crop
        if(camListener == CameraListener.PIC_1X1) {
            // Landscape case: a 4000 by 3000 main gives offsetX 500 and a source rect from 500 to
            // 3500 across the full height, drawn into a 3000 by 3000 square.
            if(mainBitmap.getWidth() > mainBitmap.getHeight()) {
                int offsetX = (int) ((mainBitmap.getWidth() - mainBitmap.getHeight()) / 2f);
                // The second bitmap is cut with the offset computed from the main one, so both
                // must have the same size for the squares to line up.
                if(secondBitmap != null && !secondBitmap.isRecycled()) {
                    Bitmap square = Bitmap.createBitmap(secondBitmap.getHeight(),
                            secondBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(square);
                    canvas.drawBitmap(secondBitmap,
                            new Rect(offsetX, 0, secondBitmap.getWidth() - offsetX, secondBitmap.getHeight()),
                            new Rect(0, 0, square.getWidth(), square.getHeight()), null);
                    secondBitmap.recycle();
                    secondBitmap = square;
                }

                Bitmap square = Bitmap.createBitmap(mainBitmap.getHeight(),
                        mainBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(square);
                canvas.drawBitmap(mainBitmap,
                        new Rect(offsetX, 0, mainBitmap.getWidth() - offsetX, mainBitmap.getHeight()),
                        new Rect(0, 0, square.getWidth(), square.getHeight()), null);

                // Each source is recycled as soon as its square exists, so callers must not keep
                // references to the bitmaps they passed in.
                mainBitmap.recycle();
                mainBitmap = square;
            } else {
                // Portrait or square case: 3000 by 4000 gives offsetY 500 and a 3000 by 3000
                // square taken from rows 500 to 3500. A square input gives offset 0 and simply
                // copies it.
                int offsetY = (int) ((mainBitmap.getHeight() - mainBitmap.getWidth()) / 2f);
                if(secondBitmap != null && !secondBitmap.isRecycled()) {
                    Bitmap square = Bitmap.createBitmap(secondBitmap.getWidth(),
                            secondBitmap.getWidth(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(square);
                    canvas.drawBitmap(secondBitmap,
                            new Rect(0, offsetY, secondBitmap.getWidth(), secondBitmap.getHeight() - offsetY),
                            new Rect(0, 0, square.getWidth(), square.getHeight()), null);
                    secondBitmap.recycle();
                    secondBitmap = square;
                }

                Bitmap square = Bitmap.createBitmap(
                        mainBitmap.getWidth(), mainBitmap.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(square);
                canvas.drawBitmap(mainBitmap,
                        new Rect(0, offsetY, mainBitmap.getWidth(), mainBitmap.getHeight() - offsetY),
                        new Rect(0, 0, square.getWidth(), square.getHeight()), null);

                mainBitmap.recycle();
                mainBitmap = square;
            }
        }
        // A fresh object is returned, so callers must use the returned image rather than the one
        // passed in.
        CapturedImage croppedImage = new CapturedImage(secondBitmap, mainBitmap, filterBitmap);
        croppedImage.isFixedSize = capturedImage.isFixedSize;

        return croppedImage;
    }

    // for collage
    public CollageTarget computeCollageTarget(FaceData rect, PreviewSize previewSize, Point targetSize, int width, int height) {

        // Returns null when no face data is given, the collage slot index is beyond the list, or
        // any step throws; each exception is logged.
        if(rect != null) {
            try {
                // CameraConfig.collageIndex picks which slot rectangle of the layout is being
                // filled. The rectangles are fractions of the output, read from collages.json.
                if(rect.rects != null && CameraConfig.collageIndex < rect.rects.size()) {
                    float sourceRatio = (float) previewSize.getWidth() / previewSize
                            .getHeight();
                    RectF face = rect.rects.get(CameraConfig.collageIndex);

                    // Here confidence holds the layout's "tratio" value, so the ratio works out to
                    // slot width times tratio over slot height. For example a half-width,
                    // full-height slot with tratio 1 gives 0.5.
                    float width2 = face.width() * (rect.confidence * 100f);
                    float height2 = face.height() * (100f);
                    float targetRatio = width2 / height2;

                    int offsetX = 0;
                    int offsetY = 0;
                    int targetWidth = previewSize.getWidth();
                    int targetHeight = previewSize.getHeight();

                    // Ratios within 0.001 of the preview ratio keep the whole preview. Example:
                    // preview 1920 by 1080 (about 1.78) and ratio 0.5 take the second branch:
                    // offsetX = 1920 − 540 = 1380, so the crop is 540 by 1080.
                    if(targetRatio > sourceRatio + 0.001f) {
                        offsetY = (int) (previewSize.getHeight() - (previewSize.getWidth() / targetRatio));
                        targetWidth = previewSize.getWidth();
                        targetHeight = previewSize.getHeight() - offsetY;

                    } else if(targetRatio < sourceRatio - 0.001f) {
                        offsetX = (int) (previewSize.getWidth() - (previewSize.getHeight() * targetRatio));
                        targetWidth = previewSize.getWidth() - offsetX;
                        targetHeight = previewSize.getHeight();
                    }

                    // Without a given size, the output is sized so that the crop fills the slot.
                    // Continuing the example: 540 / 0.5 = 1080 and 1080 / 1.0 = 1080, giving a
                    // 1080 by 1080 Point before CameraUtils limits it.
                    if(targetSize == null) {
                        int registered = (int) ((float) targetWidth / face.width());
                        int regHeight = (int) ((float) targetHeight / face.height());
                        targetSize = new Point(registered, regHeight);
                        CameraUtils.limitPictureSize(targetSize);
                    }

                    // The whole crop margin is split over both edges. In the example 1380 becomes
                    // 690 per side, and the source rect becomes 690 to width − 690.
                    offsetX = offsetX / 2;
                    offsetY = offsetY / 2;

                    Rect sourceRect = new Rect();
                    Rect destRect = new Rect();
                    // Both branches cut the same source rect from the passed width and height;
                    // only the destination slot differs.
                    if(cameraManager.getCameraHelper().isFrontCamera()) {
                        // front camera: mirror the slot horizontally
                        sourceRect.set(offsetX, offsetY, width - offsetX, height - offsetY);
                        // Mirrors the slot across the output: with a 1080-wide target and a slot
                        // from 0 to 0.5, the front camera draws into 540 to 1080 instead of 0 to
                        // 540.
                        destRect.set((int) (targetSize.x * (1 - face.right)), (int) (targetSize.y * face.top),
                                (int) (targetSize.x * (1 - face.left)), (int) (targetSize.y * face.bottom));
                    } else {
                        sourceRect.set(offsetX, offsetY, width - offsetX, height - offsetY);
                        destRect.set((int) (targetSize.x * face.left), (int) (targetSize.y * face.top),
                                (int) (targetSize.x * face.right), (int) (targetSize.y * face.bottom));

                    }

                    Logger.verbose("theo targetX : " + (int) (targetSize.x * face.left) + " / " + face.left +
                            " / " + targetSize.x);

                    CollageTarget target = new CollageTarget(face, sourceRect, destRect, targetSize,
                            offsetX, offsetY);
                    return target;
                }
            } catch(Exception ex) {
                Logger.debug("collague error : " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Draws the main capture into the collage canvas at the slot. When isSwapped, it also draws
     * the second bitmap into the effect canvas with the same rects, so the two layers stay
     * aligned.
     */
    public void drawCollageBitmaps(CapturedImage capturedImage, CollageTarget target, Canvas canvas, Canvas effectCanvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // Bitmap filtering smooths the scaling from the source rect to the slot rect.
        paint.setFilterBitmap(true);
        paint.setDither(false);
        canvas.drawBitmap(capturedImage.mainBitmap, target.getSourceRect(), target.getDestRect(), paint);

        if(CameraConfig.isSwapped) {
            if(capturedImage.secondBitmap != null && !capturedImage.secondBitmap.isRecycled()) {
                effectCanvas.drawBitmap(capturedImage.secondBitmap, target.getSourceRect(), target.getDestRect(), paint);
            }
        }
    }

    /**
     * Draws the filtered frame into the slot, flipped left to right for the front camera. It takes
     * ownership of filterBitmap: filterBitmap is recycled before returning in both branches.
     */
    public void drawMirroredBitmap(Canvas canvas, Bitmap filterBitmap, CollageTarget target) {
        if(cameraManager.getCameraHelper().isFrontCamera()) {
            // A rotation of 0 makes this a plain full-size copy; the flip below is then drawn from
            // that copy into a new ARGB_8888 bitmap.
            android.graphics.Matrix rm = new android.graphics.Matrix();
            rm.postRotate(0);
            Bitmap rotated = android.graphics.Bitmap
                    .createBitmap(filterBitmap, 0, 0, filterBitmap.getWidth(), filterBitmap.getHeight(), rm,
                            true);
            Logger.debug("theo 0");

            // flip horizontally
            android.graphics.Matrix m = new android.graphics.Matrix();
            Bitmap flipped = android.graphics.Bitmap
                    .createBitmap(rotated.getWidth(), rotated.getHeight(),
                            Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(flipped);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Scale −1 on x around the center maps each column x to width − x, giving a left-right
            // mirror of the same size.
            m.setScale(-1, 1, flipped.getWidth() / 2, flipped.getHeight() / 2);
            c.drawBitmap(rotated, m, paint);

            canvas.drawBitmap(flipped, target.getSourceRect(), target.getDestRect(), null);

            if(rotated != null && !rotated.isRecycled()) {
                rotated.recycle();
            }

            if(flipped != null && !flipped.isRecycled()) {
                flipped.recycle();
            }
        } else {
            canvas.drawBitmap(filterBitmap, target.getSourceRect(), target.getDestRect(), null);
        }

        // Runs for both cameras, so after this call the caller must not draw or save filterBitmap.
        if(filterBitmap != null && !filterBitmap.isRecycled()) {
            filterBitmap.recycle();
        }
    }

    /**
     * Rotates and flips the collage layers through ImageNativeLibrary, lays the filtered layer
     * over the main one, and returns the result. It returns null if anything throws. Each input
     * bitmap is recycled once it has been wrapped, so callers must use only the returned image.
     */
    public CapturedImage mergeCollageBitmaps(Bitmap overlayBitmap, Bitmap mainBitmap, Bitmap secondBitmap) {
        try {
            // The Java bitmap is recycled right after wrapping, and its pixels are read back later
            // only through getBitmap on the wrapper.
            final ImageNativeLibrary mainLib = new ImageNativeLibrary(mainBitmap);
            Logger.debug("COLLAGUE drawBitmap 1111");

            if(mainBitmap != null && !mainBitmap.isRecycled()) {
                mainBitmap.recycle();
            }

            final ImageNativeLibrary filterLib = (secondBitmap == null || secondBitmap
                    .isRecycled()) ?
                    null : new ImageNativeLibrary(secondBitmap);
            if(secondBitmap != null && !secondBitmap.isRecycled()) {
                secondBitmap.recycle();
            }

            Logger.debug("collagueorigin post " + (overlayBitmap != null) + " " + (overlayBitmap
                    != null && !overlayBitmap.isRecycled()));
            // The overlay is processed only when isSwapped. Otherwise it is passed into the result
            // untouched, without rotation or flip.
            final ImageNativeLibrary orginLib = (!CameraConfig.isSwapped
                    || overlayBitmap == null || overlayBitmap
                    .isRecycled()) ?
                    null : new ImageNativeLibrary(overlayBitmap);
            if(CameraConfig.isSwapped && overlayBitmap != null && !overlayBitmap.isRecycled()) {
                overlayBitmap.recycle();
            }

            Logger.debug("COLLAGUE drawBitmap 2222");

            // Called after the three source bitmaps are recycled, so their memory can be reclaimed
            // before the native rotations run.
            MemoryCleaner.clean();

            Logger.debug("COLLAGUE drawBitmap 3333");

            // Front camera turns counter-clockwise for 90 and clockwise for 270, the opposite of
            // the back camera below. All wrapped layers get the same turn so they stay aligned.
            if(cameraManager.getCameraHelper().isFrontCamera()) {
                if(CameraConfig.captureOrientation != 0) {
                    if(CameraConfig.captureOrientation == 90) {
                        mainLib.rotateCcw90();
                        if(orginLib != null) {
                            orginLib.rotateCcw90();
                        }
                        if(filterLib != null) {
                            filterLib.rotateCcw90();
                        }
                    } else if(CameraConfig.captureOrientation == 180) {
                        mainLib.rotate180();
                        if(orginLib != null) {
                            orginLib.rotate180();
                        }
                        if(filterLib != null) {
                            filterLib.rotate180();
                        }
                    } else if(CameraConfig.captureOrientation == 270) {
                        mainLib.rotateCw90();
                        if(orginLib != null) {
                            orginLib.rotateCw90();
                        }
                        if(filterLib != null) {
                            filterLib.rotateCw90();
                        }
                    }
                }

                // Only front-camera layers are flipped, and only after rotating, so the flip acts
                // on the final orientation.
                if(CameraConfig.isFlipLeft) {
                    mainLib.flipHorizontal();
                    if(orginLib != null) {
                        orginLib.flipHorizontal();
                    }
                    if(filterLib != null) {
                        filterLib.flipHorizontal();
                    }
                }
            } else {
                // Back camera: 90 turns clockwise, 180 turns half way, 270 turns
                // counter-clockwise. No flip is applied here.
                if(CameraConfig.captureOrientation != 0) {
                    if(CameraConfig.captureOrientation == 90) {
                        mainLib.rotateCw90();
                        if(orginLib != null) {
                            orginLib.rotateCw90();
                        }
                        if(filterLib != null) {
                            filterLib.rotateCw90();
                        }
                    } else if(CameraConfig.captureOrientation == 180) {
                        mainLib.rotate180();
                        if(orginLib != null) {
                            orginLib.rotate180();
                        }
                        if(filterLib != null) {
                            filterLib.rotate180();
                        }
                    } else if(CameraConfig.captureOrientation == 270) {
                        mainLib.rotateCcw90();
                        if(orginLib != null) {
                            orginLib.rotateCcw90();
                        }
                        if(filterLib != null) {
                            filterLib.rotateCcw90();
                        }
                    }
                }
            }

            Logger.debug("COLLAGUE drawBitmap 4444");

            Bitmap mainBitmapResult = mainLib.getBitmap();

            if(orginLib != null) {
                overlayBitmap = orginLib.getBitmap();
            }

            // The second layer is stretched over the full size of the main result, then recycled,
            // so only the merged main bitmap remains.
            if(filterLib != null) {
                Bitmap filterBitmapResult = filterLib.getBitmap();
                if(filterBitmapResult != null) {
                    Canvas canvas = new Canvas(mainBitmapResult);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Rect rect = new Rect(0, 0, mainBitmapResult.getWidth(),
                            mainBitmapResult.getHeight());
                    canvas.drawBitmap(filterBitmapResult, null, rect, paint);
                    if(filterBitmapResult != null && !filterBitmapResult.isRecycled()) {
                        filterBitmapResult.recycle();
                        filterBitmapResult = null;
                    }
                }
            }

            // The result carries the processed or passed-through overlay, the merged main bitmap
            // and no third bitmap.
            CapturedImage capturedImage = new CapturedImage(overlayBitmap, mainBitmapResult, null);

            return capturedImage;
        } catch(Exception ex) {
            Logger.debug("mira collague post error : " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the bitmap as is when both sides fit EngineConfig.MAX_RESIZE_SIZE. Otherwise it
     * returns a new scaled bitmap and recycles the input, so callers must replace their reference
     * with the result.
     */
    private Bitmap checkAndResizeBitmap(Bitmap bitmap) {
        if(bitmap == null) {
            return null;
        }

        Logger.debug("GGGG " + "checkNResizeBitmap" + " resized bitmap before " + bitmap.getWidth() + " " +
                "" +
                "" + bitmap.getHeight() + " MAX PIC SIZE " + EngineConfig.MAX_PIC_SIZE + " " + "MAX_RESIZE_SIZE " + EngineConfig.MAX_RESIZE_SIZE);
        int MAX_RESIZE_SIZE = EngineConfig.MAX_RESIZE_SIZE;
        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();

        if(tempWidth > MAX_RESIZE_SIZE || tempHeight > MAX_RESIZE_SIZE) {
            // shrink the longer side to about 70% of the limit
            int localMAX_RESIZE_SIZE = (int) (MAX_RESIZE_SIZE * 0.703125f);
            float resizer = 1;
            // The width sets the factor whenever it exceeds the limit; otherwise the height does.
            // With a limit of 4000 the target is 2812, so a 5000 by 3000 image scales by 0.5624 to
            // 2812 by 1687.
            if(tempWidth > MAX_RESIZE_SIZE) {
                resizer = (float) localMAX_RESIZE_SIZE / (float) tempWidth;
            } else {
                resizer = (float) localMAX_RESIZE_SIZE / (float) tempHeight;
            }

            float finalWidth = (float) tempWidth * resizer;
            float finalHeight = (float) tempHeight * resizer;

            Logger.debug("GGGG " + "checkNResizeBitmap" + " resized bitmap before " + tempWidth + " " +
                    "" + tempHeight + " after : " + finalWidth + " " + finalHeight);

            // The source is recycled before scaling, so the native wrapper's copy is the only
            // pixel data left, and the result is read back from it.
            ImageNativeLibrary imageProcess = new ImageNativeLibrary(bitmap);
            bitmap.recycle();
            MemoryCleaner.clean();
            imageProcess.scale((int) finalWidth, (int) finalHeight, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
            bitmap = imageProcess.getBitmap();
            Logger.debug
                    ("GGGG " + "checkNResizeBitmap" + " resized bitmap result " + (bitmap != null));
        }

        return bitmap;
    }

    /**
     * Center-crops to the target size, clamped to the bitmap. It returns the same bitmap object
     * when both sides are smaller than the target, so callers compare references to know whether a
     * new bitmap exists.
     */
    private Bitmap centerCropBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        if(bitmap == null) {
            return null;
        }

        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();

        // Example: 3000 by 4000 with target 3150 by 3809 gives offsets 0 and 95. The width is
        // clamped to 3000, so the crop is 3000 by 3809.
        if(tempWidth >= targetWidth || tempHeight >= targetHeight) {
            int offsetX = 0;
            int offsetY = 0;
            if(tempWidth > targetWidth) {
                offsetX = (tempWidth - targetWidth) / 2;
            }

            if(tempHeight > targetHeight) {
                offsetY = (tempHeight - targetHeight) / 2;
            }

            if(targetWidth > tempWidth) {
                targetWidth = tempWidth;
            }

            // A target taller than the bitmap keeps the aspect ratio by narrowing the width.
            // Example: 1000 by 1000 with target 900 by 1200 gives width (int)(1000 / 1.2) = 833
            // and height 1000, with offsetX 50.
            if(targetHeight > tempHeight) {
                targetWidth = (int) (tempWidth / ((float) targetHeight / (float) tempHeight));
                targetHeight = tempHeight;
            }

            return Bitmap.createBitmap(bitmap, offsetX, offsetY, targetWidth, targetHeight);
        }

        return bitmap;
    }

    /**
     * Computes the same centered crop as centerCropBitmap but returns it as a Rect instead of
     * cutting pixels. When both sides are strictly smaller than the destination, it returns the
     * whole bitmap.
     */
    private Rect computeCenterCropRect(Bitmap bitmap, int destWidth, int destHeight) {
        if(bitmap == null) {
            return null;
        }

        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();

        if(tempWidth < destWidth && tempHeight < destHeight) {
            return new Rect(0, 0, tempWidth, tempHeight);
        }

        int offsetX = 0;
        int offsetY = 0;
        if(tempWidth > destWidth) {
            offsetX = (tempWidth - destWidth) / 2;
        }

        if(tempHeight > destHeight) {
            offsetY = (tempHeight - destHeight) / 2;
        }

        if(destWidth > tempWidth) {
            destWidth = tempWidth;
        }

        if(destHeight > tempHeight) {
            destWidth = (int) (tempWidth / ((float) destHeight / (float) tempHeight));
            destHeight = tempHeight;
        }

        Logger.debug("Nolan : " + offsetX + " / " + offsetY + " / " + destWidth + " / " + destHeight + " / " + tempWidth + " / " + tempHeight);

        // Example: 1200 by 1600 with a 1080 by 1920 destination gives offsets 60 and 0. The width
        // becomes (int)(1200 / 1.2) = 1000, so the rect runs from 60 to 1060 across and 0 to 1600
        // down.
        return new Rect(offsetX, offsetY, offsetX + (destWidth), offsetY + (destHeight));
    }

    /**
     * Returns a rotated copy, mirrored left to right only when mirroring is asked for and
     * EngineState.isMirror is not already set. It returns null for a null or recycled input and
     * does not recycle the input itself.
     */
    private Bitmap rotateAndMirrorBitmap(Bitmap bmp, int rotation, boolean isMirror) {
        if(bmp == null || bmp.isRecycled()) {
            return null;
        }

        // The rotated intermediate is recycled after the flip, so only the flipped bitmap is
        // handed back.
        if(isMirror && !EngineState.isMirror) {
            android.graphics.Matrix rm = new android.graphics.Matrix();
            rm.postRotate(rotation);
            Bitmap rotated = android.graphics.Bitmap
                    .createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rm, true);

            // flip the rotated bitmap horizontally
            android.graphics.Matrix m = new android.graphics.Matrix();
            Bitmap flipped = android.graphics.Bitmap

                    .createBitmap(rotated.getWidth(), rotated.getHeight(),
                            Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(flipped);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            m.setScale(-1, 1, flipped.getWidth() / 2, flipped.getHeight() / 2);
            c.drawBitmap(rotated, m, paint);

            if(rotated != null && !rotated.isRecycled()) {
                rotated.recycle();
            }

            return flipped;
        } else {
            android.graphics.Matrix rotateMatrix = new android.graphics.Matrix();
            rotateMatrix.postRotate(rotation);

            return android.graphics.Bitmap
                    .createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotateMatrix, true);

        }
    }

    /**
     * Adjusts capture bitmaps only for PIC_FULL. Other layouts return true with no change, and a
     * null image returns false.
     */
    public boolean scaleCapturedBitmaps(CameraListener camListener, CapturedImage capturedImage) {
        if(capturedImage == null) {
            return false;
        }

        if(camListener == CameraListener.PIC_FULL) {
            double fullRatio = 1.77777777777778;
            // The denominator is the target width stretched to a 1.7778 aspect. With target 1080
            // by 1920 and layoutOffsetX 96: 2016 / 1920 gives 1.05. A 3000 by 4000 main then aims
            // at 3150 by 3809.
            float scaleVal = (float) (CameraConfig.targetSize.y + CameraConfig.layoutOffsetX)
                    / (int)((double)CameraConfig.targetSize.x *fullRatio);

            if(capturedImage.mainBitmap != null && !capturedImage.mainBitmap.isRecycled()) {
                int targetWidth = 0;
                int targetHeight = 0;
                // Fixed-size images use the configured target size directly, swapped to match the
                // bitmap's portrait or landscape shape.
                if(capturedImage.isFixedSize) {
                    if(capturedImage.mainBitmap.getHeight() > capturedImage.mainBitmap.getWidth()) {
                        targetWidth = CameraConfig.targetSize.x;
                        targetHeight = CameraConfig.targetSize.y;
                    } else {
                        targetWidth = CameraConfig.targetSize.y;
                        targetHeight = CameraConfig.targetSize.x;
                    }
                } else {
                    targetWidth = (int) (capturedImage.mainBitmap.getWidth() * scaleVal);
                    targetHeight = (int) (capturedImage.mainBitmap.getHeight() / scaleVal);
                }

                Bitmap tempBitmap = centerCropBitmap(capturedImage.mainBitmap, targetWidth, targetHeight);

                // The overlay is rotated by the stored capture orientation, mirrored for the front
                // camera, drawn onto the centered region of the cropped main bitmap, and then
                // released.
                if(capturedImage.isFixedSize) {
                    if(capturedImage.overlayBitmap != null && !capturedImage.overlayBitmap
                            .isRecycled() && tempBitmap != null && !tempBitmap.isRecycled()) {
                        Canvas rotate = new Canvas(tempBitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        capturedImage.overlayBitmap = rotateAndMirrorBitmap(capturedImage
                                .overlayBitmap, CameraConfig.captureOrientation, cameraManager.getCameraHelper
                                ().isFrontCamera());

                        rotate.drawBitmap(capturedImage.overlayBitmap, null,
                                computeCenterCropRect(tempBitmap, targetWidth, targetHeight), paint);

                        capturedImage.overlayBitmap.recycle();
                        capturedImage.overlayBitmap = null;
                    }
                }

                // centerCropBitmap can return its input unchanged, so the old bitmap is recycled
                // only when a new one was made.
                if(tempBitmap != capturedImage.mainBitmap) {
                    capturedImage.mainBitmap.recycle();
                    capturedImage.mainBitmap = tempBitmap;
                }
            }

            // The second bitmap gets the same size rule but no overlay.
            if(capturedImage.secondBitmap != null && !capturedImage.secondBitmap.isRecycled()) {
                int targetWidth = 0;
                int targetHeight = 0;

                if(capturedImage.isFixedSize) {
                    if(capturedImage.secondBitmap.getHeight() > capturedImage.secondBitmap.getWidth
                            ()) {
                        targetWidth = CameraConfig.targetSize.x;
                        targetHeight = CameraConfig.targetSize.y;
                    } else {
                        targetWidth = CameraConfig.targetSize.y;
                        targetHeight = CameraConfig.targetSize.x;
                    }
                } else {
                    targetWidth = (int) (capturedImage.secondBitmap.getWidth() * scaleVal);
                    targetHeight = (int) (capturedImage.secondBitmap.getHeight() / scaleVal);
                }
                Bitmap tempBitmap = centerCropBitmap(capturedImage.secondBitmap, targetWidth,
                        targetHeight);

                if(tempBitmap != capturedImage.secondBitmap) {
                    capturedImage.secondBitmap.recycle();
                    capturedImage.secondBitmap = tempBitmap;
                }
            }
        }

        return true;
    }


    /**
     * Builds the final bitmap on an io thread: it rotates and filters the main bitmap when needed,
     * draws any overlay on top, and emits the result on the main thread.
     */
    public Single<Bitmap> createCapturedImage(boolean isMute, CapturedImage image,
                                                      Filter filter) {
        return Single.<Bitmap>create(emitter -> emitCapturedImage(image, isMute, filter, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void emitCapturedImage(CapturedImage image, boolean isMute, Filter filter, SingleEmitter emitter) throws
            Exception {
        // Starts from the live EngineState.orientation. The overlay path below uses the
        // captureOrientation stored by checkCaptureReady instead.
        int finalRotation = EngineState.orientation;
        boolean isMirrored =  CameraConfig.isFlipLeft;

        Logger.error("trace crash createCapturedImage0");

        boolean isFrontCam = cameraManager.getCameraHelper().isFrontCamera();
        boolean hasFixedSize = image.isFixedSize;
        // Front camera on a Sol Prime device counts as fixed size, which skips rotation and
        // filtering below.
        if(isFrontCam) {
            try {
                if(AppUtil.isSolPrimeDevice()) {
                    hasFixedSize = true;
                }
            } catch(Exception e) {}
        }

        if(!isMute && !hasFixedSize) {
            // map the device orientation to the picture rotation
            if(finalRotation == 0) {
                if(isFrontCam) {
                    finalRotation = 270;
                } else {
                    finalRotation = 90;
                }
            } else if(finalRotation == 90) {
                if(isFrontCam) {
                    finalRotation = 0;
                } else {
                    finalRotation = 180;
                }
            } else if(finalRotation == 180) {
                if(isFrontCam) {
                    finalRotation = 90;
                } else {
                    finalRotation = 270;
                }
            } else if(finalRotation == 270) {
                if(isFrontCam) {
                    finalRotation = 180;
                } else {
                    finalRotation = 0;
                }
            }

            if(isFrontCam && EngineState.isMirror) {
                isMirrored = true;
            }

            // Flip models add half a turn. For example a front capture at orientation 0 first maps
            // to 270, then to (270 + 180) % 360 = 90.
            if(isFrontCam && AppUtil.isFrontCameraFlipModel()) {
                finalRotation = (finalRotation + 180) % 360;
            }

            if(!isFrontCam && AppUtil.isBackCameraFlipModel()) {
                finalRotation = (finalRotation + 180) % 360;
            }
        }

        Bitmap filterBitmap = null;
        Logger.error("trace crash createCapturedImage1 : " + hasFixedSize + " / " + isMute);

        // Only non-mute, non-fixed captures go through the filter, and its output replaces
        // image.mainBitmap. Otherwise the main bitmap is used as it is.
        if(!hasFixedSize && !isMute) {
            filterBitmap = CameraUtils.getBitmapWithFilterApplied(image.mainBitmap,
                    finalRotation, isFrontCam, isMirrored, filter);
            image.mainBitmap = filterBitmap;
        } else {
            Logger.debug("SaveTaskConshot isOneShotMute or collague ");
            filterBitmap = image.mainBitmap;
        }
        Logger.error("trace crash createCapturedImage2 : " + (image.overlayBitmap == null));

        // Mute captures use the overlay as it is; others rotate and mirror it to the stored
        // capture orientation. It is then stretched over the whole result, and both the drawn copy
        // and the original are recycled.
        if(image.overlayBitmap != null) {
            Bitmap overlay = null;
            if(isMute) {
                overlay = image.overlayBitmap;
            } else {
                overlay = CameraUtils.rotateAndMirror(image.overlayBitmap, CameraConfig
                                .captureOrientation,
                        isFrontCam);
            }
            Canvas canvas = new Canvas(filterBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Rect destRect = new Rect(0, 0, filterBitmap.getWidth(), filterBitmap.getHeight());
            canvas.drawBitmap(overlay, null, destRect, paint);

            if(overlay != null && !overlay.isRecycled()) {
                overlay.recycle();
                overlay = null;
            }

            if(image.overlayBitmap != null && !image.overlayBitmap.isRecycled()) {
                image.overlayBitmap.recycle();
            }
        }

        Logger.error("trace crash createCapturedImage3");

        emitter.onSuccess(filterBitmap);
    }

    /**
     * Saves the final JPEG and, for swapped captures, an original copy, then emits a ShareRequest
     * with the resulting URIs. No scheduler is set, so it runs on the subscribing thread.
     */
    public Single<CameraEvents.ShareRequest> saveCapturedImage(Context context, PictureType pictureType, long nowMillis,
                                                                       Bitmap originBitmap, Bitmap resultBitmap,
                                                                       boolean isMirrored, Location location, PreviewSize pickedSize,
                                                                       boolean mCurrentModeSelfie, boolean isFromSave) {
        return Single.<CameraEvents.ShareRequest>create(emitter -> emitSavedImage(context, pictureType,
                nowMillis, mCurrentModeSelfie, isMirrored, isFromSave, originBitmap, location,
                resultBitmap, pickedSize, emitter));
    }

    private void emitSavedImage(Context context, PictureType pictureType, long nowMillis,
                                boolean mCurrentModeSelfie, boolean isMirrored, boolean isFromSave,
                                Bitmap originBitmap, Location location,
                                Bitmap resultBitmap, PreviewSize pickedSize,
                                SingleEmitter emitter) throws Exception {
        // Sets up the album helper for this picture type, which performs the media-store writes,
        // JPEG encoding, EXIF updates and registration below.
        AlbumEventBus mAlbumEventBus = AlbumEventBus.newInstance(context, pictureType);

        Uri origUri = null;
        Uri newUri = null;

        LogoManager.SaveInfo saveInfo = null;
        Stamp stamp = null;

        try {
            LogoManager logoManager = LogoManager.getInstance(context);

            saveInfo = logoManager.getSaveInfo();

            // A stamp is attached only while a save is in progress, a stamp index has been chosen
            // and that index exists. In every other case the date stamp and tag are cleared.
            if(CameraConfig.lastSelectedIndex > -1 && CameraConfig.isSaveInProgress) {
                if(logoManager != null && logoManager.getStamps() != null
                        && logoManager.getStamps().size() > CameraConfig.lastSelectedIndex) {
                    stamp = logoManager.getStamps().get(CameraConfig.lastSelectedIndex);
                }

                if(stamp != null) {
                    saveInfo.setDate(stamp);
                    saveInfo.setTagged(true);
                } else {
                    saveInfo.setDate(null);
                    saveInfo.setTagged(false);
                }
            } else {
                saveInfo.setDate(null);
                saveInfo.setTagged(false);
            }
        } catch(Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }

        // The stamp used is whatever saveInfo holds after the block above, so an exception
        // part-way through still leaves any earlier value in effect.
        if(saveInfo != null) {
            stamp = saveInfo.getDate();
        }

        boolean actualFront = cameraManager.getCameraHelper().isFrontCamera();
        int currentRotation = cameraManager.getCameraHelper().getRotation();

        String dateTaken = AlbumEventBus.createShotName(nowMillis);
        String mFilename = dateTaken + ".jpg";
        String mFilePath = CameraConfig.defaultDirectory;

        // A fresh save goes to the default directory with a shot name plus ".jpg". A save from an
        // earlier image takes the last image URI as its path and has no separate file name.
        if(!isFromSave) {
            mFilePath = CameraConfig.defaultDirectory;
        } else {
            mFilePath = CameraConfig.lastImageUri.toString();
            mFilename = "";
        }

        // Read once before saving and used only in error messages, where it is compared with the
        // permission state at failure time.
        boolean isPermitted = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if(!isFromSave) {
            try {
                // Swapped captures also store an original copy in the media store. Any exception
                // there is only logged and leaves origUri null, while the main save goes on.
                if(CameraConfig.isSwapped) {
                    // save origin
                    Logger.debug("SaveTaskConshot saveOrigImage start " + actualFront + " " +
                            (((isMirrored || mCurrentModeSelfie)) && originBitmap != null));
                    if((isMirrored || mCurrentModeSelfie) && originBitmap != null) {
                        ContentResolver resolver = context.getContentResolver();
                        origUri = mAlbumEventBus
                                .saveOriginToMediaStore(nowMillis, originBitmap, resolver, mFilePath,
                                        location);
                    } else {
                        ContentResolver resolver = context.getContentResolver();
                        origUri = mAlbumEventBus
                                .saveToMediaStore(nowMillis, originBitmap != null ? originBitmap :
                                        resultBitmap, resolver, actualFront, mCurrentModeSelfie,
                                        isMirrored, currentRotation, mFilePath, location);
                    }
                    Logger.debug("SaveTaskConshot saveOrigImage end - origin - " +
                            (originBitmap != null && !originBitmap.isRecycled()));
                }
            } catch(Exception ex) {
                Logger.error("SaveTaskConshot saveOrigImage error : " + ex.getLocalizedMessage());
            }
        }

        // Scale of the result relative to the picked preview size, used to size the stamp. For
        // example, a picked width of 1080 with an adjusted width of 2160 gives 2.0.
        float saveScaler = 1;
        if(pickedSize != null && resultBitmap != null) {
            if(!resultBitmap.isRecycled()) {
                Point saveViewSize1 =
                        AppUtil.adjustImageScaling(pickedSize.getWidth(), pickedSize.getHeight(),
                                resultBitmap.getWidth(), resultBitmap.getHeight());
                if(saveViewSize1 != null) {
                    saveScaler = (float) saveViewSize1.x / pickedSize.getWidth();
                }
            }
        }

        boolean isLogoSaved = false;
        // The stamp is drawn into resultBitmap before it is encoded, so the written JPEG contains
        // it.
        if(stamp != null) {
            isLogoSaved = mAlbumEventBus.applyStamp(resultBitmap, stamp, saveScaler, true);
        }

        // Checked after stamping: a missing result ends the save with SaveResultFailedException
        // before any file is created.
        if(resultBitmap == null || resultBitmap.isRecycled()) {
            Logger.error("bitmap result is null");
            emitter.onError(new SaveResultFailedException("bitmap result is null"));
            return;
        }

        OutputStream outputStream = null;
        Logger.debug("SaveTaskConshot Uri On mFileName : " + mFilename);
        if(!isFromSave) {
            String filePath = mFilePath + "/" + mFilename;
            // document uri check
            boolean isDocumentUri = false;

            OutputStream outStream = null;
            Exception saveError = null;
            try {
                // Parsing a plain path does not throw, so isDocumentUri is first set true and then
                // reset once the path proves not to be a document URI and a regular file stream is
                // opened.
                Uri treeUri = Uri.parse(mFilePath);
                isDocumentUri = true;
                Logger.debug("SaveTaskConshot kk " + mFilePath + " / " +
                        (DocumentFile.isDocumentUri(context, treeUri)));
                // Plain directories are created when absent. A mkdir failure throws into the catch
                // below, which records saveError so the default directory is used.
                if(!DocumentFile.isDocumentUri(context, Uri.parse(mFilePath))) {
                    File directory = new File(mFilePath);
                    if(!directory.exists() && !directory.mkdirs()) {
                        Logger.error("saveImage custom mkdir failed : " + directory.getPath());
                        throw new SaveMkdirFailedException("mkdir failed");
                    }
                    File file = new File(mFilePath, mFilename);
                    Logger.debug("SaveTaskConshot Uri On normal path : " + file
                            .getAbsolutePath());
                    outStream = new FileOutputStream(file);
                    isDocumentUri = false;
                }
            } catch(Exception e) {
                saveError = e;
                outStream = null;
                isDocumentUri = false;
            }

            // Document trees are written through SAFFileWriter: a JPEG file is created in the app
            // directory and a stream opened on its content URI, which is then turned into a path
            // URI for sharing.
            if(saveError == null && isDocumentUri) {
                // write through the storage access framework
                Exception documentError = null;
                DocumentFile saveResult = null;
                try {
                    DocumentFile document = SAFFileWriter.getInstance(context)
                            .getAppDirectory(mFilePath);

                    Logger.debug("SaveTaskConshot Uri On custom path1 : ");
                    saveResult = SAFFileWriter.getInstance(context).createFile
                            (document,
                                    mFilename, "image/jpeg");
                    Logger.debug("SaveTaskConshot Uri On custom path : " + saveResult.getUri());
                    outStream = context.getContentResolver().openOutputStream(saveResult.getUri());
                } catch(Exception e) {
                    documentError = e;
                    isDocumentUri = false;
                }

                if(documentError == null) {
                    try {
                        newUri = AlbumEventBus.getPathUri(context, saveResult.getUri());
                    } catch(Exception e) {
                        documentError = e;
                    }
                }

                // Any SAF error closes the partial stream and retries mFilePath as a plain
                // directory. If that also fails, saveError routes the save to the camera
                // directory.
                if(documentError != null) {
                    // fall back to a normal file path
                    if(outStream != null) {
                        try {
                            outStream.close();
                        } catch(Exception ignored) {
                        }
                        outStream = null;
                    }
                    try {
                        File file = null;
                        File directory = new File(mFilePath);
                        if(!directory.exists() && !directory.mkdirs()) {
                            Logger.error("saveImage custom mkdir failed : " + directory.getPath());
                            throw new SaveMkdirFailedException("mkdir failed");
                        }
                        file = new File(mFilePath, mFilename);
                        Logger.error("SaveTaskConshot Uri custom path error On normal path : " +
                                file.getAbsolutePath() + " " + documentError.getLocalizedMessage());
                        outStream = new FileOutputStream(file);
                        newUri = null;
                    } catch(Exception ex) {
                        saveError = ex;
                    }
                }
            }

            // The last resort is CameraConfig.cameraDirectory with the same file name. filePath is
            // updated so the registration branch below recognizes this location.
            if(saveError != null) {
                // last resort: the default camera directory
                try {
                    File directory = new File(CameraConfig.cameraDirectory);
                    if(!directory.exists() && !directory.mkdirs()) {
                        Logger.error("saveImage default mkdir finally failed : " + directory.getPath() +
                                ". isPermission ? " + isPermitted);
                        // If even the fallback directory cannot be created, the first recorded
                        // error is emitted, not a new one.
                        emitter.onError(saveError);
                        if(outStream != null) {
                            outStream.close();
                        }
                        if(resultBitmap != null && !resultBitmap.isRecycled()) {
                            resultBitmap.recycle();
                        }
                        return;
                    }
                    Logger.debug("SaveTaskConshot Uri error On all, try default : " +
                            saveError.getLocalizedMessage());
                    outStream = new FileOutputStream(new File(CameraConfig.cameraDirectory, mFilename));
                    filePath = CameraConfig.cameraDirectory + "/" + mFilename;
                    Logger.error("SaveTaskConshot Uri On default path : " + filePath +
                            " / errorMsg :  " + saveError.getLocalizedMessage());
                    newUri = null;
                } catch(Exception e) {
                    // The permission is re-checked here so the message shows both the state before
                    // saving and the state at the failure.
                    boolean isPermittedNow = (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    SaveOutputstreamFailedException ex = new SaveOutputstreamFailedException(
                            "saveImage default mkdir finally failed. permission ? " + isPermitted + " / " + isPermittedNow);
                    ex.setStackTrace(e.getStackTrace());
                    emitter.onError(ex);
                    if(resultBitmap != null && !resultBitmap.isRecycled()) {
                        resultBitmap.recycle();
                    }
                    return;
                }
            }

            // Writes the JPEG and closes the stream before touching EXIF, so the file is complete
            // when its length is read.
            if(outStream != null) {
                try {
                    mAlbumEventBus.writeJpeg(resultBitmap, outStream);

                    outStream.close();
                    outStream = null;

                    // Plain paths without percent-encoded ':', '/' or '?' get EXIF, app
                    // registration and a media-store record, whose URI becomes newUri.
                    if(!isDocumentUri && !mFilePath.contains("%3A") && !mFilePath.contains("%2F")
                            && !mFilePath.contains("%3F")) {
                        File file = new File(filePath);
                        long size = file.length();
                        mAlbumEventBus.updateExif(file, AlbumEventBus.createTitle
                                        (nowMillis),
                                0, location);
                        mAlbumEventBus.registerFile(filePath, saveInfo, isLogoSaved);
                        newUri = mAlbumEventBus
                                .insertRecord(context.getContentResolver(), dateTaken, mFilename, nowMillis, 0,
                                        filePath, size, location);
                    } else {
                        // For document paths only the camera-directory fallback is registered. A
                        // successful SAF save keeps the URI it got from getPathUri.
                        if(filePath.contains(CameraConfig.cameraDirectory)) {
                            File file = new File(filePath);
                            long size = file.length();
                            mAlbumEventBus.updateExif(file, AlbumEventBus.createTitle
                                            (nowMillis),
                                    0, location);
                            mAlbumEventBus.registerFile(filePath, saveInfo, isLogoSaved);
                            newUri = mAlbumEventBus
                                    .insertRecord(context.getContentResolver(), dateTaken, mFilename, nowMillis, 0,
                                            filePath, size, location);
                        }
                    }
                } catch(Exception e) {
                    // Any failure while writing or registering ends the save with
                    // SavingFailedException; the result bitmap is recycled and the stream closed
                    // before returning.
                    SavingFailedException ex = new SavingFailedException("saving failed. " +
                            "isPermission? " + isPermitted);
                    ex.setStackTrace(e.getStackTrace());
                    emitter.onError(ex);

                    if(resultBitmap != null && !resultBitmap.isRecycled()) {
                        resultBitmap.recycle();
                        resultBitmap = null;
                    }

                    if(outStream != null) {
                        outStream.close();
                    }

                    return;
                }
                // Success reports both the original-copy URI, null if none was saved, and the main
                // URI.
                emitter.onSuccess(new CameraEvents.ShareRequest(origUri, newUri));
            } else {
                // Reached when no branch opened a stream without recording an error.
                Logger.error("!!saveImage outputStream is null!!");
                emitter.onError(new SaveOutputstreamFailedException("outputStream is null"));
                if(resultBitmap != null && !resultBitmap.isRecycled()) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
                return;
            }
        } else {
            // an empty path saves a new file in the save folder, otherwise the given target is overwritten
            boolean is3rdApp = false;

            // An empty path saves a new shot into the default directory, creating it if needed.
            // Any other path is written over in place and marked as coming from another app.
            if(mFilePath.equals("")) {
                mFilename = CameraConfig.defaultDirectory + "/" + dateTaken + ".jpg";
                new File(CameraConfig.defaultDirectory).mkdirs();
            } else {
                mFilename = mFilePath;
                is3rdApp = true;
            }

            Logger.debug("SaveTaskConshot Uri On filePath : " + mFilePath + " " + mFilename);
            File file = new File(mFilename);
            // The path is first tried as a regular file, followed by registration with the album
            // helper.
            try {
                outputStream = new FileOutputStream(file);
                mAlbumEventBus.writeJpeg(resultBitmap, outputStream);
                outputStream.close();

                mAlbumEventBus.registerFile(mFilename, saveInfo, isLogoSaved);
            } catch(Exception e) {
                Logger.error("SaveTaskConshot other app save image error : " + e
                        .getLocalizedMessage());
                Logger.error("Save failed. Use content resolver");
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    } catch(Exception ignored) {
                    }
                    outputStream = null;
                }
                // If the file route fails, the same string is parsed as a content URI and written
                // through the content resolver without registration.
                try {
                    Uri filePathUri = Uri.parse(mFilePath);
                    outputStream =
                            context.getContentResolver().openOutputStream(filePathUri);
                    mAlbumEventBus.writeJpeg(resultBitmap, outputStream);
                    outputStream.close();
                } catch(Exception ex) {
                    Logger.error("Save externCamera failed : " + ex.getLocalizedMessage());
                    // The error emitted is the first failure from the file route, not the
                    // content-resolver failure logged just above.
                    emitter.onError(e);
                    if(outputStream != null) {
                        try {
                            outputStream.close();
                        } catch(Exception ignored) {
                        }
                    }
                    if(resultBitmap != null && !resultBitmap.isRecycled()) {
                        resultBitmap.recycle();
                    }
                    return;
                }
            }
            // newUri is always built from the file path, even when the bytes went through the
            // content resolver.
            newUri = Uri.fromFile(file);

            emitter.onSuccess(new CameraEvents.ShareRequest(newUri, is3rdApp));
        }

        // Shared cleanup runs only on paths that did not return early: it closes any open stream,
        // recycles the result bitmap and asks for memory cleanup.
        if(outputStream != null) {
            outputStream.close();
        }

        if(resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            resultBitmap = null;
        }

        MemoryCleaner.clean();
    }

    /**
     * Parses collages.json from the app assets into CameraConfig.cameraItems on a computation
     * thread. Any parse error ends the Completable with an error.
     */
    public Completable loadCollageConfig(Context context) {
        return Completable
                .create(new CompletableOnSubscribe() {
                    @Override
                    public void subscribe(final CompletableEmitter emitter) throws Exception {
                        // Loading happens once per process: an existing list, even an empty one,
                        // is kept without reading the asset again.
                        if(CameraConfig.cameraItems == null) {
                            CameraConfig.cameraItems = new ArrayList<>();

                            String path = AssetUtil.readAsset(context, "collages.json");
                            JSONArray jsonONGItems = new JSONArray(path);

                            for(int i = 0; i < jsonONGItems.length(); i++) {
                                JSONObject jsonONGItem = (JSONObject) jsonONGItems.get(i);
                                FaceData rect = new FaceData();

                                // FaceData fields are reused for layout data: "type" goes into
                                // index, "subtype" into count and "tratio" into confidence, which
                                // computeCollageTarget reads as a width factor.
                                rect.index = jsonONGItem.getInt("type");
                                rect.count = jsonONGItem.getInt("subtype");
                                rect.confidence = (float) jsonONGItem.getDouble("tratio");
                                rect.rects = new ArrayList<>();

                                JSONArray jRects = jsonONGItem.getJSONArray("rects");
                                for(int j = 0; j < jRects.length(); j++) {
                                    JSONObject jRect = (JSONObject) jRects.get(j);
                                    // Each slot is a "left,top,right,bottom" string of fractions.
                                    // Fewer than four parts or a non-number throws and fails the
                                    // load.
                                    String rectStr = jRect.getString("rect");
                                    String[] rectStrs = rectStr.split(",");

                                    RectF r = new RectF(Float.parseFloat(rectStrs[0]), Float
                                            .parseFloat(rectStrs[1]),
                                            Float.parseFloat(rectStrs[2]), Float
                                            .parseFloat(rectStrs[3]));
                                    rect.rects.add(r);
                                }
                                CameraConfig.cameraItems.add(rect);
                            }
                        }

                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitPrepareLogoData(Context context, CompletableEmitter d) throws
            Exception {
        d.onComplete();
    }

    /**
     * Clears the logo save info held by LogoManager on a computation thread, then completes on the
     * main thread.
     */
    public Completable clearLogoCache(Context context) {
        return Completable
                .create(emitter -> {
                    emitClearLogoCache(context, emitter);
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitClearLogoCache(Context context, CompletableEmitter e) throws
            Exception {
        LogoManager.getInstance(context).clearSaveInfo();
        e.onComplete();
    }

    public Completable prepareLogoData(Context context) {
        return Completable
                .create(emitter -> {
                    emitPrepareLogoData(context, emitter);
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Deletes two files by path and, for each one actually removed, deletes media-store image rows
     * whose DATA column equals that path. It completes whether or not anything was deleted.
     */
    public Completable deleteSavedFiles(Context context, String mFilePath, String lastUri) {
        return Completable.create(e -> {
            File file = new File(mFilePath);
            // The media-store row is removed only when the file existed and was deleted, so a
            // missing file leaves its row alone.
            if(file.exists() && file.delete()) {
                if(context != null && context.getContentResolver() != null) {
                    String[] path = {mFilePath};
                    ContentResolver resolver = context.getContentResolver();
                    resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?", path);
                }
            }

            // lastUri is treated as a file path here, not parsed as a URI; a content URI string
            // names no existing file and is skipped.
            File fileRaw = new File(lastUri);
            if(fileRaw.exists() && fileRaw.delete()) {
                if(context != null && context.getContentResolver() != null) {
                    String[] path = {lastUri};
                    ContentResolver resolver = context.getContentResolver();
                    resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?", path);
                }
            }
            e.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Stores the start-at-camera flag under "isStartAtCamera" when pref is not null, and emits the
     * value back on the main thread.
     */
    public Single<Boolean> saveStartAtCamera(boolean show, SharedPreferences pref) {
        return Single.<Boolean>create(emitter -> emitStartAtCamera(pref, show, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitStartAtCamera(SharedPreferences pref, boolean show, SingleEmitter emitter) throws Exception {
        if(pref != null) {
            pref.edit().putBoolean("isStartAtCamera", show).apply();
        }
        emitter.onSuccess(show);
    }

    private void resetState() {
    }
}
