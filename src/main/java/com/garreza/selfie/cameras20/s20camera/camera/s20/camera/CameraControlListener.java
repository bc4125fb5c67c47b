package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

/**
 * What the camera preview (CameraFragment) reports to the camera screen. CameraActivity
 * implements it.
 */
public interface CameraControlListener {
    void onCameraStateUpdate();

    void onFullRatioUnsupported();

    void onFrontCameraChecked();

    void onShutterTouchDown();

    void onTouchDown();

    void onVideoStopped();

    void logVideoShot();

    void onCaptureFinished();

    void onShutterSoundChanged(boolean enable);

    void onCameraError(String stackMessage);
}
