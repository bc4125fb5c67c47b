/*
 * Serves an external ACTION_GET_CONTENT request by opening the app's album and passing the picked
 * image's uri back to the caller. onCreate checks the intent action. loadRemoteData then hands off
 * to the base, whose loadRemoteData calls startExternRequest; that asks for storage permission and
 * opens the album either at once or later from onPermissionGranted. Alongside this, when AdManager
 * is not yet initialized, ad entries streamed by HomeAdLoader are turned into adapters keyed by id
 * and handed to AdManager on completion. The album's reply arrives in onActivityResult under
 * request code 1000, and onDestroy cancels the ad stream and destroys the home ad.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdEntry;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.AdAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.BannerAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.FallbackAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.InterstitialAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.NativeAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.NullAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.ActivityAlbum;
import com.garreza.selfie.cameras20.s20camera.camera.s20.home.HomeAdLoader;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityExternAlbum extends ActivityExternBase {

	/**
	 * Holds the ad-loading subscription so that onDestroy can cancel it; without this, onComplete
	 * could still initialize AdManager with a destroyed activity.
	 */
	private io.reactivex.disposables.CompositeDisposable mDisposables = new io.reactivex.disposables.CompositeDisposable();

	/**
	 * Set by checkSavePath when the action is ACTION_GET_CONTENT; openAlbum and onActivityResult
	 * do nothing while it is false.
	 */
	private boolean mIsGetContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_other_edit);

		checkSavePath();

		if(!"playStore".equals("ldu")) {
			CameraConfig.autoFocusEnabled = true;
		} else {
			CameraConfig.autoFocusEnabled = false;
		}

		Logger.e("external image request start");
	}

	@Override
	protected void loadRemoteData() {
		try{
			Analytics.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
		}
		catch(Exception ex){
		}
		// Ads are requested only while AdManager is uninitialized; otherwise only the album
		// request below runs.
		if (!AdManager.getInstance().isInitialized()) {
			HomeAdLoader adLoader = new HomeAdLoader(this);
			adLoader.load(this, "place_home_ad", "place_album_line").subscribe(new Observer<AdEntry>() {

				// Collects adapters across onNext calls; RxJava calls onSubscribe before any
				// onNext, so the map exists in time, and it reaches AdManager only in onComplete.
				ConcurrentHashMap<String, AdAdapter> adsByKey;
				@Override
				public void onSubscribe(Disposable d) {
					Logger.debug("getRemoteData onSubscribe");
					mDisposables.add(d);
					adsByKey = new ConcurrentHashMap<>();
				}

				@Override
				public void onNext(AdEntry value) {
					onAdReceived(value);
				}

				public void onAdReceived(final AdEntry adEntry) {
					// Types -1, 0, 6, 7 and 8 each get an adapter, and only the native one also
					// receives the id; any other type adds nothing, and a repeated id replaces the
					// earlier adapter.
					Logger.debug("getRemoteData onNext : " + adEntry.getId() + " / " + adEntry.getType());
					// the entry type selects the ad adapter for its placement
					if (adEntry.getType() == -1) {
						adsByKey.put(adEntry.getId(), new NullAdapter());
					} else if (adEntry.getType() == 0) {
						adsByKey.put(adEntry.getId(), new FallbackAdapter(adEntry.getLabel()));
					} else if (adEntry.getType() == 6) {
						adsByKey.put(adEntry.getId(), new BannerAdapter(adEntry.getLabel()));
					} else if (adEntry.getType() == 7) {
						adsByKey.put(adEntry.getId(), new NativeAdapter(adEntry.getId(), adEntry.getLabel()));
					} else if (adEntry.getType() == 8) {
						adsByKey.put(adEntry.getId(), new InterstitialAdapter(adEntry.getLabel()));
					}
				}

				@Override
				public void onError(Throwable e) {
					// An error ends the stream without onComplete, so the adapters collected so
					// far never reach AdManager.
					Logger.e("getRemoteData onError : " + e);
				}

				@Override
				public void onComplete() {
					Logger.debug("getRemoteData onComplete");
					// putAds returns the manager, so initialize runs on the same instance once
					// every entry has been mapped.
					AdManager.getInstance().putAds(adsByKey).initialize(ActivityExternAlbum.this);
				}
			});
		}
		// The base runs startExternRequest here, which asks for storage access and opens the album
		// without waiting for the ads.
		super.loadRemoteData();
	}

	@Override
	protected void startExternRequest() {
		super.startExternRequest();

		// Request code 13 ties this storage check to the permission callbacks below; when both
		// permissions are already granted, the album opens right away.
		if (JPActivity.PermissionResult.ALL_GRANTED == checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13)) {
			openAlbum();
		}
	}

	@Override
	protected void onPermissionDenied(int requestCode, ArrayList<String> deniedPermissions, ArrayList<String> grantedPermissions, boolean isPermanentlyDenied) {
		super.onPermissionDenied(requestCode, deniedPermissions, grantedPermissions, isPermanentlyDenied);
		if(requestCode == 13) {
			// Without storage access the album cannot be shown, so the request is dropped.
			finish();
		}
	}

	@Override
	protected void onPermissionGranted(int requestCode) {
		super.onPermissionGranted(requestCode);
		if(requestCode == 13) {
			openAlbum();
		}
	}

	private void openAlbum(){
		if (mIsGetContent) {
			Intent intent = new Intent(this, ActivityAlbum.class);
			intent.putExtra("isImageGetIntent", true);
			// Request code 1000 is what onActivityResult checks to recognise the album's reply.
			startActivityForResult(intent, 1000);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first, because checkSavePath reads the new action through getIntent.
		setIntent(intent);

		checkSavePath();
		startExternRequest();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mIsGetContent && requestCode == 1000) {
			// The picked uri is copied into a fresh intent so that only the data uri reaches the
			// caller; a cancel finishes without setting a result.
			if (resultCode == Activity.RESULT_OK && data != null) {
				Intent i = new Intent();
				i.setData(data.getData());
				setResult(Activity.RESULT_OK, i);
				finish();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}
	}

	private void checkSavePath() {

		String action = getIntent().getAction();
		// Any other action, including none, finishes the activity and leaves mIsGetContent as it
		// was.
		if (action != null && Intent.ACTION_GET_CONTENT.equals(action)) {
			mIsGetContent = true;
		} else {
			finish();
		}

		Logger.e("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
	}

	@Override
	protected void onDestroy() {

		// Disposing first stops the ad stream before the home ad is destroyed.
		mDisposables.dispose();
		AdManager.getInstance().destroyAds(new String[]{"place_home_ad"});

		super.onDestroy();
	}
}
