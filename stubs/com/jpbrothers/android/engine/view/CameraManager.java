// Stand-in for the maker's camera/GL engine (not available): camera control over android.hardware.Camera, frames cut from an image file.
package com.jpbrothers.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.joeware.android.jni.ImageNativeLibrary;
import com.jpbrothers.android.engine.filter.EngineFilter;
import com.jpbrothers.android.engine.settings.EngineSettings;
import com.jpbrothers.android.engine.video.VideoRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Drives one android.hardware.Camera. The scene the camera sees is the image file named by
 * EngineSettings.cameraImagePath (a plain coloured picture without one): each preview frame and
 * picture is cut from it at the camera's preview or picture size, so capture, filter and save run
 * on real pixels. Pictures come as the sensor delivers them (turned against the sensor
 * orientation, see CameraHelper.getRotation); preview frames and silent captures come upright,
 * with the current filter applied. Results are delivered on the main thread, after the call
 * returns.
 */
public class CameraManager {

    private static final String TAG = "CameraManager";
    private static final int DEFAULT_PREVIEW_WIDTH = 640;
    private static final int DEFAULT_PREVIEW_HEIGHT = 480;
    private static final int DEFAULT_PICTURE_WIDTH = 1280;
    private static final int DEFAULT_PICTURE_HEIGHT = 960;

    /**
     * Receives silent (preview) captures. aDirect is the unfiltered frame, present only when the
     * original is to be saved (else null); aReverse is the same frame with the filter applied.
     */
    public interface CaptureType {
        boolean onCaptureMuteResult(Bitmap aDirect, Bitmap aReverse);

        boolean onCaptureCollageResult(Bitmap aDirect, Bitmap aReverse);
    }

    /** The same receiver, under the name the camera screen implements. */
    public interface CameraType extends CaptureType {
    }

    /** Told when a camera is ready for use, or could not be opened. */
    public interface StateListener {
        void onCameraOpened(CameraHelper helper);

        void onCameraError(String message);
    }

    private final CameraHelper cameraHelper = new CameraHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPreviewView previewView;
    private EngineFilter filter;
    private StateListener stateListener;
    private boolean previewing;
    private String scenePath;
    private Bitmap scene;
    private VideoRecorder recorder;

    /**
     * Opens camera cameraId at once (context is not needed by the stand-in).
     */
    public CameraManager(Context context, int cameraId) {
        cameraHelper.open(cameraId);
    }

    public CameraHelper getCameraHelper() {
        return cameraHelper;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setPreviewView(CameraPreviewView view) {
        this.previewView = view;
        if (previewing) {
            showPreviewFrame();
        }
    }

    /**
     * The filter the preview and silent captures are rendered with; null for none.
     */
    public void setFilter(EngineFilter filter) {
        this.filter = filter;
        if (previewing) {
            showPreviewFrame();
        }
    }

    public void startPreview() {
        if (startCameraPreview() && stateListener != null) {
            stateListener.onCameraOpened(cameraHelper);
        }
    }

    private boolean startCameraPreview() {
        if (cameraHelper.getCamera() == null && !cameraHelper.open(cameraHelper.getCameraId())) {
            if (stateListener != null) {
                stateListener.onCameraError("camera " + cameraHelper.getCameraId() + " could not be opened");
            }
            return false;
        }
        try {
            cameraHelper.getCamera().startPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "startPreview failed: " + e);
        }
        previewing = true;
        showPreviewFrame();
        return true;
    }

    public void stopPreview() {
        if (cameraHelper.getCamera() != null) {
            try {
                cameraHelper.getCamera().stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "stopPreview failed: " + e);
            }
        }
        previewing = false;
    }

    public void restartPreview() {
        stopPreview();
        startCameraPreview();
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Closes the open camera and opens cameraId; the preview goes on if it was running.
     */
    public void switchCamera(int cameraId) {
        boolean wasPreviewing = previewing;
        stopPreview();
        if (!cameraHelper.open(cameraId) && stateListener != null) {
            stateListener.onCameraError("camera " + cameraId + " could not be opened");
            return;
        }
        if (wasPreviewing) {
            startPreview();
        }
    }

    public void release() {
        cancelRecording();
        stopPreview();
        cameraHelper.close();
        previewView = null;
        if (scene != null && !scene.isRecycled()) {
            scene.recycle();
        }
        scene = null;
        scenePath = null;
    }

    /**
     * Takes a full picture: the preview stops and callback receives JPEG bytes at the camera's
     * picture size, in sensor orientation, as a device's camera delivers them. type is not called.
     */
    public void capture(CaptureType type, final Camera.PictureCallback callback) {
        final Camera camera = cameraHelper.getCamera();
        stopPreview();
        handler.post(() -> {
            byte[] jpeg = takeJpeg();
            if (callback != null) {
                callback.onPictureTaken(jpeg, camera);
            }
        });
    }

    /**
     * Grabs the current preview frame: upright, then turned clockwise by rotation (the device
     * orientation at capture), mirrored left-right when mirror is set. isFront is the caller's
     * view of the camera; the open camera's own facing is used.
     */
    public void captureMuteMode(final CaptureType type, final boolean saveOriginal, final int rotation,
                                boolean isFront, final boolean mirror) {
        handler.post(() -> {
            Bitmap[] frame = grabFrame(rotation, mirror, saveOriginal);
            type.onCaptureMuteResult(frame[0], frame[1]);
        });
    }

    /**
     * Grabs one collage frame: the sensor image turned clockwise by rotation (the sensor
     * orientation brings it upright), mirrored left-right when flip is set.
     */
    public void captureMuteModeColl(final CameraType type, final int rotation, final boolean flip,
                                    final boolean saveOriginal) {
        handler.post(() -> {
            Bitmap[] frame = grabFrame(rotation - cameraHelper.getRotation(), flip, saveOriginal);
            type.onCaptureCollageResult(frame[0], frame[1]);
        });
    }

    /**
     * Starts recording the preview frames (as shown, with the filter) into file, with overlay
     * (may be null) drawn over each frame, cut to aspect (width / height; 0 for the frame's own).
     */
    public void startRecording(File file, Bitmap overlay, float aspect) {
        cancelRecording();
        recorder = new VideoRecorder(file, this::recordFrame, overlay, aspect);
        recorder.start();
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void pauseRecording() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    public void resumeRecording() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    /** The recorded time so far without pauses, in ms. */
    public long getRecordingDuration() {
        return recorder != null ? recorder.getDuration() : 0;
    }

    /**
     * Ends the recording; returns the finished file, or null when none could be written.
     */
    public File stopRecording() {
        if (recorder == null) {
            return null;
        }
        File file = recorder.stop();
        recorder = null;
        return file;
    }

    /** Ends the recording and deletes its file. */
    public void cancelRecording() {
        if (recorder != null) {
            recorder.cancel();
            recorder = null;
        }
    }

    private Bitmap recordFrame() {
        if (!previewing) {
            return null;
        }
        int[] size = previewSize();
        ImageNativeLibrary frame = uprightFrame(size[0], size[1]);
        if (cameraHelper.isFrontCamera()) {
            frame.flipHorizontal();
        }
        if (filter != null) {
            filter.apply(frame.getPixels());
        }
        return frame.getBitmap();
    }

    private Bitmap[] grabFrame(int turnFromUpright, boolean mirror, boolean saveOriginal) {
        int[] size = previewSize();
        ImageNativeLibrary frame = uprightFrame(size[0], size[1]);
        turn(frame, turnFromUpright);
        if (mirror) {
            frame.flipHorizontal();
        }
        Bitmap origin = saveOriginal ? frame.getBitmap() : null;
        if (filter != null) {
            filter.apply(frame.getPixels());
        }
        return new Bitmap[]{origin, frame.getBitmap()};
    }

    private void showPreviewFrame() {
        if (previewView == null) {
            return;
        }
        int[] size = previewSize();
        ImageNativeLibrary frame = uprightFrame(size[0], size[1]);
        if (cameraHelper.isFrontCamera()) {
            // a selfie preview shows the mirror image
            frame.flipHorizontal();
        }
        if (filter != null) {
            filter.apply(frame.getPixels());
        }
        previewView.setFrame(frame.getBitmap());
    }

    private byte[] takeJpeg() {
        int[] size = pictureSize();
        ImageNativeLibrary picture = uprightFrame(size[0], size[1]);
        turn(picture, -cameraHelper.getRotation());
        Bitmap bitmap = picture.getBitmap();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * The scene cut to the aspect of a sensor-sized width x height and scaled to it, standing
     * upright (so its sides are swapped when the sensor lies on its side).
     */
    private ImageNativeLibrary uprightFrame(int sensorWidth, int sensorHeight) {
        boolean sideways = cameraHelper.getRotation() % 180 != 0;
        int width = sideways ? sensorHeight : sensorWidth;
        int height = sideways ? sensorWidth : sensorHeight;
        ImageNativeLibrary frame = new ImageNativeLibrary(loadScene());
        int sw = frame.getWidth();
        int sh = frame.getHeight();
        if ((long) sw * height > (long) sh * width) {
            int cropWidth = (int) ((long) sh * width / height);
            frame.crop((sw - cropWidth) / 2, 0, cropWidth, sh);
        } else {
            int cropHeight = (int) ((long) sw * height / width);
            frame.crop(0, (sh - cropHeight) / 2, sw, cropHeight);
        }
        frame.scale(width, height, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
        return frame;
    }

    private static void turn(ImageNativeLibrary image, int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                image.rotateCw90();
                break;
            case 180:
                image.rotate180();
                break;
            case 270:
                image.rotateCcw90();
                break;
            default:
                break;
        }
    }

    private Bitmap loadScene() {
        String path = EngineSettings.cameraImagePath;
        if (scene != null && !scene.isRecycled() && (path == null ? scenePath == null : path.equals(scenePath))) {
            return scene;
        }
        if (scene != null && !scene.isRecycled()) {
            scene.recycle();
        }
        scenePath = path;
        scene = path != null ? decodeFile(path) : null;
        if (scene == null) {
            if (path != null) {
                Log.w(TAG, "no readable image at " + path + ", the camera sees a plain picture");
            }
            int width = DEFAULT_PICTURE_HEIGHT;
            int height = DEFAULT_PICTURE_WIDTH;
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, EngineSettings.cameraImageColor);
            scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            scene.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return scene;
    }

    /**
     * Reads the whole file and decodes the bytes (decoding from a file descriptor is avoided).
     */
    private static Bitmap decodeFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + path + ": " + e);
            return null;
        }
    }

    private int[] previewSize() {
        Camera.Parameters params = cameraHelper.getParameters();
        Camera.Size size = params != null ? params.getPreviewSize() : null;
        return size != null ? new int[]{size.width, size.height}
                : new int[]{DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT};
    }

    private int[] pictureSize() {
        Camera.Parameters params = cameraHelper.getParameters();
        Camera.Size size = params != null ? params.getPictureSize() : null;
        return size != null ? new int[]{size.width, size.height}
                : new int[]{DEFAULT_PICTURE_WIDTH, DEFAULT_PICTURE_HEIGHT};
    }
}
