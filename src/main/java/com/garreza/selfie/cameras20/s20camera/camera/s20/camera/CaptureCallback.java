package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.graphics.Bitmap;

public interface CaptureCallback
{
	void startPreview();

	void stopPreview();

	boolean isReady();

	void lockFocus();

	void unlockFocus();

	/**
	 * Receives the captured bitmap together with a device orientation value.
	 */
	void onPictureTaken(Bitmap bitmap, int deviceOrientation);

	boolean isRecording();

	/**
	 * Starts a recording; overlay (may be null) is burned into every frame, ratio is the frame
	 * shape.
	 */
	void startRecording(Bitmap overlay, CameraListener ratio);

	void pauseRecording();

	void resumeRecording();

	void cancelRecording();

	void stopRecording();
}
