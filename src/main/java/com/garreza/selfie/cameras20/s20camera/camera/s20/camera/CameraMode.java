package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

/**
 * Capture mode of the camera screen.
 */
public enum CameraMode {
    PICTURE,
    VIDEO;

    public boolean isVideo() {
        return this == VIDEO;
    }

    /**
     * Only the photo mode keeps the capture state between shots; video resets it.
     */
    public boolean needsReset() {
        return this == PICTURE;
    }
}
