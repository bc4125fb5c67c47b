/*
 * Three named camera actions (start, stop and change) with no behavior attached.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

public enum CameraAction {
    START, STOP, CHANGE
}
