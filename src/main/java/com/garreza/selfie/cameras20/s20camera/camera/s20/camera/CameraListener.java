package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

/**
 * Picture ratio of the camera screen. Stored by ordinal per camera ("frontPicMode"/"rearPicMode"),
 * so the declaration order must stay.
 */
public enum CameraListener {
    PIC_FULL("full"),
    PIC_4X3("4:3"),
    PIC_1X1("1:1");

    private final String label;

    CameraListener(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
