/*
 * Takes an image that another app hands over through a send or edit intent and opens it in an edit
 * fragment. On creation and on each new intent, showClearStorageDialog checks the intent action,
 * and registerMediaReceiver copies the image URI and flags into shared CameraConfig fields and
 * checks the file extension. startExternRequest checks storage permission under request code 13.
 * Once it is granted, either at once or through onPermissionGranted, showMoveToExternalDialog
 * attaches the edit fragment and gives it the image, and any failure along the way finishes the
 * activity. Ad places are loaded through HomeAdLoader and shown once AdManager is initialized; all
 * subscriptions sit in one CompositeDisposable that onDestroy disposes.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdEntry;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.InitCallback;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.AdAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.BannerAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.FallbackAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.InterstitialAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.NativeAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.NullAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditImage;
import com.garreza.selfie.cameras20.s20camera.camera.s20.home.HomeAdLoader;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.AppUtil;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.util.DelayHandler;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityExternEditBase extends ActivityExternBase {

    /**
     * Holds both the ad-loader subscription and the EventBus subscription, so onDestroy can cancel
     * them together.
     */
    private CompositeDisposable disposables3 = new CompositeDisposable();

    /**
     * Created lazily by showFragment on the first TAG_FRAG_EDIT request and reused after that.
     */
    protected FragmentEditImage editFragment = null;
    /**
     * Set by showFragment; handleBack checks it, together with visibility, to decide whether the
     * back press goes to the fragment.
     */
    private boolean fragmentShown = false;
    /**
     * Becomes false when the extension is not jpg, jpeg or png; both permission paths then skip
     * loading the image.
     */
    private boolean imageSupported = true;
    /**
     * True only while the current intent is a send or edit action that carries extras or data;
     * cleared again when setImage fails.
     */
    private boolean imageCaptureIntent = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_edit);
        // Reads the launching intent first; any action other than send or edit finishes the
        // activity here.
        showClearStorageDialog();
        // Shows and prepares the ad places now if AdManager is initialized, otherwise when it
        // signals initialization.
        checkSavePath();
    }

    @Override
    protected void loadRemoteData() {
        super.loadRemoteData();
        // Analytics failures are swallowed so they cannot stop the ad loading below.
        try {
            Analytics.getInstance(this).logEvent("APP_OPEN", "App", "Open", "edit");
        } catch (Exception e) {
        }

        // Ads load only when exposureValue is 1 and AdManager is not set up yet, so a second call
        // does not rebuild the ad map.
        if (CameraConfig.exposureValue == 1) {
            if (!AdManager.getInstance().isInitialized()) {
                new HomeAdLoader(this)
                        .load(this, "place_home_ad", "place_edit_abs_sticker_download")
                        .subscribe(new Observer<AdEntry>() {

                            // One adapter per ad id; the map is created in onSubscribe, which Rx
                            // calls before any onNext.
                            ConcurrentHashMap<String, AdAdapter> itemMap;

                            @Override
                            public void onNext(AdEntry value) {
                                putAdapter(value);
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                Logger.debug("getRemoteData onSubscribe");
                                // Registered so that onDestroy can cancel the load.
                                disposables3.add(d);
                                itemMap = new ConcurrentHashMap<>();
                            }

                            public void putAdapter(AdEntry value) {
                                Logger.debug("getRemoteData onNext : " + value.getId() + " / " + value.getType());

                                // The entry type picks the adapter class: -1, 0, 6, 7 and 8 each
                                // map to an adapter, and any other type is skipped. A repeated id
                                // replaces the earlier adapter, so two entries for place_home_ad
                                // leave only the second.
                                if (value.getType() == -1) {
                                    itemMap.put(value.getId(), new NullAdapter());
                                } else if (value.getType() == 0) {
                                    FallbackAdapter adapter = new FallbackAdapter(value.getLabel());
                                    itemMap.put(value.getId(), adapter);
                                } else if (value.getType() == 6) {
                                    BannerAdapter adapter = new BannerAdapter(value.getLabel());
                                    itemMap.put(value.getId(), adapter);
                                } else if (value.getType() == 7) {
                                    NativeAdapter adapter = new NativeAdapter(value.getId(), value.getLabel());
                                    itemMap.put(value.getId(), adapter);
                                } else if (value.getType() == 8) {
                                    InterstitialAdapter adapter = new InterstitialAdapter(value.getLabel());
                                    itemMap.put(value.getId(), adapter);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors are only logged; the collected map never reaches
                                // AdManager, so it stays uninitialized on this path.
                                Logger.e("getRemoteData onError : " + e);
                            }

                            @Override
                            public void onComplete() {
                                Logger.debug("getRemoteData onComplete");
                                // The full map goes to AdManager only after the stream ends, and
                                // is then initialized with this activity.
                                AdManager.getInstance().putAds(itemMap).initialize(ActivityExternEditBase.this);
                            }
                        });
            }
        }
    }

    private void checkSavePath() {
        // Before initialization, the work is deferred to an EventBus InitCallback subscription,
        // which is disposed with the rest in onDestroy.
        if (!AdManager.getInstance().isInitialized()) {
            disposables3.add(
                    EventBus.getInstance().subscribe(
                            InitCallback.class,
                            (call) -> ActivityExternEditBase.this.loadStickerPlaces(call)
                    )
            );
        } else {
            loadStickerPlaces(null);
        }
    }

    /**
     * The callback argument is not used; both paths end in the same ad calls.
     */
    private void loadStickerPlaces(InitCallback call) {
        showNoSpaceDialog();
    }

    /**
     * Shows the home ad now and preloads the sticker download ad for later.
     */
    private void showNoSpaceDialog() {
        AdManager.getInstance().showAd(this, "place_home_ad");
        AdManager.getInstance().prepareAd((Context) this, "place_edit_abs_sticker_download");
    }


    @Override
    protected void onPermissionDenied(int requestCode, ArrayList<String> deniedList, ArrayList<String> grantedList, boolean alwaysDenied) {
        super.onPermissionDenied(requestCode, deniedList, grantedList, alwaysDenied);

        // Request 13 is the storage request from startExternRequest. Any result reported here for it
        // closes the activity.
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        if (requestCode == 13) {
            // Handle the permission allow case.
            if (imageSupported) {
                // Continues the flow from startExternRequest when permission is granted after the
                // check.
                showMoveToExternalDialog();
            }
        }
    }

    @Override
    protected void startExternRequest() {
        super.startExternRequest();

        // Permission -
        String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Code 13 ties this check to the two permission callbacks above; when the result is not
        // ALL_GRANTED, nothing happens here.
        JPActivity.PermissionResult permissionState = checkPermissions(perms, 13);

        if (permissionState == JPActivity.PermissionResult.ALL_GRANTED) {
            // An unsupported extension has already scheduled a finish, so the image is not loaded.
            if (imageSupported) {
                showMoveToExternalDialog();
            }
        }
    }

    private void showMoveToExternalDialog() {
        // Does nothing unless the current intent passed the action and data checks.
        if (imageCaptureIntent) {
            showFragment("TAG_FRAG_EDIT", false);
            editFragment.setAllowEditing(false);

            if (editFragment.setImage(CameraConfig.lastImageUri)) {
                Logger.e("success");
            } else {
                Logger.e("fail");
                imageCaptureIntent = false;
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Ignore a new intent for the image that is already loaded.
        if (CameraConfig.lastFilePath != null && intent != null && intent.getExtras() != null && intent.getAction() != null
                && (Intent.ACTION_SEND.equals(intent.getAction()) || "android.intent.action.SENDB".equals(intent.getAction()))
                && intent.hasExtra(Intent.EXTRA_STREAM)) {
            // Both checks compare the resolved path with lastFilePath, which registerMediaReceiver
            // set for the current image; a match means the same file was sent again.
            String filePath = AppUtil.getRealPathFromURI(this, (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM));
            if (CameraConfig.lastFilePath.equals(filePath)) {
                return;
            }
        }
        if (CameraConfig.lastFilePath != null && intent != null && intent.getData() != null && intent.getAction() != null
                && Intent.ACTION_EDIT.equals(intent.getAction())) {
            String filePath = AppUtil.getRealPathFromURI(this, intent.getData());
            if (CameraConfig.lastFilePath.equals(filePath)) {
                return;
            }
        }

        // Replaces the stored intent before it is read again, because the helpers below all read
        // getIntent().
        setIntent(intent);

        showClearStorageDialog();
        // Restarts the permission check, which loads the new image once permission is granted.
        startExternRequest();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Accepts send and edit intents and reads their image; any other action finishes the activity.
     */
    private void showClearStorageDialog() {
        String action = getIntent().getAction();
        if (action != null && (Intent.ACTION_SEND.equals(action) || "android.intent.action.SENDB".equals(action) || Intent.ACTION_EDIT.equals(action))) {
            imageCaptureIntent = true;
            registerMediaReceiver();
        } else {
            finish();
        }

        Logger.e("mIsImageCaptureIntent action " + action + " | "
                + getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    private void registerMediaReceiver() {
        if (getIntent() == null) {
            return;
        }

        Bundle bundle = getIntent().getExtras();

        if (imageCaptureIntent) {
            // With neither extras nor data there is no image, so the flag is cleared and loading
            // is skipped later.
            if (bundle == null && getIntent().getData() == null) {
                imageCaptureIntent = false;
            } else {
                // Missing extras default to false.
                CameraConfig.isVideoMode = getIntent().getBooleanExtra("isFromFBM", false);
                CameraConfig.isSoundOn = getIntent().getBooleanExtra("isFromNoah", false);
                CameraConfig.isLocationEnabled = getIntent().getBooleanExtra("isFromAi", false);

                // The data URI of an edit intent takes precedence over the EXTRA_STREAM of a send
                // intent.
                if (getIntent().getData() != null) {
                    CameraConfig.lastImageUri = getIntent().getData();
                } else {
                    CameraConfig.lastImageUri = bundle.getParcelable(Intent.EXTRA_STREAM);
                }
                Logger.e("C.mSaveUri pre : " + CameraConfig.lastImageUri);

                if (CameraConfig.lastImageUri != null) {
                    if (!CameraConfig.lastImageUri.toString().contains("file://")
                            && !CameraConfig.lastImageUri.toString().contains("file:///")) {
                        try {
                            String path = AppUtil.getRealPathFromURI(this, CameraConfig.lastImageUri);
                            CameraConfig.lastFilePath = path;
                            CameraConfig.lastImageUri = Uri.parse("file://" + path);
                        } catch (Exception e) {
                            // If resolving throws, lastImageUri stays as received and is also
                            // copied to outputUri.
                            CameraConfig.outputUri = CameraConfig.lastImageUri;
                        }
                    }
                }
                Logger.e("C.mSaveUri post: " + CameraConfig.lastImageUri);
            }
        }

        // check extension
        imageSupported = true;
        // lastImageUri is shared static state, so when this intent supplied no image, the check
        // applies to whatever URI is already stored.
        if (CameraConfig.lastImageUri != null) {
            // Takes the text after the last dot: /pics/a.JPG gives JPG, which is accepted
            // case-insensitively, and /pics/a.webp gives webp, which is rejected. With no dot,
            // lastIndexOf returns -1, the whole path is compared, and it is rejected.
            String ext = CameraConfig.lastImageUri.getPath().substring(CameraConfig.lastImageUri.getPath().lastIndexOf(".") + 1);
            if (!(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png"))) {
                imageSupported = false;

                // Toast failures are only printed, so the delayed finish below still runs.
                try {
                    Toast.makeText(this, ext + " " + getString(R.string.image_not_supported), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.e("fail - extension : " + ext);

                // Finishes after 2000 ms so the toast is visible first.
                new DelayHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityExternEditBase.this.finish();
                    }
                }, 2000);
            }
        }
    }

    private void showFragment(String tag, boolean addToBackStack) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        int id = R.id.ly_edit;

        // Only TAG_FRAG_EDIT is handled; any other tag does nothing.
        switch (tag) {
            case "TAG_FRAG_EDIT": {

                // The first call creates the fragment with getNavigationKey as navFunction and
                // replaces the ly_edit container; later calls only un-hide it.
                // commitAllowingStateLoss lets this run even after the activity state was saved.
                if (editFragment == null) {
                    editFragment = new FragmentEditImage();
                    Bundle args = new Bundle();
                    args.putString("navFunction", getNavigationKey());
                    editFragment.setArguments(args);
                    t.replace(id, editFragment, tag);
                    t.commitAllowingStateLoss();
                } else if (editFragment != null && editFragment.isHidden()) {
                    t.show(editFragment);
                    t.commitAllowingStateLoss();
                }
                // Set even when the fragment was already visible and nothing was committed.
                fragmentShown = true;
            }
            break;
        }
    }

    /**
     * Whether the edit fragment is visible or has been shown.
     */
    private boolean unregisterMediaReceiver() {
        if (editFragment != null && (editFragment.isVisible() || fragmentShown)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean handleBack() {
        boolean handled = false;

        // When the edit fragment is active it gets the back press first, and if it does not
        // consume it the activity closes; otherwise the base class handles back.
        if (unregisterMediaReceiver()) {
            handled = editFragment.onBackPressed();
            if (editFragment != null) {
                if (!handled) {
                    fragmentShown = false;
                    finish();
                }
            } else {
                fragmentShown = false;
                finish();
            }
            return handled;
        }
        return super.handleBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1003 is forwarded, and only when the edit fragment exists.
        if (requestCode == 1003) {
            if (editFragment != null) {
                editFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Disposes the loader and EventBus subscriptions first so their callbacks stop, then
        // releases both ad places.
        disposables3.dispose();
        AdManager.getInstance().destroyAds("place_home_ad", "place_edit_abs_sticker_download");
        super.onDestroy();
    }

    /**
     * Passed to the edit fragment as navFunction; subclasses override it to pass their own key.
     */
    protected String getNavigationKey() {
        return "nav_default_edit";
    }
}
