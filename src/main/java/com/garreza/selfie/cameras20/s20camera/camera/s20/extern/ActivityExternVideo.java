/*
 * Serves another app's video-capture request by launching CameraActivity and passing its result
 * back. On creation and on each new intent, checkSavePath accepts only
 * MediaStore.ACTION_VIDEO_CAPTURE, stores the caller's EXTRA_OUTPUT URI in
 * CameraConfig.lastImageUri, and finishes for any other action. startExternRequest checks camera,
 * storage and audio permission under code 13. Once permission is granted, at once or through
 * onPermissionGranted, refreshStorage starts CameraActivity for request code 1, and
 * onActivityResult returns its URI to the caller and finishes.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.util.log.Logger;

import java.util.ArrayList;

public class ActivityExternVideo extends ActivityExternBase {

    /**
     * Set by checkSavePath from the intent action; refreshStorage launches the camera only while
     * it is true.
     */
    private boolean isVideoCaptureIntent = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_extern_camera);

        Logger.e("external take video request start");
        // Check this device is support GL ES 3.0
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        int reqCur = info.reqGlEsVersion;
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 is ES 3.0:
        // 0x30002 sets the flag to true and 0x20000 to false.
        CameraConfig.isGlEs3Supported = reqCur >= 0x30000;

        checkSavePath();
    }

    @Override
    protected void loadRemoteData() {
        super.loadRemoteData();

        try {
            Analytics.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
        } catch (Exception e) {
        }
    }

    @Override
    protected void startExternRequest() {
        super.startExternRequest();

        // Permission.
        String[] perms = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };

        // Code 13 ties this check to the callbacks below; only an ALL_GRANTED result launches the
        // camera directly.
        JPActivity.PermissionResult permissionState = checkPermissions(perms, 13);

        if (permissionState == JPActivity.PermissionResult.ALL_GRANTED) {
            refreshStorage();
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode, ArrayList<String> deniedList, ArrayList<String> grantedList, boolean alwaysDenied) {
        super.onPermissionDenied(requestCode, deniedList, grantedList, alwaysDenied);

        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        if (requestCode == 13) {
            // Handle the permission allow case.
            refreshStorage();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored first, because checkSavePath and showNoSpaceDialog both read
        // getIntent().
        setIntent(intent);
        checkSavePath();
        startExternRequest();
    }

    private void refreshStorage() {
        // Open the camera for video capture.
        if (isVideoCaptureIntent) {
            Intent snapCam = new Intent(ActivityExternVideo.this, CameraActivity.class);
            snapCam.putExtra("isVideoCaptureIntent", isVideoCaptureIntent);
            // Request code 1 is the one onActivityResult passes back to the caller.
            startActivityForResult(snapCam, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result finishes the activity. Only request 1 with a non-null data URI sets RESULT_OK
        // with that URI; otherwise no result is set here.
        if (requestCode == 1) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Intent intent = new Intent();
                    intent.setData(uri);
                    setResult(RESULT_OK, intent);
                    Logger.e("uri : " + uri.getPath());
                }
            }
        }

        finish();
    }

    private void checkSavePath() {
        String action = getIntent().getAction();
        if (action != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
            isVideoCaptureIntent = true;
            // Runs after the flag is set, because showNoSpaceDialog reads the output URI only
            // while the flag is true.
            showNoSpaceDialog();
        } else {
            isVideoCaptureIntent = false;
            finish();
        }

        Logger.e("mIsImageCaptureIntent action " + action + " | "
                + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void showNoSpaceDialog() {
        if (getIntent() == null) {
            return;
        }

        Bundle bundle = getIntent().getExtras();

        if (isVideoCaptureIntent) {
            // Without extras, a URI parsed from an empty string is stored, replacing any URI left
            // over from an earlier request.
            if (bundle != null) {
                CameraConfig.lastImageUri= bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
            } else {
                CameraConfig.lastImageUri= Uri.parse("");
            }
            Logger.e("isVideoCaptureIntent C.mSaveUri : " + CameraConfig.lastImageUri);
        }
    }
}
