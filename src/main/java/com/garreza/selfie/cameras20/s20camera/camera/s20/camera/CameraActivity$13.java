/*
 * Holds a CameraActivity reference and, when onShutter is called, posts a new
 * CameraEvents.ResumeEvent to the shared EventBus instance.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import com.jpbrothers.base.util.EventBus;

class CameraActivity$13 {
	final CameraActivity activity;
	
	CameraActivity$13(CameraActivity pCameraActivity) {
		super();
		activity = pCameraActivity;
	}
	
	public void onShutter() {
		CameraEvents.ResumeEvent event = new CameraEvents.ResumeEvent();
		EventBus.getInstance().post(event);
	}
}
