// Stand-in for the maker's camera/GL engine (not available): the open android.hardware.Camera and its settings.
package com.jpbrothers.android.engine.view;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Owns one opened camera. Facing and sensor orientation come from Camera.getCameraInfo; where the
 * device reports none, camera 1 counts as the front camera and the usual phone orientations are
 * assumed (back 90, front 270).
 */
public class CameraHelper {

    private static final String TAG = "CameraHelper";

    private Camera camera;
    private int cameraId;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int orientation = 90;

    boolean open(int id) {
        close();
        cameraId = id;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            facing = info.facing;
            orientation = info.orientation;
        } catch (RuntimeException e) {
            facing = id == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "open " + id + " failed: " + e);
            camera = null;
        }
        return camera != null;
    }

    void close() {
        if (camera != null) {
            try {
                camera.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "release failed: " + e);
            }
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isFrontCamera() {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Clockwise degrees the sensor image needs to stand upright.
     */
    public int getRotation() {
        return orientation;
    }

    Camera.Parameters getParameters() {
        if (camera == null) {
            return null;
        }
        try {
            return camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getParameters failed: " + e);
            return null;
        }
    }

    private boolean apply(Camera.Parameters params) {
        try {
            camera.setParameters(params);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "setParameters failed: " + e);
            return false;
        }
    }

    public List<String> getSupportedFlashModes() {
        Camera.Parameters params = getParameters();
        return params != null ? params.getSupportedFlashModes() : null;
    }

    /** The same list as getSupportedFlashModes. */
    public List<String> getFlashModes() {
        return getSupportedFlashModes();
    }

    public boolean setFlashMode(String mode) {
        Camera.Parameters params = getParameters();
        List<String> modes = params != null ? params.getSupportedFlashModes() : null;
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        params.setFlashMode(mode);
        return apply(params);
    }

    public boolean hasFlash() {
        List<String> modes = getSupportedFlashModes();
        return modes != null && (modes.contains(Camera.Parameters.FLASH_MODE_ON)
                || modes.contains(Camera.Parameters.FLASH_MODE_AUTO)
                || modes.contains(Camera.Parameters.FLASH_MODE_TORCH));
    }

    /**
     * What the camera screen reads as the zoom range it may offer: the largest zoom step, or 0
     * when the camera cannot zoom.
     */
    public int getErrorCode() {
        Camera.Parameters params = getParameters();
        return params != null && params.isZoomSupported() ? params.getMaxZoom() : 0;
    }

    public boolean isFocusModeSupported() {
        List<String> modes = getFocusModes();
        return modes != null && !modes.isEmpty();
    }

    public List<String> getFocusModes() {
        Camera.Parameters params = getParameters();
        return params != null ? params.getSupportedFocusModes() : null;
    }

    public boolean setFocusMode(String mode) {
        Camera.Parameters params = getParameters();
        List<String> modes = params != null ? params.getSupportedFocusModes() : null;
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        params.setFocusMode(mode);
        return apply(params);
    }

    /**
     * Clamped to the camera's zoom range; ignored when it cannot zoom.
     */
    public void setZoom(int level) {
        Camera.Parameters params = getParameters();
        if (params == null || !params.isZoomSupported()) {
            return;
        }
        params.setZoom(Math.max(0, Math.min(level, params.getMaxZoom())));
        apply(params);
    }
}
