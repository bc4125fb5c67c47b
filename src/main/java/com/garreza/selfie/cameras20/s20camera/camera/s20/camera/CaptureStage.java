/*
 * Four capture stages, declared as RESET, FIRST, BETWEEN, LAST, that SizeChange events carry.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

public enum CaptureStage {
    RESET, FIRST, BETWEEN, LAST
}
