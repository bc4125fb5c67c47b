/*
 * Shows the camera preview of the camera screen, sized to the picture ratio, and handles photo,
 * focus and video recording for it. The camera objects are handed in through newInstance or
 * setCameraManager; onResume starts the preview and onPause cancels any recording and stops it.
 * Filter, beauty, ratio, camera-switch and pointer events from the EventBus are subscribed in
 * onCreateView and cleared in onDestroyView. Camera state, touches and recording results go to the
 * CameraControlListener. The recording flags gate the recording calls, and a stopped video is
 * moved into the save folder and added to the media store.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.android.engine.filter.EngineFilter;
import com.jpbrothers.android.engine.view.CameraHelper;
import com.jpbrothers.android.engine.view.CameraManager;
import com.jpbrothers.android.engine.video.VideoStorage;
import com.jpbrothers.android.engine.view.CameraPreviewView;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.MessageHandler;
import com.jpbrothers.base.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.disposables.CompositeDisposable;
import kotlin.io.ByteStreamsKt;

/**
 * The camera preview of the camera screen (frame_camera). It shows the CameraManager's frames at
 * the picture ratio, runs the preview while it is resumed, follows filter, ratio, camera and focus
 * changes posted on the EventBus, and reports the camera's state and touches to its listener.
 */
public class CameraFragment extends Fragment implements CaptureCallback, CameraManager.StateListener {

    public static final String TAG = "CameraFragment";

    private CameraManager cameraManager;
    private MessageHandler handler;
    /**
     * Receives camera state, touches and recording results; every call site checks it for null
     * first.
     */
    private CameraControlListener listener;
    /**
     * Current picture ratio, used to size the preview and to compute the recording aspect ratio;
     * it starts at 4:3.
     */
    private CameraListener picMode = CameraListener.PIC_4X3;
    private CameraPreviewView previewView;
    private EngineFilter filter;
    /**
     * Holds every EventBus subscription so onDestroyView can drop them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * True from startRecording until stopRecording or cancelRecording; it blocks a second start,
     * touch shot and autofocus.
     */
    private boolean recording = false;
    private boolean recordingPaused = false;
    private Bitmap recordOverlay;
    /**
     * Wall-clock start of the recording, used for the temp file name, the saved name and the media
     * store dates.
     */
    private long recordStartTime;
    private Uri savedVideoUri;

    public static CameraFragment newInstance(CameraManager cameraManager, MessageHandler handler, CameraControlListener listener) {
        // The collaborators are set straight on the instance rather than passed through arguments.
        CameraFragment fragment = new CameraFragment();
        fragment.cameraManager = cameraManager;
        fragment.handler = handler;
        fragment.listener = listener;
        return fragment;
    }

    public CameraFragment setPicMode(CameraListener picMode) {
        // A null ratio keeps the current one, but the layout is still redone.
        if (picMode != null) {
            this.picMode = picMode;
        }
        // Does nothing until the preview view exists and the screen size is known, so a ratio set
        // earlier takes effect in onCreateView.
        layoutPreview();
        return this;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // When not resumed, onResume will start the preview with this manager later.
        if (isResumed()) {
            startPreview();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(0xFF000000);

        previewView = new CameraPreviewView(inflater.getContext());
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Touches on the preview drive focus and touch shot, see onPreviewTouch.
        previewView.setOnTouchListener(this::onPreviewTouch);
        root.addView(previewView);
        layoutPreview();

        disposables.add(EventBus.getInstance().subscribe(CameraEvents.FilterApplied.class, event -> applyFilter(event.getFilter())));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.EngineHolder.class, event -> applyFilter(event.getEngine())));
        // A beauty change reapplies the current filter so the engine picks up the new settings.
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.BeautyChanged.class, event -> applyFilter(filter)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.PairHolder.class, event -> setPicMode(event.getCamera())));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.CameraSwitched.class, this::onCameraSwitched));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.PointerState.class, event -> lockFocus()));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        startPreview();
    }

    @Override
    public void onPause() {
        // An unfinished recording is discarded, not saved, when the fragment pauses.
        if (recording) {
            cancelRecording();
        }
        stopPreview();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        if (cameraManager != null) {
            // Unhooks the manager from the view and callbacks that are about to be destroyed.
            cameraManager.setPreviewView(null);
            cameraManager.setStateListener(null);
        }
        // With the view gone, startPreview, layoutPreview and onPictureTaken turn into no-ops.
        previewView = null;
        super.onDestroyView();
    }

    /**
     * The preview is as wide as the screen and as tall as the ratio asks (PreviewSize); a 1:1
     * preview starts squareTopOffset below the top, the others at the top. Its size is what a
     * full-ratio shot is cut to (targetSize) and the surface the camera frames are shown on.
     */
    private void layoutPreview() {
        // Skips the layout until the screen size has been measured; a zero width would give an
        // empty preview.
        if (previewView == null || CameraConfig.screenSize == null || CameraConfig.screenSize.x == 0) {
            return;
        }
        PreviewSize size = new PreviewSize(picMode);
        CameraConfig.targetSize = new Point(size.getWidth(), size.getHeight());
        // The longer preview side, e.g. 1440 for a 1080 by 1440 preview.
        CameraConfig.surfaceSize = Math.max(size.getWidth(), size.getHeight());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight(), Gravity.TOP);
        // squareTopOffset is cut to a whole pixel.
        params.topMargin = picMode == CameraListener.PIC_1X1 ? (int) CameraConfig.squareTopOffset : 0;
        previewView.setLayoutParams(params);
    }

    private void applyFilter(EngineFilter newFilter) {
        // Kept so startPreview can set the same filter again after a restart.
        this.filter = newFilter;
        if (cameraManager != null) {
            cameraManager.setFilter(newFilter);
        }
    }

    private void onCameraSwitched(CameraEvents.CameraSwitched event) {
        // The camera is switched only when the id really differs, while the ratio from the event
        // is always applied.
        if (cameraManager != null && cameraManager.getCameraHelper().getCameraId() != event.getCameraId()) {
            cameraManager.switchCamera(event.getCameraId());
        }
        setPicMode(event.getRatio());
    }

    /**
     * A touch is reported when it goes down. When it lifts, touch shot takes a picture; otherwise
     * the camera focuses.
     */
    private boolean onPreviewTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.onTouchDown();
            }
            // Consuming the down is what makes the later up reach this listener.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // While recording, a tap never takes a picture; it goes to lockFocus, which also
            // returns at once during recording.
            if (CameraConfig.isTouchShot && !recording) {
                if (listener != null) {
                    listener.onShutterTouchDown();
                }
            } else {
                lockFocus();
            }
            view.performClick();
            return true;
        }
        // Moves, cancels and other actions are left unconsumed.
        return false;
    }

    // CameraManager.StateListener
    @Override
    public void onCameraOpened(CameraHelper helper) {
        try {
            // previewMaxSize becomes the longer preview side, e.g. 1920 for 1920 by 1080.
            Camera.Size previewSize = helper.getCamera().getParameters().getPreviewSize();
            CameraConfig.previewMaxSize = Math.max(previewSize.width, previewSize.height);
        } catch (RuntimeException e) {
            Logger.e("preview size unknown : " + e);
        }
        // The listener is told even when reading the preview size failed.
        if (listener != null) {
            listener.onCameraStateUpdate();
            listener.onFrontCameraChecked();
        }
    }

    @Override
    public void onCameraError(String message) {
        Logger.e("camera error : " + message);
        if (listener != null) {
            listener.onCameraError(message);
        }
    }

    // CaptureCallback
    @Override
    public void startPreview() {
        if (cameraManager == null || previewView == null) {
            return;
        }
        // The listener, view and filter are set before start so the first frames already use the
        // filter and state callbacks arrive.
        cameraManager.setStateListener(this);
        cameraManager.setPreviewView(previewView);
        cameraManager.setFilter(filter);
        cameraManager.startPreview();
    }

    @Override
    public void stopPreview() {
        if (cameraManager != null) {
            cameraManager.stopPreview();
        }
    }

    @Override
    public boolean isReady() {
        return cameraManager != null && cameraManager.isPreviewing();
    }

    @Override
    public void lockFocus() {
        Camera camera = cameraManager != null ? cameraManager.getCameraHelper().getCamera() : null;
        if (camera == null || recording) {
            return;
        }
        try {
            // A one-off autofocus with no result callback; camera errors are logged rather than
            // thrown.
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            Logger.e("autoFocus failed : " + e);
        }
    }

    @Override
    public void unlockFocus() {
        Camera camera = cameraManager != null ? cameraManager.getCameraHelper().getCamera() : null;
        if (camera == null) {
            return;
        }
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {
            Logger.e("cancelAutoFocus failed : " + e);
        }
    }

    /**
     * Holds the shot on the preview until the preview runs again.
     */
    @Override
    public void onPictureTaken(Bitmap bitmap, int deviceOrientation) {
        // A recycled bitmap cannot be drawn, so it is skipped.
        if (previewView != null && bitmap != null && !bitmap.isRecycled()) {
            previewView.setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void startRecording(Bitmap overlay, CameraListener ratio) {
        // A second start while recording, or a start with no manager, is ignored.
        if (recording || cameraManager == null) {
            return;
        }
        if (ratio != null) {
            setPicMode(ratio);
        }
        // Falls back to the app cache folder when VideoStorage has no base folder.
        File dir = VideoStorage.getBaseDir() != null ? VideoStorage.getBaseDir() : getContext().getCacheDir();
        PreviewSize size = new PreviewSize(picMode);
        recording = true;
        recordingPaused = false;
        recordOverlay = overlay;
        recordStartTime = System.currentTimeMillis();
        // The aspect ratio is width over height, e.g. 1080 by 1440 gives 0.75; a zero height
        // passes 0.
        cameraManager.startRecording(new File(dir, "recording_" + recordStartTime + ".avi"), overlay,
                size.getHeight() > 0 ? (float) size.getWidth() / size.getHeight() : 0);
        // the camera screen turns into its recording layout
        EventBus.getInstance().post(new CameraEvents.ReadyEvent());
    }

    @Override
    public void pauseRecording() {
        // The flag makes repeated pauses no-ops, and resumeRecording checks it the same way.
        if (recording && !recordingPaused) {
            recordingPaused = true;
            cameraManager.pauseRecording();
            EventBus.getInstance().post(new CameraEvents.CancelEvent());
        }
    }

    @Override
    public void resumeRecording() {
        if (recording && recordingPaused) {
            recordingPaused = false;
            cameraManager.resumeRecording();
            EventBus.getInstance().post(new CameraEvents.DismissEvent());
        }
    }

    @Override
    public void cancelRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        recordingPaused = false;
        recordOverlay = null;
        if (cameraManager != null) {
            cameraManager.cancelRecording();
        }
        // Cancelling posts an ErrorEvent with a null message and false.
        EventBus.getInstance().post(new CameraEvents.ErrorEvent(null, false));
    }

    /**
     * Ends the recording and keeps it: the video goes into the save folder
     * (CameraConfig.defaultDirectory) as VID_yyyyMMdd_HHmmssSSS.avi and into the media store.
     * The listener hears onShutterSoundChanged(true) when it could not be saved.
     */
    @Override
    public void stopRecording() {
        if (!recording) {
            return;
        }
        // The duration is read before stopping, while the manager still has the running recording.
        long duration = cameraManager.getRecordingDuration();
        File recorded = cameraManager.stopRecording();
        recording = false;
        recordingPaused = false;
        recordOverlay = null;
        // A null file from the manager leaves no saved uri, so the listener hears failure.
        savedVideoUri = recorded != null ? saveVideo(recorded, duration) : null;
        if (listener != null) {
            listener.onVideoStopped();
            listener.logVideoShot();
            listener.onShutterSoundChanged(savedVideoUri == null);
        }
    }

    /** The media store uri of the last video saved, null when the last one was not saved. */
    public Uri getSavedVideoUri() {
        return savedVideoUri;
    }

    private Uri saveVideo(File recorded, long duration) {
        // The first three characters of the image name are replaced by VID, and the time comes
        // from the recording start.
        String name = "VID" + CameraUtils.createImageName(recordStartTime).substring(3) + ".avi";
        File dir = new File(CameraConfig.defaultDirectory);
        File file = new File(dir, name);
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("mkdir failed : " + dir);
            }
            // A rename is tried first; if it fails, for example across storage volumes, the bytes
            // are copied with a 64 KiB buffer and the temp file is deleted.
            if (!recorded.renameTo(file)) {
                try (InputStream in = new FileInputStream(recorded); OutputStream out = new FileOutputStream(file)) {
                    ByteStreamsKt.copyTo(in, out, 64 * 1024);
                }
                recorded.delete();
            }
        } catch (IOException e) {
            Logger.e("video save failed : " + e);
            // On any file error the temp recording is removed and null reports failure.
            recorded.delete();
            return null;
        }
        // Set only once the file is in the save folder.
        CameraConfig.lastVideoPath = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // The title is the name without its four-character .avi ending.
        values.put(MediaStore.Video.VideoColumns.TITLE, name.substring(0, name.length() - 4));
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, recordStartTime);
        // DATE_TAKEN is in milliseconds while the added and modified dates are in seconds.
        values.put(MediaStore.Video.VideoColumns.DATE_ADDED, recordStartTime / 1000);
        values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/avi");
        values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        try {
            Uri uri = getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // Once the file is saved, a failed or null insert still yields a file uri, so null
            // only ever means the file itself was not saved.
            return uri != null ? uri : Uri.fromFile(file);
        } catch (RuntimeException e) {
            Logger.e("video media store insert failed : " + e);
            return Uri.fromFile(file);
        }
    }
}
