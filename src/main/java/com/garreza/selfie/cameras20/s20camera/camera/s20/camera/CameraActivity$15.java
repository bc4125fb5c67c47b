package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.content.Context;

import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;

/**
 * CandyDialog built on pContext that also keeps the owning CameraActivity.
 */
class CameraActivity$15 extends CandyDialog {
	final CameraActivity activity;
	
	CameraActivity$15(CameraActivity pCameraActivity, Context pContext) {
		super(pContext);
		this.activity = pCameraActivity;
	}
}
