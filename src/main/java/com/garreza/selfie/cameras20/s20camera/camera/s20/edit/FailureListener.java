/*
 * Callback with one no-argument method, onFailed, for reporting a failure.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

public interface FailureListener {
    void onFailed();
}
