/*
 * Handles an outside request to edit one image, sent with the action "com.jpbrothers.edit.SEND" or
 * ACTION_EDIT. onCreate and onNewIntent check the intent and write the image's URI and file path
 * into shared static CameraConfig fields. startExternRequest then asks for storage permissions
 * with request code 13. Once they are granted, checkSavePath shows a FragmentEditImage and loads
 * that stored URI into it. The hasEditIntent flag links these steps, and any path that finds no
 * usable image finishes the activity. handleBack passes Back presses to the editor while it is
 * open.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditImage;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.AppUtil;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.util.log.Logger;

import java.util.ArrayList;

public class ActivityJPEdit extends ActivityExternBase {

    /**
     * Created on the first showFragment call and reused after that, so it stays null until an
     * image load has started.
     */
    protected FragmentEditImage editFragment = null;

    /**
     * Set by showFragment and cleared by handleBack. It lets refreshStorage treat the editor as
     * open before the asynchronous commit has made the fragment visible.
     */
    private boolean fragmentShown = false;
    /**
     * True only after showNoSpaceDialog accepted the action and the intent carried extras or data.
     * It is cleared again when setImage fails, and checkSavePath loads nothing while it is false.
     */
    private boolean hasEditIntent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_edit);

        // Reads the launching intent and stores the image location in CameraConfig. Any
        // unsupported action finishes the activity instead.
        showNoSpaceDialog();
    }

    @Override
    protected void loadRemoteData() {
        super.loadRemoteData();

        try {
            // Any exception from analytics is swallowed, so logging can't break start-up.
            Analytics.getInstance(this).logEvent("APP_OPEN", "App", "Open", "jp_edit");
        }
        catch (Exception ex) {
        }
    }

    @Override
    protected void onPermissionDenied(int reqCode, ArrayList<String> permissions, ArrayList<String> resultPermissions, boolean isAllGranted) {
        super.onPermissionDenied(reqCode, permissions, resultPermissions, isAllGranted);
        // For the storage request (code 13), this callback finishes the activity. Loading the
        // image starts only from onPermissionGranted or from startExternRequest.
        if (reqCode == 13) {
            finish();
        }
    }

    @Override
    protected void onPermissionGranted(int reqCode) {
        super.onPermissionGranted(reqCode);
        // Only the storage request that startExternRequest makes uses code 13. Other codes are
        // left to the base class.
        if (reqCode == 13) {
            checkSavePath();
        }
    }

    @Override
    protected void startExternRequest() {
        super.startExternRequest();

        // Loading starts here only on an immediate ALL_GRANTED result. Otherwise the permission
        // callbacks for code 13 decide what happens.
        if (checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13) == JPActivity.PermissionResult.ALL_GRANTED) {
            checkSavePath();
        }
    }

    private void checkSavePath() {
        if (hasEditIntent) {
            // This call must come before editFragment is used, because on the first pass it is
            // what creates the fragment.
            showFragment("TAG_FRAG_EDIT", false);
            editFragment.setAllowEditing(false);
            // Loads the URI that showMoveToExternalDialog prepared. On false, the flag is cleared
            // and the activity closes rather than leaving an empty editor on screen.
            if (editFragment.setImage(CameraConfig.lastImageUri)) {
                Logger.log("success");
            } else {
                Logger.log("fail");
                hasEditIntent = false;

                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Ignore a new intent for the image that is already being edited
        if (CameraConfig.lastFilePath != null && intent != null && intent.getExtras() != null && intent.getAction() != null && "com.jpbrothers.edit.SEND".equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM) && CameraConfig.lastFilePath.equals(AppUtil.getRealPathFromURI(this, (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM)))) {
            return;
        }

        // The same duplicate check for ACTION_EDIT, where the image comes from getData() rather
        // than the stream extra.
        if (CameraConfig.lastFilePath != null && intent != null && intent.getData() != null && intent.getAction() != null && Intent.ACTION_EDIT.equals(intent.getAction()) && CameraConfig.lastFilePath.equals(AppUtil.getRealPathFromURI(this, intent.getData()))) {
            return;
        }

        // Only an intent for a different image replaces the stored one. It then goes through the
        // same parse-and-load steps as onCreate, and startExternRequest checks permissions again.
        setIntent(intent);

        showNoSpaceDialog();

        startExternRequest();
    }

    private void showNoSpaceDialog() {
        String action = getIntent().getAction();
        // A null action fails this test too, so an intent with no action also finishes the
        // activity. The log line below still runs in that case.
        if (action != null && ("com.jpbrothers.edit.SEND".equals(action) || Intent.ACTION_EDIT.equals(action))) {
            hasEditIntent = true;
            showMoveToExternalDialog();
        } else {
            finish();
        }
        Logger.log("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    private void showMoveToExternalDialog() {
        if (getIntent() == null) {
            return;
        }
        Bundle bundle = getIntent().getExtras();

        if (hasEditIntent) {
            // With neither extras nor data there is no image to resolve, so the edit request is
            // dropped.
            if (bundle != null || getIntent().getData() != null) {

                // Each flag falls back to false when its extra is missing.
                CameraConfig.isVideoMode = getIntent().getBooleanExtra("isFromFBM", false);
                CameraConfig.isSoundOn = getIntent().getBooleanExtra("isFromNoah", false);
                CameraConfig.isLocationEnabled = getIntent().getBooleanExtra("isFromAi", false);

                // getData() takes priority over the stream extra. "android.intent.extra.STREAM" is
                // the value of Intent.EXTRA_STREAM.
                if (getIntent().getData() != null) {
                    CameraConfig.lastImageUri = getIntent().getData();
                } else {
                    CameraConfig.lastImageUri = bundle.getParcelable("android.intent.extra.STREAM");
                }

                Logger.log("C.mSaveUri pre : " + CameraConfig.lastImageUri);

                if (CameraConfig.lastImageUri != null) {
                    if (CameraConfig.lastImageUri.toString().contains("file://") || CameraConfig.lastImageUri.toString().contains("file:///")) {
                        CameraConfig.lastFilePath = CameraConfig.lastImageUri.getPath();
                    } else {
                        try {
                            CameraConfig.lastFilePath = AppUtil.getRealPathFromURI(this, CameraConfig.lastImageUri);
                            CameraConfig.lastImageUri = Uri.parse("file://" + CameraConfig.lastFilePath);
                        } catch (Exception ex) {
                            CameraConfig.outputUri = CameraConfig.lastImageUri;
                        }
                    }
                }

                Logger.log("C.mSaveUri post: " + CameraConfig.lastImageUri + " " + CameraConfig.lastFilePath);
            } else {
                hasEditIntent = false;
            }
        }
    }

    protected void showFragment(String tag, boolean animate) {
        // Each call adds a new full-screen RelativeLayout with id ly_edit to the decor view's
        // root. This gives the fragment a container on top of the content, even for tags that
        // commit nothing.
        RelativeLayout tempLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tempLayout.setId(R.id.ly_edit);
        tempLayout.setLayoutParams(layoutParam);
        ((ViewGroup) getWindow().getDecorView().getRootView()).addView(tempLayout);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Maps the tag to a case number. Only "TAG_FRAG_EDIT" gives 0; any other tag stays at -1
        // and no transaction is committed.
        int extra = -1;
        switch (tag) {
            case "TAG_FRAG_EDIT":
                extra = 0;
                break;
        }

        switch (extra) {
            case 0:
                // The first call creates the fragment and places it. Later calls only show it if
                // it is hidden, and commitAllowingStateLoss lets this run even after state has
                // been saved.
                if (editFragment == null) {
                    editFragment = new FragmentEditImage();
                    ft.replace(R.id.ly_edit, editFragment, tag);
                    ft.commitAllowingStateLoss();
                } else if (editFragment.isHidden()) {
                    ft.show(editFragment);
                    ft.commitAllowingStateLoss();
                }

                fragmentShown = true;
                break;
        }

    }

    protected boolean refreshStorage() {
        // True once showFragment has run, even if the fragment is not yet visible.
        return editFragment != null && (editFragment.isVisible() || fragmentShown);
    }

    @Override
    public boolean handleBack() {
        if (refreshStorage()) {
            // The fragment gets Back first. A false result means it did not use the press, so the
            // activity finishes, and the result is returned so the caller knows whether Back was
            // consumed.
            boolean result = editFragment.onBackPressed();
            if (editFragment != null) {
                if (!result) {
                    fragmentShown = false;

                    finish();
                }
            } else {
                fragmentShown = false;

                finish();
            }

            return result;
        } else {
            return super.handleBack();
        }
    }
}
