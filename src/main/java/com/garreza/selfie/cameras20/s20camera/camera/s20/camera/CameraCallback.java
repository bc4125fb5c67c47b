package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;

/**
 * What the camera UI (CameraUIFragment) asks of the camera screen. CameraActivity implements it.
 * The UI's controls map onto it as: shutter tap -> onHomePressed, video shutter -> onShutterPressed
 * (pause/resume -> onPreviewStart/onPreviewStop, save -> onVideoStop), timer -> changeTimer,
 * vignette -> toggleVignette, flash -> changeFlashMode, grid -> changeGridType, touch shot ->
 * toggleTouchShot, brightness -> changeBrightness, show result -> onResultToggled, setting ->
 * openSettings, album -> openGallery, sticker -> openStickerPanel, switch camera ->
 * onCameraSwitched, tap focus -> onFocusTapped, enter animation done -> onCameraFragmentReady,
 * home -> onFinishRequested.
 */
public interface CameraCallback {
    void setCameraPreset(CameraListener ratio, FaceData preset, boolean autoSelect);

    void changeCameraMode(CameraMode mode, boolean animate);

    void onSliderChanged(int id, int step, CameraAction cameraAction);

    void onFilterPanelOpened();

    void toggleTouchShot();

    void toggleVignette();

    void changeGridType();

    void changeFlashMode();

    void changeBrightness();

    void changeTimer();

    void onResultToggled();

    void onHomePressed();

    void onShutterPressed();

    void openGallery(boolean showFirst);

    void openSettings();

    boolean isRearFlashAvailable();

    boolean isZoomAllowed();

    void setZoomLevel(int zoomLevel);

    void onFocusTapped(int x, int y);

    void onCameraFragmentReady();

    void openStickerPanel(boolean isFromEdit);

    void onPreviewStart();

    void onPreviewStop();

    void onPictureRelease();

    void onVideoStop();

    void onCameraSwitched();

    void onFilterRestore();

    void applyFirstFilter();

    void onBackToPreview();

    void onFinishRequested();

    void onSimilarStart();
}
