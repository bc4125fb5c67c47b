/*
 * Backs the external-request activities. onCreate copies saved settings from prefs into
 * CameraConfig, asks for network and wake-lock permissions under code 10, and loads seven filter
 * packs from asset JSON files. refreshStorage runs the preload either right away, when those
 * permissions are already granted, or later from onPermissionGranted. loadRemoteData forwards to
 * startExternRequest, and onDestroy releases stickers and cancels queued network requests.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

import android.Manifest;
import android.os.Bundle;

import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.OfferwallManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.RequestQueueManager;
import com.jpbrothers.android.filter.FilterPackLoader;
import com.jpbrothers.android.sticker.manager.StickerManager;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.util.AssetUtil;
import com.jpbrothers.base.util.log.Logger;

/**
 * Shared setup for external-request activities. It reads saved camera settings, preloads storage
 * and loads filter packs. Subclasses do their own work by overriding startExternRequest.
 */
public class ActivityExternBase extends CandyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When prefs is null, CameraConfig keeps its current values.
		if(prefs != null)
		{
			CameraConfig.defaultDirectory = prefs.getString("imageSavePath", CameraConfig.cameraDirectory);
			CameraConfig.exposureValue = prefs.getInt("adBoxType", 1);
			CameraConfig.jpegQuality = prefs.getInt("adTypeShowRatio", 100);
			CameraConfig.defaultDirectory = prefs.getString("imageSavePath", CameraConfig.cameraDirectory);
		}


		// Code 10 links this check to onPermissionGranted, so the preload still runs if permission
		// is granted later.
		if (JPActivity.PermissionResult.ALL_GRANTED == checkPermissions(new String[]{Manifest.permission.INTERNET
				, Manifest.permission.ACCESS_NETWORK_STATE
				, Manifest.permission.ACCESS_WIFI_STATE
				, Manifest.permission.CHANGE_WIFI_STATE
				, Manifest.permission.WAKE_LOCK}, 10)) {

			refreshStorage();
		}

		OfferwallManager oSDK = new OfferwallManager();

		oSDK.isEdisonDisabled(this);

		FilterPackLoader.INSTANCE.load(this
				, AssetUtil.readAsset(this, "filter_pack_premium.json")
				, AssetUtil.readAsset(this, "filter_pack_selfie.json")
				, AssetUtil.readAsset(this, "filter_pack_basic.json")
				, AssetUtil.readAsset(this, "filter_pack_yummy.json")
				, AssetUtil.readAsset(this, "filter_pack_bluehawaii.json")
				, AssetUtil.readAsset(this, "filter_pack_limitededition.json")
				, AssetUtil.readAsset(this, "filter_pack_newyork.json"));

		Logger.e("external image request start");
	}

	@Override
	protected void loadRemoteData() {
		// Subclasses that override loadRemoteData must call through to here, or startExternRequest
		// is not run on this path.
		startExternRequest();
	}

	/**
	 * Empty hook; subclasses call super first and then request their own permissions.
	 */
	protected void startExternRequest() {

	}

	@Override
	protected void onPermissionGranted(int requestCode) {
		super.onPermissionGranted(requestCode);

		if(requestCode == 10) {
			refreshStorage();
		}
	}

	private void refreshStorage(){
		onPreload();
	}

	@Override
	protected void onDestroy() {

		// Stickers and pending network requests are released before the base activity's own
		// teardown.
		StickerManager.release();

		RequestQueueManager.getInstance().cancelAll();

		super.onDestroy();
	}
}
