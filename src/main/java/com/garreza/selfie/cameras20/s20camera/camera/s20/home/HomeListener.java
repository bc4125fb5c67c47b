/*
 * Callbacks from the home screen's buttons and feed items to its host, covering settings, gallery,
 * ads, camera start, the body, filter and beauty editors, activity results and the closing of the
 * curation header.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.content.Intent;

/**
 * Button and item callbacks of the home screen, implemented by HomeActivity.
 */
public interface HomeListener {

    void onSettingClick();

    void onGalleryClick();

    void onAdClick();

    void onCameraClick(boolean front);

    void startCamera(boolean front, int filterId, String menu);

    void onBodyEditClick(String menu);

    void onFilterEditClick(String downloadId);

    void onBeautyEditClick(String beautifyMenu, boolean beauty);

    void onResult(boolean ok, int requestCode, Intent data);

    void onCurationClosed();
}
