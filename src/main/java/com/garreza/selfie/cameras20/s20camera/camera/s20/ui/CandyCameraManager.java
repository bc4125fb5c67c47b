package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;

import com.jpbrothers.android.engine.view.CameraManager;

/**
 * The app's camera controller: the engine's CameraManager opened on the camera the camera screen
 * starts with.
 */
public class CandyCameraManager extends CameraManager {

    public CandyCameraManager(Context context, int cameraId) {
        super(context, cameraId);
    }
}
