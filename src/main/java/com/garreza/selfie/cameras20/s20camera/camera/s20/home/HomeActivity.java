/*
 * Runs the home screen. At creation it requests network permissions, copies stored settings into
 * CameraConfig, and then either shows the home layout or goes straight to the camera. In the
 * camera case, building the home UI waits until the camera activity returns or its permission is
 * denied. The gallery, body, filter, beauty and camera entry points each check their permissions
 * first; if any are missing, they save their arguments in fields and issue a request code, and
 * onPermissionGranted uses that code to replay the same call. The settings, consent and exit
 * fragments are looked up by tag and receive back presses and results; ad placements are preloaded
 * once the ad manager reports it is initialized.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.InitCallback;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CandyEUGDPRFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.PauseEvent;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting.FragmentSetting;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting.SettingActionListener;
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.OfferwallManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterEngine;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.ActivityAlbum;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.RequestQueueManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.AppUtil;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.PrepareStackNextEvent;
import com.crashlytics.android.Crashlytics;
import com.joeware.camerapi.CameraApi;
import com.jpbrothers.android.sticker.manager.StickerManager;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.PermissionDialog;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.eugdpr.EugdprManager;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Completable;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Serves as the listener for both the settings panel (FragmentSetting.newInstance(this)) and the
 * home UI fragment (HomeUIFragment.newInstance(this)), so their clicks and toggles arrive as the
 * interface methods below.
 */
public class HomeActivity extends CandyActivity implements SettingActionListener, HomeListener {

    /**
     * Turns the settings toggles and the advertise action into Singles; the observers below copy
     * each emitted value into CameraConfig or startAtCamera.
     */
    private HomeAdLoader presenter;
    /**
     * Holds the beauty flag of onBeautyEditClick while storage request 17 is outstanding, so the
     * replay gets the same branch.
     */
    private boolean pendingShowFlag = false;
    /**
     * The front argument of startCamera, kept for the replay after camera request 3 is granted.
     */
    private boolean cameraFlag = false;
    /**
     * Set by loadPreferences before onCreate picks between camera and home layout; also read by
     * initHomeUi to skip starting the similar service.
     */
    private boolean startAtCamera = false;
    /**
     * Filter id kept for the request-3 replay; -1 means no manual filter, as passed by
     * onCameraClick.
     */
    private int pendingFilterId = -1;

    /**
     * Kept in a field so the dialog's own button handlers can dismiss it.
     */
    private PermissionDialog overlayDialog;

    /**
     * Created in onCreate before any initHomeUi call, because initHomeUi and the consent agree
     * button post it inside PrepareStackNextEvent.
     */
    private Stack<Runnable> pendingActions;
    /**
     * Separate from the AdManager singleton used for placements; this instance receives app start,
     * offerwall opening, stop and sign-out.
     */
    private OfferwallManager adManager = new OfferwallManager();

    /**
     * Menu or download id saved across a permission request and replayed on grant. It is reset to
     * "" only when an action actually starts, so after a denial it still holds the last requested
     * value.
     */
    private String pendingPath = "";
    /**
     * True from the moment a permission request is issued until it is granted or denied; every
     * gated handler returns at once while it is set, so only one request is in flight.
     */
    private boolean permissionPending = false;
    /**
     * Holds the EventBus subscription made by loadAdsWhenReady; cleared in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * True only when onCreate skipped setContentView to open the camera. While it is set,
     * loadRemoteData does not build the home UI, and the camera result or a camera denial inflates
     * the layout instead.
     */
    private boolean needsLayoutRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request code 10. If everything is already granted, preloading runs right away; otherwise
        // it runs from onPermissionGranted case 10 after the user answers.
        JPActivity.PermissionResult result = this.checkAndRequestPermissions(new String[]{
                Manifest.permission.INTERNET
                , Manifest.permission.ACCESS_NETWORK_STATE
                , Manifest.permission.ACCESS_WIFI_STATE
                , Manifest.permission.CHANGE_WIFI_STATE
                , Manifest.permission.WAKE_LOCK
        }, 10);

        if (result == JPActivity.PermissionResult.ALL_GRANTED) {
            onPreload();
        }

        CookieSyncManager.createInstance(this);
        ScreenLayoutManager.getInstance(this).applyDefaultLayout();
        // Must exist before initHomeUi can run, because that method posts this stack.
        pendingActions = new Stack<>();

        presenter = new HomeAdLoader(this);
        // Sets startAtCamera, which the branch below reads, so it has to come first.
        loadPreferences();

        adManager.onAppStart((Context) this);

        // Starting at the camera skips setContentView here. The home layout is inflated only after
        // the camera activity returns or the camera permission request is denied.
        if (startAtCamera || "playStore".equals("ldu")) {
            needsLayoutRefresh = true;
            // Passes front = true, so startCamera skips the camera click analytics and the
            // shot-button ad on this automatic launch.
            onCameraClick(true);
        } else {
            setContentView(R.layout.activity_home);
        }

        try {
            // Analytics failures are only reported to Crashlytics, so they cannot interrupt
            // start-up.
            Analytics.getInstance(this)
                    .logEvent("app_start", Analytics.EventType.ACTION, "start_mode", startAtCamera ? "camera" : "main");
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Copies stored settings into CameraConfig static fields and derives startAtCamera; on first
     * run every key falls back to the default given here.
     */
    private void loadPreferences() {
        CameraConfig.exposureValue = prefs.getInt("adBoxType", 1);
        CameraConfig.jpegQuality = prefs.getInt("adTypeShowRatio", 100);
        CameraConfig.defaultDirectory = prefs.getString("imageSavePath", CameraConfig.cameraDirectory);
        CameraConfig.isReady = prefs.getBoolean("isPreloadAdx", true);

        boolean cameraFirst = prefs.getBoolean("isCameraFirst", false);
        // Picture preview stays off only for camera-first users who never got the newer default
        boolean basePreviewEnabled = !cameraFirst || prefs.getBoolean("isPreviewPicture3", false);

        // Example: a camera-first user without isPreviewPicture3 gets basePreviewEnabled false, so
        // isTransparentBar is false unless isPreviewPicture2 was stored explicitly.
        CameraConfig.isTransparentBar = prefs.getBoolean("isPreviewPicture2", basePreviewEnabled);

        // Writing the flag makes later launches keep basePreviewEnabled true even if isCameraFirst
        // is set afterwards.
        if (basePreviewEnabled) {
            prefs.edit().putBoolean("isPreviewPicture3", true).apply();
        }

        // The start page chosen in settings (a stored value matching no page is the main page, as
        // the panel keeps it); a camera page starts at the camera like the "start at camera" toggle.
        int page = prefs.getInt("isStartPage", 0);
        // Example: with three pages, a stored 0 or 3 gives START_PAGE_MAIN, and a stored 2 gives
        // values()[2].
        CameraConfig.startPage = page > 0 && page < CameraConfig.CameraPage.values().length
                ? CameraConfig.CameraPage.values()[page] : CameraConfig.CameraPage.START_PAGE_MAIN;
        startAtCamera = prefs.getBoolean("isStartAtCamera", false)
                || CameraConfig.startPage != CameraConfig.CameraPage.START_PAGE_MAIN;
        adManager.isEdisonDisabled(this);

        // When the camera is active, the offerwall is opened and then stopped with the application
        // context.
        if (CameraConfig.isCameraActive()) {
            adManager.openOfferwall(getApplicationContext());
            adManager.onAppStop(getApplicationContext());
        }
    }

    /**
     * Builds the home UI only once. The fragment lookup makes later calls do nothing, for example
     * the camera result arriving after loadRemoteData already built it.
     */
    private void initHomeUi() {
        if (findHomeUiFragment() == null) {
            needsLayoutRefresh = false;
            // Clears the flag and calls the base class directly; calling this class's override
            // would only route back into initHomeUi.
            super.loadRemoteData();

            // commitNow makes the fragment findable by tag as soon as this returns, which the back
            // handling and analytics lookups rely on.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_main_ui, HomeUIFragment.newInstance(this), HomeUIFragment.TAG)
                    .commitNowAllowingStateLoss();

            showEugdprIfNeeded();
            loadAdsWhenReady();

            // Starts the similar service on the IO scheduler only for users who did not start at
            // the camera, and only when the device, the "simil" pref and the config all allow it.
            if (!startAtCamera && !AppUtil.isNotSupportedSimilar() && prefs.getBoolean("simil", true) && CameraConfig.isSimilarEnabled) {
                Completable.create(emitter -> CameraApi.start(getApplicationContext()))
                        .subscribeOn(Schedulers.io())
                        .subscribe();
            }

            EventBus.getInstance().post(new PrepareStackNextEvent(pendingActions));
        }
    }

    /**
     * Without a layout yet (the app opened at the camera), the home UI waits for the camera
     * result or a denied camera permission request, which inflates the layout and builds it.
     */
    @Override
    protected void loadRemoteData() {
        if (!needsLayoutRefresh) {
            initHomeUi();
        }
    }

    /**
     * All three conditions must hold: the config flag, an enabled consent manager, and consent
     * still being required.
     */
    private void showEugdprIfNeeded() {
        if (CameraConfig.autoFocusEnabled &&
                EugdprManager.isEnabled() &&
                EugdprManager.isConsentRequired(this)) {
            toggleEugdprFragment(true);
        }
    }

    /**
     * Showing replaces frame_event with a new consent fragment; hiding asks an existing one to
     * detach itself and does nothing if none is attached.
     */
    private void toggleEugdprFragment(boolean show) {
        if (show) {
            CandyEUGDPRFragment eugdprFragment = CandyEUGDPRFragment.newInstance(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_event, eugdprFragment, CandyEUGDPRFragment.TAG)
                    .commitAllowingStateLoss();
        } else {
            if (findEugdprFragment() != null) {
                findEugdprFragment().detachFragment();
            }
        }
    }

    /**
     * Back presses are handled in priority order. A consent fragment gets the default behaviour,
     * the settings panel handles its own back, and the home UI may consume the press. Otherwise
     * the first press shows the exit fragment and a second press, with it already present, leaves.
     */
    @Override
    public void onBackPressed() {
        if (findEugdprFragment() != null) {
            super.onBackPressed();
            return;
        }

        if (findSettingFragment() != null) {
            findSettingFragment().handleBack();
            return;
        }

        if (findHomeUiFragment() != null && findHomeUiFragment().onBackPressed()) {
            return;
        }

        if (findExitFragment() != null) {
            // Releases the filter engine before the activity goes away; it is skipped when no
            // manager instance exists.
            if (FilterEngine.Manager.getInstance() != null) {
                FilterEngine.Manager.getInstance().release();
            }
            super.onBackPressed();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_exit, ExitFragment.newInstance(this::finish), ExitFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    private ExitFragment findExitFragment() {
        return (ExitFragment) getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG);
    }

    @Override
    protected void onViewClick(View v) {
        super.onViewClick(v);

        int id = v.getId();

        // The agree button comes from the engine library's consent layout. It closes the consent
        // fragment, enables analytics, starts the similar service without the startAtCamera check
        // initHomeUi applies, and posts the stack again.
        if (id == com.jpbrothers.android.engine.R.id.btn_agree) {
            if (findEugdprFragment() != null) {
                toggleEugdprFragment(false);
            }

            Analytics.getInstance(getApplicationContext()).enable();

            if (!AppUtil.isNotSupportedSimilar() && prefs.getBoolean("simil", true) && CameraConfig.isSimilarEnabled) {
                Completable.create(emitter -> CameraApi.start(getApplicationContext()))
                        .subscribeOn(Schedulers.io())
                        .subscribe();
            }

            EventBus.getInstance().post(new PrepareStackNextEvent(pendingActions));
        }
    }

    @Override
    public void onGalleryClick() {
        // Ignored while another permission request is pending.
        if (permissionPending) return;

        String[] requiredPermissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (hasPermissions(requiredPermissions)) {
            try {
                Analytics.getInstance(this)
                        .logEvent("gallery_click", Analytics.EventType.ACTION, "click_source", "home");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }

            try {
                Analytics.getInstance(this)
                        .logEvent("main_item_click", Analytics.EventType.ACTION, "item_no", "1", "item_name", "gallery");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }

            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isFromCamera", true);
            // Request code 1001; onActivityResult takes no action for it.
            startActivityForResult(intent, 1001);
        } else {
            permissionPending = true;
            // Request code 12; on grant, onGalleryClick runs again and now passes the permission
            // check.
            checkAndRequestPermissions(requiredPermissions, 12);
        }
    }

    @Override
    public void onAdClick() {
        // With the camera active, this opens the offerwall; otherwise it shows the home ad
        // placement preloaded in preloadAdPlacements.
        if (CameraConfig.isCameraActive()) {
            try {
                Analytics.getInstance(this)
                        .logEvent("offerwall_click", Analytics.EventType.ACTION);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }

            adManager.openOfferwall(this);
        } else {
            try {
                Analytics.getInstance(this)
                        .logEvent("main_item_click", Analytics.EventType.ACTION, "item_no", "3", "item_name", "ad");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }

            AdManager.getInstance().resumeAd("place_home_ad");
        }
    }

    @Override
    public void onBodyEditClick(String menu) {
        if (permissionPending) return;

        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (hasPermissions(perms)) {
            pendingPath = "";
            // A null menu selects the plain body editor (112). Any other menu is mapped to its own
            // navigation id and logged as a feature click with its home-UI index, or -1 when the
            // home UI is absent.
            int navId = menu != null ? ItemIds.toNavigationId(menu) : 112;

            if (navId == 112) {
                try {
                    Analytics.getInstance(this)
                            .logEvent("main_item_click", Analytics.EventType.ACTION, "item_no", "4", "item_name", "body_edit");
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            } else {
                try {
                    int index = findHomeUiFragment() != null ? findHomeUiFragment().findItemIndex(menu) : -1;
                    Analytics.getInstance(this)
                            .logEvent("main_feature_click", Analytics.EventType.ACTION, "item_no", String.valueOf(index), "item_name", menu.toLowerCase().replace(" ", "_"));
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }

            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isFromCamera", true);
            intent.putExtra("navigation", navId);
            startActivityForResult(intent, 1001);
        } else {
            permissionPending = true;
            // Saves the menu for the request-16 replay; a null menu stays null, so the replay
            // again opens the plain editor.
            pendingPath = menu;
            checkAndRequestPermissions(perms, 16);
        }
    }

    @Override
    public void onFilterEditClick(String downloadId) {
        if (permissionPending) return;

        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (hasPermissions(perms)) {
            pendingPath = "";

            try {
                Analytics.getInstance(this)
                        .logEvent("main_item_click", Analytics.EventType.ACTION, "item_no", "2", "item_name", "filter_edit");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }

            // A null download id opens the filter editor at its default navigation, 200.
            int navId = downloadId != null ? ItemIds.toNavigationId(downloadId)
                    : 200;
            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isFromCamera", true);
            intent.putExtra("navigation", navId);
            startActivityForResult(intent, 1001);
        } else {
            permissionPending = true;
            // Saved for the request-15 replay.
            pendingPath = downloadId;
            checkAndRequestPermissions(perms, 15);
        }
    }

    @Override
    public void onBeautyEditClick(String beautifyMenu, boolean beauty) {
        if (permissionPending) return;

        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (hasPermissions(perms)) {
            pendingPath = "";
            pendingShowFlag = false;

            // A null menu selects the default beauty editor (100).
            int navId = beautifyMenu != null
                    ? ItemIds.toNavigationId(beautifyMenu)
                    : 100;

            // With beauty true, every opening logs as item 0 with the menu name, or "unknown" when
            // the menu is null. Otherwise, 100 logs as item 5 and any other id logs as a feature
            // click with its home-UI index.
            if (beauty) {
                try {
                    Analytics.getInstance(this)
                            .logEvent("main_item_click", Analytics.EventType.ACTION, "item_no", "0", "item_name", beautifyMenu != null ? beautifyMenu.toLowerCase().replace(" ", "_") : "unknown");
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }

            } else {
                if (navId == 100) {
                    try {
                        Analytics.getInstance(this)
                                .logEvent("main_item_click", Analytics.EventType.ACTION, "item_no", "5", "item_name", "beauty_edit");
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                } else {
                    int index = -1;
                    try {
                        if (findHomeUiFragment() != null) {
                            index = findHomeUiFragment().findItemIndex(beautifyMenu);
                        }

                        Logger.e("Jordan : " + String.valueOf(index) + " / " + beautifyMenu.toLowerCase().replace(" ", "_"));

                        Analytics.getInstance(this)
                                .logEvent("main_feature_click", Analytics.EventType.ACTION, "item_no", String.valueOf(index), "item_name", beautifyMenu.toLowerCase().replace(" ", "_"));
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                }
            }

            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isFromCamera", true);
            intent.putExtra("navigation", navId);
            startActivityForResult(intent, 1001);
        } else {
            permissionPending = true;
            pendingPath = beautifyMenu;
            // Both the menu and the beauty flag are saved so request 17 replays the same branch.
            pendingShowFlag = beauty;
            checkAndRequestPermissions(perms, 17);
        }
    }

    @Override
    public void onCameraClick(boolean front) {
        // Passes whatever pendingPath holds: "" after any started action, or the value from a
        // request that has not yet led to a started action.
        startCamera(front, -1, pendingPath);
    }

    @Override
    public void startCamera(boolean front, int filterId, String menu) {
        if (permissionPending) return;

        // The camera needs storage access as well, because these three permissions are checked and
        // requested together.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (hasPermissions(perms)) {
            pendingPath = "";

            // Only a rear-camera start logs the click and shows the shot-button ad.
            if (!front) {
                try {
                    Analytics.getInstance(this)
                            .logEvent("main_item_click", Analytics.EventType.ACTION, "item_no", "6", "item_name", "camera");
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }

                AdManager.getInstance().resumeAd("place_shot_btn");
            }

            int navId = ItemIds.toNavigationId(menu);
            // Request code 1000; its result may build the deferred home layout and show the
            // saved-image toast.
            startActivityForResult(
                    new Intent(this, CameraActivity.class)
                            .putExtra("manualFilter", filterId)
                            .putExtra("navigation", navId), 1000);
        } else {
            permissionPending = true;
            this.cameraFlag = front;
            this.pendingFilterId = filterId;
            this.pendingPath = menu;
            // Saves all three arguments so request 3 replays the exact call.
            checkAndRequestPermissions(perms, 3);
        }
    }

    /**
     * Opens the settings panel in camera mode. Its permission requests go through
     * requestPermissionsWithOverlay, and commitNow lets findSettingFragment see it immediately.
     */
    @Override
    public void onSettingClick() {
        FragmentSetting fragment = FragmentSetting.newInstance(this);
        fragment.setMode(FragmentSetting.SettingMode.CAMERA);
        fragment.setPermissionCallback((permissions, id) -> HomeActivity.this.requestPermissionsWithOverlay(permissions, id));
        fragment.setVisibilityListener(new FragmentSetting.SettingChangeListener() {
            @Override
            public void onSettingChanged() {
                // Any settings change posts a PauseEvent on the EventBus.
                EventBus.getInstance().post(new PauseEvent());
            }

            @Override
            public void onToggleChanged(boolean enabled) {
                // The same toggle value drives both the ad personalization setting and whether
                // analytics is enabled; turning it on also starts the similar service when
                // allowed.
                AdManager.getInstance().setNonPersonalized(enabled);

                if (enabled) {
                    if (!AppUtil.isNotSupportedSimilar() && prefs.getBoolean("simil", true) && CameraConfig.isSimilarEnabled) {
                        Completable.create(emitter -> CameraApi.start(getApplicationContext()))
                                .subscribeOn(Schedulers.io())
                                .subscribe();
                    }

                    Analytics.getInstance(HomeActivity.this).enable();
                } else {
                    Analytics.getInstance(HomeActivity.this).disable();
                }
            }
        });

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_setting, fragment, FragmentSetting.class.getSimpleName())
                .commitNowAllowingStateLoss();
    }

    private void requestPermissionsWithOverlay(String[] permissions, int requestId) {
        // Only an array whose first entry is SYSTEM_ALERT_WINDOW shows the overlay dialog, which
        // is built with that permission alone. Null, empty or any other array goes to the normal
        // request.
        if (permissions == null || permissions.length <= 0 ||
                !permissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            checkAndRequestPermissions(permissions, requestId);
        } else {
            String[] overlay = {
                    Manifest.permission.SYSTEM_ALERT_WINDOW
            };
            overlayDialog = new PermissionDialog(this, overlay,
                    view -> onOverlayNegative(view),
                    view -> onOverlayPositive(view));
            overlayDialog.show();
        }
    }

    /**
     * Both dialog buttons only dismiss the dialog.
     */
    private void onOverlayPositive(View view) {
        if (overlayDialog != null)
            overlayDialog.dismiss();
    }

    private void onOverlayNegative(View view) {
        if (overlayDialog != null)
            overlayDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1000:
                // When the app opened at the camera, this is where the home layout is first
                // inflated and built.
                if (needsLayoutRefresh) {
                    setContentView(R.layout.activity_home);
                    initHomeUi();
                }

                // 2001 with data carries the saved image path in "msg". It is shown after the
                // layout above, because the toast needs layout_toast.
                if (resultCode == 2001 && data != null) {
                    String imagePath = data.getStringExtra("msg");
                    showToast(true, imagePath);
                }
                break;

            case 1001:
                break;

            // 2002 carries a filter chosen elsewhere; the camera reopens on it unless the id is
            // -1.
            case 1003:
                if (resultCode == 2002) {
                    int camFilterId = data.getIntExtra("filterId", -1);
                    if (camFilterId != -1) {
                        startCamera(false, camFilterId, null);
                    }
                }
                break;

            case 1004:
                // The offerwall opens only on RESULT_OK.
                if (resultCode == RESULT_OK) {
                    adManager.openOfferwall(this);
                }
                break;

            default:
                // Request codes not listed here go to the settings panel if it is open, and are
                // ignored otherwise.
                if (findSettingFragment() != null) {
                    findSettingFragment().onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    // Resumes the action that was waiting for the granted permissions.
    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Cleared before the replay; otherwise the replayed handler would return early at its own
        // permissionPending check.
        permissionPending = false;

        // Each case matches the code used by the handler that saved its arguments: 3 camera, 12
        // gallery, 15 filter, 16 body, 17 beauty, and 10 for the network preload.
        switch (requestCode) {
            case 10:
                onPreload();
                break;

            case 3:
                startCamera(cameraFlag, pendingFilterId, pendingPath);
                break;

            case 16:
                onBodyEditClick(pendingPath);
                break;

            case 15:
                onFilterEditClick(pendingPath);
                break;

            case 17:
                onBeautyEditClick(pendingPath, pendingShowFlag);
                break;

            case 12:
                onGalleryClick();
                break;
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode, ArrayList<String> permissions, ArrayList<String> denied, boolean neverAskAgain) {
        super.onPermissionDenied(requestCode, permissions, denied, neverAskAgain);
        // Cleared on any denial, so a later click can ask again.
        permissionPending = false;
        // Only a denied camera request from the camera-first launch inflates the layout; without
        // it the activity would stay with no content view.
        if (requestCode == 3 && needsLayoutRefresh) {
            setContentView(R.layout.activity_home);
            initHomeUi();
        }
    }

    /**
     * Any exception during lookup or the cast gives null, so callers only need a null check.
     */
    private HomeScreen findHomeUiFragment() {
        try {
            return (HomeScreen) getSupportFragmentManager().findFragmentByTag(HomeUIFragment.TAG);
        } catch (Exception ex) {
            return null;
        }
    }

    private FragmentSetting findSettingFragment() {
        try {
            return (FragmentSetting) getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        } catch (Exception ex) {
            return null;
        }
    }

    private CandyEUGDPRFragment findEugdprFragment() {
        try {
            return (CandyEUGDPRFragment) getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void changeShowResult() {
        // The emitted value replaces CameraConfig.isTransparentBar; on error it is only logged and
        // the config keeps its old value.
        presenter.changeShowResult(CameraConfig.isTransparentBar, prefs)
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.d("changeShowResult onSubscribe");
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        Logger.d("changeShowResult onSuccess : " + result);
                        CameraConfig.isTransparentBar = result;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("changeShowResult onError : " + e.toString());
                    }
                });
    }

    @Override
    public void changeStartActivity(boolean startAtCamera) {
        presenter.changeStartActivity(startAtCamera, prefs)
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.d("changeStartActivity onSubscribe");
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        Logger.d("changeStartActivity onSuccess : " + result);
                        // Only the field changes here; it is read by the next onCreate and by any
                        // initHomeUi that has not yet run.
                        HomeActivity.this.startAtCamera = result;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("changeStartActivity onError : " + e.toString());
                    }
                });
    }

    @Override
    public void sendAdvertisementMail() {
        try {
            Analytics.getInstance(this)
                    .logEvent("main_item_click", Analytics.EventType.ACTION, "item_no", "0", "item_name", "advertise");
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        presenter.createAdvertisementMailIntent()
                .subscribe(new SingleObserver<Intent>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.d("sendAdvertisementMail onSubscribe");
                    }

                    @Override
                    public void onSuccess(Intent intent) {
                        Logger.d("sendAdvertisementMail onSuccess");
                        // Started only when some app can handle the intent, so no
                        // activity-not-found error is raised.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("sendAdvertisementMail onError : " + e.toString());
                    }
                });
    }


    @Override
    protected void onDestroy() {
        // Disposes the InitCallback subscription before releasing the ad, sticker and request
        // resources and signing out of the offerwall.
        disposables.clear();
        AdManager.getInstance().releaseAll();
        StickerManager.release();
        RequestQueueManager.getInstance().cancelAll();
        adManager.signOut(this);
        super.onDestroy();
    }

    @Override
    protected void onStorageChanged() {
        super.onStorageChanged();

        // Forwarded only while the settings panel is open.
        if (findSettingFragment() != null) {
            findSettingFragment().onStorageChanged();
        }
    }

    @Override
    public void onSavePathChanged(String path) {
        // A path arriving with no settings panel open is dropped.
        if (findSettingFragment() != null) {
            findSettingFragment().setSavePath(path);
        }
    }

    /**
     * A save folder chosen through openDirectoryChooser goes to the settings panel; null (the
     * chooser was cancelled) changes nothing.
     */
    @Override
    public void onDirectoryChosen(String path) {
        if (path != null) {
            onSavePathChanged(path);
        }
    }

    /**
     * 10004: the banner filter was unlocked from the curation header, so the filter editor opens
     * on it.
     */
    @Override
    public void onResult(boolean ok, int requestCode, Intent data) {
        if (requestCode == 10004) {
            onFilterEditClick(ItemIds.ITEM_FEATURE_FILTER_DOWNLOAD);
        }
    }

    @Override
    public void onCurationClosed() {
        Logger.d("onCurationClosed");
    }

    private void loadAdsWhenReady() {
        AdManager fm = AdManager.getInstance();
        // If AdManager is not initialized yet, preloading waits for an InitCallback on EventBus. That
        // subscription lives until onDestroy.
        if (fm.isInitialized()) {
            // Ads are preloaded now if the manager is ready.
            preloadAdPlacements();
        } else {
            disposables.add(
                    EventBus.getInstance()
                            .subscribe(InitCallback.class, this::loadStickerPlaces)
            );
        }
    }

    /**
     * The callback argument is not used. Because the subscription stays active until onDestroy,
     * every InitCallback posted in that time preloads the placements again.
     */
    private void loadStickerPlaces(InitCallback callback) throws Exception {
        preloadAdPlacements();
    }

    /**
     * Prepares the four placements used on this screen; place_shot_btn and place_home_ad are later
     * shown by startCamera and onAdClick.
     */
    private void preloadAdPlacements() {
        AdManager.getInstance().prepareAd((Context) this, "place_home_feed");
        AdManager.getInstance().prepareAd(this, "place_home_menu");
        AdManager.getInstance().prepareAd(this, "place_shot_btn");
        AdManager.getInstance().prepareAd(this, "place_home_ad");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The service is stopped on pause only when the "similstop" pref is set and it is actually
        // running; prefs is null-checked because it comes from the base class.
        if (prefs != null &&
                prefs.getBoolean("similstop", false) &&
                CameraApi.isRunning(this)) {
            Completable.create(emitter -> CameraApi.stop(getApplicationContext()))
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }
}
