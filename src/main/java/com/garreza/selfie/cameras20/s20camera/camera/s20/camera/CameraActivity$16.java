package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.PrepareStackNextEvent;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.util.EventBus;

class CameraActivity$16 implements BaseDialog.DialogResultListener {
	final CameraActivity activity;
	
	CameraActivity$16(CameraActivity pCameraActivity) {
		super();
		this.activity = pCameraActivity;
	}
	
	/**
	 * Declining restores the flip setting through resetFlipSetting().
	 */
	@Override
	public void onResultNegative(BaseDialog dialog) {
		this.activity.resetFlipSetting();
	}
	
	@Override
	public void onResultPositive(BaseDialog dialog) {
		// The flag is set, stored, and shown in settings before PrepareStackNextEvent is posted.
		// editor and the settings fragment are each skipped when null.
		CameraConfig.isFlipLeft = true;
		if(this.activity.editor != null) {
			this.activity.editor.putBoolean("isFlipLeft", CameraConfig.isFlipLeft).apply();
		}
		if(this.activity.getSettingFragment() != null) {
			this.activity.getSettingFragment().setFlipChecked(true);
		}
		// Falls back to activity.flipDialog when no dialog is passed in.
		if(dialog != null) {
			dialog.dismiss();
		}
		else if(this.activity.flipDialog != null) {
			this.activity.flipDialog.dismiss();
		}
		PrepareStackNextEvent event = new PrepareStackNextEvent(this.activity.pendingStackNext);
		EventBus.getInstance().post(event);
	}
}
