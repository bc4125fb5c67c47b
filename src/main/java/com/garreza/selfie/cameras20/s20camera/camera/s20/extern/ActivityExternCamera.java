/*
 * Serves external camera intents by launching CameraActivity. For ACTION_IMAGE_CAPTURE it stores
 * the caller's target uri in CameraConfig.lastImageUri, starts the camera for a result under
 * request code 1 and passes that result back. For INTENT_ACTION_STILL_IMAGE_CAMERA it only starts
 * the camera and finishes, and any other action finishes at once. The camera opens only once
 * startExternRequest, reached from the base's loadRemoteData or from onNewIntent, holds CAMERA
 * permission, either directly or through onPermissionGranted with code 13.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.util.log.Logger;

import java.util.ArrayList;

public class ActivityExternCamera extends ActivityExternBase {

	/**
	 * Set by checkIntentAction; openCamera tests capture mode first, so this flag matters only
	 * when mIsImageCapture is false.
	 */
	private boolean mIsStillImage = false;
	private boolean mIsImageCapture = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_extern_camera);

		Logger.e("external take picture request start");

		checkIntentAction();
	}

	@Override
	protected void loadRemoteData() {
		// The base runs startExternRequest, which asks for the camera and opens it, before the
		// analytics event is logged.
		super.loadRemoteData();

		// Exceptions from analytics are swallowed so that logging cannot disturb the request.
		try{
			Analytics.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
		}
		catch(Exception ex){
		}
	}

	@Override
	protected void startExternRequest() {
		super.startExternRequest();

		if (JPActivity.PermissionResult.ALL_GRANTED == checkPermissions(new String[]{Manifest.permission.CAMERA}, 13)) {

			openCamera();
		}
	}

	@Override
	protected void onPermissionDenied(int requestCode, ArrayList<String> deniedPermissions, ArrayList<String> grantedPermissions, boolean isPermanentlyDenied) {
		super.onPermissionDenied(requestCode, deniedPermissions, grantedPermissions, isPermanentlyDenied);
		// Without the camera there is nothing to serve, so the activity closes.
		if(requestCode == 13) {
			finish();
		}
	}

	@Override
	protected void onPermissionGranted(int requestCode) {
		super.onPermissionGranted(requestCode);
		if(requestCode == 13) {
			openCamera();
		}
	}

	private void openCamera() {
		if (mIsImageCapture) {
			Intent i = new Intent(this, CameraActivity.class);
			i.putExtra("isImageCaptureIntent", true);
			// Request code 1 is what onActivityResult checks; the still-image branch needs no
			// reply, so it finishes right after starting the camera.
			startActivityForResult(i, 1);
		} else if (mIsStillImage) {
			Intent i = new Intent(this, CameraActivity.class);
			i.putExtra("isImageCaptureIntent", false);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first, since checkIntentAction reads the new action through getIntent.
		setIntent(intent);

		checkIntentAction();
		startExternRequest();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For code 1 the result is passed on: an EXTRA_OUTPUT uri from the camera is returned
		// under the same extra, otherwise the data uri, otherwise a bare RESULT_OK; non-OK codes
		// are forwarded unchanged.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri uri = (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
					if (uri != null) {
						Intent i = new Intent();
						i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						setResult(Activity.RESULT_OK, i);

						Logger.e("uri : " + uri.getPath());
					} else {
						Intent i = new Intent();
						i.setData(data.getData());
						setResult(Activity.RESULT_OK, i);

						Logger.e("uri2 : " + uri);
					}
				} else {
					setResult(Activity.RESULT_OK);
				}
			} else {
				setResult(resultCode);
			}
		}

		// finish runs for every request code, so any result ends this activity.
		finish();
	}

	private void checkIntentAction() {

		String action = getIntent().getAction();
		if (action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
			mIsImageCapture = true;
			showNoSpaceDialog();
		} else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
			mIsImageCapture = false;
			mIsStillImage = true;
			showNoSpaceDialog();
		} else {
			mIsImageCapture = false;
			finish();
		}

		Logger.e("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
	}

	private void showNoSpaceDialog() {

		if (getIntent() == null) {
			return;
		}

		Bundle bundle = getIntent().getExtras();

		// a capture request may name the target uri in its extras
		if(mIsImageCapture)
		{
			// When the caller gave no EXTRA_OUTPUT, lastImageUri is still overwritten, so a target
			// left from an earlier request is not kept.
			if(bundle != null && bundle.getParcelable(MediaStore.EXTRA_OUTPUT) != null)
				CameraConfig.lastImageUri = (Uri) bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
			else
				CameraConfig.lastImageUri = Uri.parse("");

			Logger.e("mIsImageCaptureIntent C.mSaveUri : " + CameraConfig.lastImageUri);
		}
	}
}
