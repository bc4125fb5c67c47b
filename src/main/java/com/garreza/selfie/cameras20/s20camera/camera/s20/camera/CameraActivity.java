/*
 * Runs the camera screen. It loads stored settings into CameraConfig and its own fields, then
 * builds the camera manager, the filter manager and the UI fragment, and turns user actions into
 * preview changes, countdowns and shots. A single shot runs takePicture, checkCaptureReady,
 * performCapture, then pictureCallback or the muted path, then captureResultObserver,
 * createCapturedImage and saveImage. Collage presets go through onCaptureCollageResult and
 * prepareCollage, which draw each shot into shared collage canvases until the last shot is merged
 * and saved. The isCapturing and isSaving flags, set and cleared across these callbacks, gate most
 * user actions, and most results reach fragments as EventBus posts.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.InitCallback;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting.FragmentSetting;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting.SettingActionListener;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.ShareFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.sticker.FragmentSticker;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManagerFactory;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterEngine;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.ActivityAlbum;
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.LifecycleHooks;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.AlbumEventBus;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.IconItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyCameraManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.AppUtil;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.LocationService;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.PrepareStackNextEvent;
import com.crashlytics.android.Crashlytics;
import com.joeware.camerapi.CameraApi;
import com.jpbrothers.android.engine.base.device.DeviceInfo;
import com.jpbrothers.android.engine.filter.FilterGroup;
import com.jpbrothers.android.engine.video.VideoStorage;
import com.jpbrothers.android.engine.view.CameraManager;
import com.jpbrothers.android.sticker.base.StickerCallback;
import com.jpbrothers.android.sticker.config.StickerConfig;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.PermissionDialog;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.layer.LayerManager;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.MessageHandler;
import com.jpbrothers.base.util.PictureType;
import com.jpbrothers.base.util.log.Logger;
import com.sina.A;
import com.sina.ZAndroidSDK;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import kotlin.io.ByteStreamsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Camera activity manages all operations for camera, such as switching between
 * modes, checking modes, changing settings and performing actual capture via
 * {@link com.jpbrothers.android.engine.view.CameraManager}.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends CandyActivity implements CameraControlListener, CameraCallback,
        SettingActionListener, CameraManager.CameraType, MessageHandler.Callback {

    private static final String TAG = "Jack";
    /**
     * Rotation passed to the collage capture for a rear camera; takePicture replaces it with
     * ANGLE_RIGHT when the front camera is active.
     */
    private static final int ANGLE_LEFT = 90;
    private static final int ANGLE_RIGHT = 270;
    /**
     * Countdown message: arg1 holds the seconds still to wait. handleMessage re-sends it each
     * second with arg1 one lower and starts the shot or recording when arg1 reaches 0.
     */
    private static final int MSG_UNDO = 112;
    /**
     * Queued after a save succeeds. handleMessage then clears isCapturing and may return to the
     * preview, but only once no album saves are pending.
     */
    private static final int MSG_PREVIEW_RETURN = 113;
    /**
     * Handled by starting a scheduled capture, the same path the photo shutter takes.
     */
    private static final int MSG_FOCUS_MODE = 581;
    /**
     * Sent 3000 ms after a callback capture starts and removed when picture data arrives. If it
     * still fires, isCapturing is cleared so the shutter works again.
     */
    private static final int MSG_CANCEL_TOAST = 9991;
    /**
     * Request codes for checkPermissions; onPermissionGranted picks its follow-up action by these
     * values.
     */
    private static final int PERMISSION_INIT = 3;
    private static final int PERMISSION_VIDEO = 4;
    private static final int PERMISSION_FILE = 11;
    private static final int PERMISSION_GALLERY = 12;
    /**
     * Used both as the activity request code for the location settings flow and as a permission
     * type in onPermissionGranted.
     */
    private static final int REQUEST_LOCATION = 9;
    /**
     * Request code for the album activity; its result reloads filters and may close this activity.
     */
    private static final int REQUEST_ALBUM = 56;

    private SoundPool soundPool;
    private LocationService locationService;
    private FrameLayout stickerView;
    /**
     * Preview width and height for the current picMode. It is reconfigured whenever picMode
     * changes and is used to crop sticker layers and when saving.
     */
    private PreviewSize previewSize;
    /**
     * Pending front-flash delay before a shot. While it is not disposed, onHomePressed ignores the
     * shutter.
     */
    private Disposable captureTimer;
    /**
     * Timer that closes the old-style result screen after 3 s; it is disposed when that screen
     * closes earlier.
     */
    private Disposable landingTimer;
    private TextView dualDisplayAlert;
    /**
     * Collage output assembled shot by shot. It is created when collageIndex is 0 and is recycled
     * when back abandons an unfinished collage.
     */
    private Bitmap collageBitmap;
    private Canvas collageCanvas;
    /**
     * Second collage canvas, allocated only when CameraConfig.isSwapped is set; drawCollageBitmaps
     * receives it next to collageCanvas.
     */
    private Bitmap originalCollageBitmap;
    private Canvas originalCollageCanvas;
    /**
     * Collage-sized layer that receives each shot's sticker overlay, drawn mirrored.
     */
    private Bitmap mergedBitmap;
    private Canvas stickerOverlayCanvas;
    private Canvas mergedCanvas;
    /**
     * Draw size fixed by the first collage shot and reused for the remaining shots; cleared after
     * the last shot or on back.
     */
    private Point collageSize;
    private PermissionDialog alertDialog;
    private boolean isPermissionRequested;
    private boolean imageCaptureIntent;
    private boolean videoCaptureIntent;
    private int captureOption;
    private int savedCaptureTimer;
    private FilterEngine beautyFilter;
    private boolean isRatePromptEnabled;
    private int rateInitCount;
    private int alertRateCount;
    private int appRunCount;
    private boolean isNewFilterEnabled;
    private boolean isFullRatioSupported;
    private boolean isCameraFirst;
    /**
     * Together with isFastFlashEnabled, chooses between the new landing flow (either flag true)
     * and the old result screen (both false).
     */
    private boolean is533User;
    /**
     * True from the start of a shot until its result is handled or fails. It blocks mode changes,
     * zoom, the gallery, back, the filter panel and new shots, and it freezes lastOrientation.
     */
    private boolean isCapturing;
    /**
     * True while saveImage's work runs. It blocks the same actions as isCapturing and also the
     * delete button on the result screen.
     */
    private boolean isSaving;
    /**
     * Flip dialog created by showPermissionAlert; resetFlipSetting dismisses it.
     */
    CandyDialog permissionDialog;
    /**
     * One-second timer started in onPause when more than one display exists. It shows the
     * dual-display alert unless onResume disposes it first.
     */
    private Disposable orientationDelay;
    /**
     * Latest device orientation. It is not updated while isCapturing, so a shot keeps the angle it
     * started with.
     */
    private int lastOrientation;
    private OrientationMonitor orientationMonitor;
    private CandyFilterManager filterManager;
    private CameraManager cameraView;
    /**
     * Restored from the saved state in onCreate and told about each saved image.
     */
    private LifecycleHooks captureSession;
    private CameraWorker cameraWorker;
    /**
     * Current shot shape. It is stored per camera as an ordinal under frontPicMode or rearPicMode
     * and read back with values()[ordinal].
     */
    private CameraListener picMode;
    /**
     * Non-null while a collage preset is active. This sends takePicture down the collage path and
     * forces 4:3 when the camera is switched.
     */
    private FaceData currentPreset;
    /**
     * Filter group built by applyFilter; its render filter is applied when a captured image is
     * built.
     */
    private FilterGroup filterOutput;
    private CandyFilter currentFilter;
    private MessageHandler uiHandler;
    /**
     * Holds long-lived EventBus subscriptions; onDestroy clears it.
     */
    private CompositeDisposable disposables2 = new CompositeDisposable();
    /**
     * PICTURE or a video mode; the countdown, back handling and settings all branch on it.
     */
    private CameraMode captureMode = CameraMode.PICTURE;
    private Bitmap stickerBitmap = null;
    private boolean permissionPending = false;
    private boolean isCykikActive = false;
    private boolean isRearFlashAvailable = false;
    private boolean isCameraFirstSetting = false;
    private boolean isUnusedFlag = false;
    private boolean isFlash = false;
    /**
     * Number of shots in the active collage preset, taken from the size of the preset's rects.
     */
    private int captureCounter = 0;
    private int beautyLevel = 0;
    /**
     * Last sb_cykik step. onSliderChanged compares the new step against it to detect a crossing of
     * zero.
     */
    private int cykikLevel = 0;
    private boolean isFastFlashEnabled = true;
    /**
     * False when the camera reports no flash modes, or off as its only mode. The front camera then
     * uses the delayed FocusEvent and ShutterEvent handling.
     */
    private boolean hasFlashModes = false;
    /**
     * Mirrors CameraConfig.zoomStep == 0. It is stored under isPreviewVinnet as 0 (on) or -1
     * (off).
     */
    private boolean previewVignetteFlag = false;
    private boolean isPaused = false;
    /**
     * Set when a filter id comes back from the filter-pick result; onFilterRestore reloads once
     * and then clears it.
     */
    private boolean isFirstFilterApplied = false;
    private String firstFilter = null;
    /**
     * Startup tasks. Each PrepareStackNextEvent runs one of them, last pushed first. While the
     * stack is not empty, onHomePressed ignores the shutter.
     */
    Stack<Runnable> pendingTasks = new Stack<>();
    /**
     * Intent extra. -1 queues the startup tasks; 300 switches the UI fragment to navigation mode
     * once the camera fragment is ready.
     */
    private int navigation = -1;

    /**
     * Receives picture bytes from a callback capture. With data and camera present, the sticker
     * layer is rendered now, decoding runs on an io thread and the result reaches
     * captureResultObserver on the main thread. Otherwise only the preview is restarted.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null && camera != null) {
                // Data has arrived, so the 3-second fallback that would clear isCapturing is
                // cancelled.
                uiHandler.removeMessages(MSG_CANCEL_TOAST);
                // Front camera with flash not off and no hardware flash modes: ShutterEvent is
                // posted. The same test is repeated in each result and error path.
                if (cameraView.getCameraHelper().isFrontCamera() &&
                        CameraConfig.flashMode != FlashMode.OFF && !hasFlashModes) {
                    EventBus.getInstance().post(new CameraEvents.ShutterEvent());
                }
                // A sticker layer is rendered only when the sticker fragment holds stickers; null
                // means no sticker is composited.
                Bitmap sticker = getStickerFragment() != null && getStickerFragment().hasSticker()
                        ? captureStickerBitmap() : null;
                cameraWorker.decodeCaptureBytes(data, picMode, sticker)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(captureResultObserver);
                // When restartPreview is set (loadPreferences always sets it), the preview
                // restarts while decoding is still running.
                if (CameraConfig.restartPreview && cameraView != null) {
                    cameraView.restartPreview();
                }
                return;
            }
            if (cameraView != null) {
                cameraView.restartPreview();
            }
        }
    };

    /**
     * Shared end of the single-shot paths: pictureCallback and onCaptureMuteResult both deliver
     * their CapturedImage to it on the main thread.
     */
    private SingleObserver<CapturedImage> captureResultObserver = new SingleObserver<CapturedImage>() {

        @Override
        public void onSubscribe(Disposable d) {
            Logger.debug("captureResultObserver onSubscribe");

            // With both fast-flash flags off, the preview resumes here as decoding starts. With
            // either flag on, performCapture or onCaptureMuteResult has already posted
            // ResumeEvent.
            if (!isFastFlashEnabled && !is533User) {
                EventBus.getInstance().post(new CameraEvents.ResumeEvent());
            }
        }

        @Override
        public void onSuccess(CapturedImage capturedImage) {
            Logger.debug("captureResultObserver onSuccess : " + (capturedImage != null));

            EventBus.getInstance().post(new CameraEvents.PreviewStateEvent(capturedImage));

            // A false result from scaling is passed to onError, so both flags are reset and the
            // landing screen shows a save error.
            if (!cameraWorker.scaleCapturedBitmaps(picMode, capturedImage)) {
                onError(new Exception("No Data"));
                return;
            }

            // Quick capture frees the shutter now rather than after the save.
            if (CameraConfig.isQuickCapture) {
                isCapturing = false;
            }

            // false is passed on to saveCapturedImage as the captured flag; only the final collage
            // merge passes true.
            createCapturedImage(capturedImage, false);

            if (cameraView.getCameraHelper().isFrontCamera() &&
                    CameraConfig.flashMode != FlashMode.OFF && !hasFlashModes) {
                EventBus.getInstance().post(new CameraEvents.ShutterEvent());
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            Logger.e("captureResultObserver : " + e.toString());
            // Both flags are cleared so the shutter and back work again after a failed shot.
            isSaving = false;
            isCapturing = false;

            if (cameraView.getCameraHelper().isFrontCamera() &&
                    CameraConfig.flashMode != FlashMode.OFF && !hasFlashModes) {
                EventBus.getInstance().post(new CameraEvents.ShutterEvent());
            }

            if (getLandingFragment() != null) {
                getLandingFragment().showSaveError();
            }
            Crashlytics.logException(e);
        }
    };

    private int unusedCounter = 0;
    private long resumeDelay;

    @Override
    protected void onCreate(Bundle inMemoryState) {
        super.onCreate(inMemoryState);

        ZAndroidSDK.init(this);
        A.f(this);

        setContentView(R.layout.activity_camera);
        int preselect = getIntent().getIntExtra("manualFilter", -1);
        // Filters are built before the UI fragment because the fragment receives filterManager in
        // newInstance.
        initFilters(preselect);
        // commitNow makes the UI fragment findable at once, so initCameraSettings below can
        // configure it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_ui, CameraUIFragment.newInstance(getIntent(), filterManager, this), CameraUIFragment.TAG)
                .commitNowAllowingStateLoss();

        if (getIntent() != null) {
            imageCaptureIntent = getIntent().getBooleanExtra("isImageCaptureIntent", false);
            videoCaptureIntent = getIntent().getBooleanExtra("isVideoCaptureIntent", false);
            navigation = getIntent().getIntExtra("navigation", -1);
        }

        this.dualDisplayAlert = (TextView) this.findViewById(R.id.tv_dual_display_alert);
        // The listener consumes every touch, so taps on the alert do not reach the views beneath
        // it.
        this.dualDisplayAlert.setOnTouchListener((view, motionEvent) -> onDualDisplayTouch(view, motionEvent));

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(4096);
        // The layout stays portrait; device rotation reaches this class through
        // onOrientationChanged instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A device shift past the monitor's threshold is a focus request.
        orientationMonitor = new OrientationMonitor((SensorManager) getSystemService(SENSOR_SERVICE));
        orientationMonitor.setListener(() -> EventBus.getInstance().post(new CameraEvents.FocusRequest()));

        captureSession = new LifecycleHooks();
        captureSession.restoreState(inMemoryState);

        // loadPreferences must run first. It sets picMode, which initCameraSettings passes to
        // PreviewSize and to the UI fragment.
        loadPreferences();
        initCameraSettings();

        // Startup tasks and their EventBus subscription are set up only when no navigation extra
        // was given.
        if (navigation == -1) {
            setupStartupTasks();
        }

        permissionPending = true;

        String[] permissionList = new String[]{
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // When all three permissions are already granted, the setup runs now. Otherwise
        // onPermissionGranted(PERMISSION_INIT) repeats the same steps once the user grants them.
        if (checkPermissions(permissionList, PERMISSION_INIT) == JPActivity.PermissionResult.ALL_GRANTED) {
            onPermissionsGranted();
        }

        // CameraConfig.isHdrEnabled comes from the isGeoTag preference. It stays on only with
        // coarse location permission and an enabled network provider, which also starts location
        // requests. Otherwise both the preference and the flag are turned off.
        if (CameraConfig.isHdrEnabled) {

            if (hasPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationService = new LocationService(this);
                    locationService.init();
                    locationService.requestLocation();
                } else {
                    prefs.edit().putBoolean("isGeoTag", false).apply();
                    CameraConfig.isHdrEnabled = false;
                }
            } else {
                prefs.edit().putBoolean("isGeoTag", false).apply();
                CameraConfig.isHdrEnabled = false;
            }
        }

        isCapturing = false;
        isSaving = false;

        // Ad placements are prepared now if the ad manager is ready, or else on the first
        // InitCallback event. That subscription lives until onDestroy clears disposables2.
        if (AdManager.getInstance().isInitialized()) {
            registerLandingEvents();
        } else {
            disposables2.add(EventBus.getInstance()
                    .subscribe(InitCallback.class, new Consumer<InitCallback>() {
                        @Override
                        public void accept(InitCallback initEvent) throws Exception {
                            registerLandingEvents();
                        }
                    }));
        }

    }

    /**
     * Only code 300 has an effect. onCameraFragmentReady calls this with the navigation extra.
     */
    private void refreshForCode(int code) {
        if (code == 300 && getCameraUiFragment() != null) {
            getCameraUiFragment().setNavigationMode(true);
        }
    }

    /**
     * Prepares the share placement and loads the landing placement; onDestroy destroys both by the
     * same names.
     */
    private void registerLandingEvents() {
        AdManager.getInstance().prepareAds(this, "place_share");

        AdManager.getInstance().loadAds(this, "place_shot_landing");
    }

    /**
     * onPermissionGranted repeats these three steps for PERMISSION_INIT. Posting
     * PrepareStackNextEvent runs the first queued startup task.
     */
    private void onPermissionsGranted() {
        loadBeautyLevel();
        EventBus.getInstance().post(new PrepareStackNextEvent(pendingTasks));
        registerUiVisibilityListener();
    }

    /**
     * Loads the filter packs and creates filterManager, which reports selections and previews to
     * applyFilter and state changes as TimerTick events. preselect is a filter id or -1.
     * onActivityResult calls this again with a picked id, which replaces the manager.
     */
    private void initFilters(int preselect) {

        FilterEngine.loadPacks(this);

        this.filterManager = CandyFilterManagerFactory.Companion.create(
                this,
                new CandyFilterManager.FilterCallback() {
                    @Override
                    public void onFilterSelected(CandyFilter filter, int position) {
                        applyFilter(filter, position, true);
                    }

                    @Override
                    public void onFilterPreview(CandyFilter filter, int position) {
                        applyFilter(filter, position, false);
                    }

                    @Override
                    public void onFilterStateChanged(int position, boolean is43) {
                        EventBus.getInstance().post(new CameraEvents.TimerTick(position, is43));
                    }
                },
                preselect);
    }

    /**
     * Builds the filter group through beautyFilter and records it as the current filter. Until
     * loadBeautyLevel has created beautyFilter, the call does nothing. fromUser tells a confirmed
     * selection (true) from a preview (false) in the posted FilterApplied.
     */
    private void applyFilter(CandyFilter filter, int position, boolean fromUser) {
        if (beautyFilter != null) {
            FilterGroup output = beautyFilter.buildFilter(this,
                    filter.getInfo().getType(), filter.getInfo().getName(),
                    filter.getId(),
                    filter.getInfo().getIntensity(),
                    filter.getInfo().getOption(),
                    true);

            this.currentFilter = filter;
            this.filterOutput = output;

            EventBus.getInstance().post(new CameraEvents.FilterApplied(output, filter, position, fromUser));
        }
    }

    private void initCameraSettings() {

        VideoStorage.setBaseDir(getFilesDir());
        ScreenLayoutManager.getInstance(this);
        uiHandler = new MessageHandler(this);

        int cameraId = getCameraId();

        // A stored id past the device's camera count, such as 1 on a one-camera device, falls back
        // to camera 0.
        if (cameraId >= Camera.getNumberOfCameras()) {
            cameraId = 0;
        }

        cameraView = new CandyCameraManager(this, cameraId);

        // The stored value is -1 or 0, as written by toggleVignette; 0 turns previewVignetteFlag
        // on.
        CameraConfig.zoomStep = prefs.getInt("isPreviewVinnet", -1);
        previewVignetteFlag = CameraConfig.zoomStep == 0;

        cameraWorker = new CameraWorker(cameraView);
        cameraWorker.loadCollageConfig(this).subscribe();
        cameraWorker.clearLogoCache(this).subscribe();
        cameraWorker.prepareLogoData(this).subscribe();

        // init previewSize
        previewSize = new PreviewSize(picMode);

        // Continuous-picture focus is preferred; auto is the fallback when the camera does not
        // list it.
        if (!setFocusMode("continuous-picture")) {
            setFocusMode("auto");
        }

        // The UI fragment exists here because onCreate committed it with commitNow before calling
        // this method.
        if (getCameraUiFragment() != null) {
            getCameraUiFragment()
                    .setPicMode(picMode)
                    .setFrontCamera(getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        if (getCameraFragment() != null) {
            getCameraFragment().setCameraManager(cameraView);
        }
    }

    private static void postBeautyUpdate() {
        EventBus.getInstance().post(new CameraEvents.BeautyChanged());
    }

    /**
     * Creates a new beauty engine on each call, whose change callback posts BeautyChanged, and
     * restores the level for the active camera. The front camera reads newBeautyLevel, defaulting
     * to beauty_level. The rear camera reads newBeautyLevelBack, defaulting to 0 when
     * onlyFrontBeauty is true. For example, with beauty_level 5, onlyFrontBeauty true and no saved
     * rear value, rear gets 0 and front gets 5.
     */
    private void loadBeautyLevel() {
        this.beautyFilter = FilterEngine.Companion.create(CameraActivity::postBeautyUpdate);

        this.beautyFilter.init(this);
        int defaultLevel = prefs.getInt("beauty_level", 0);
        boolean onlyFront = prefs.getBoolean("onlyFrontBeauty", true);


        int level;
        if (getCameraId() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            level = prefs.getInt("newBeautyLevelBack", onlyFront ? 0 : defaultLevel);
        } else {
            level = prefs.getInt("newBeautyLevel", defaultLevel);
        }

        beautyLevel = level;
        this.beautyFilter.setBeautyLevel(CameraUtils.interpolate(level, 0f, 1f));
        EventBus.getInstance().post(new CameraEvents.FocusIndex(level));

        // The filter list is reloaded only when both the camera fragment and filterManager exist.
        if (getCameraFragment() != null && this.filterManager != null) {
            this.filterManager.reload();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancels the dual-display alert that onPause scheduled if the activity returned within
        // one second, then hides any alert already shown.
        if (orientationDelay != null) {
            if (!orientationDelay.isDisposed()) {
                orientationDelay.dispose();
            }
        }
        setDualAlertVisible(false);
        enableOrientationListener();
        // The orientation monitor is restarted here, the reverse of the stop and unregister in
        // onPause.
        orientationMonitor.resetFilter();
        orientationMonitor.register();
        orientationMonitor.start();
        resumeDelay = 400L;

        isPaused = false;
    }

    @Override
    protected void onPause() {
        isPaused = true;
        disableOrientationListener();
        orientationMonitor.stop();
        orientationMonitor.unregister();
        super.onPause();
        // AspectRatio(0.0) and clearing isCykikActive match an sb_cykik step of 0 while the
        // activity is away.
        EventBus.getInstance().post(new CameraEvents.AspectRatio(0.0));
        isCykikActive = false;

        // With a second display attached, the dual-display alert appears one second after pausing
        // unless onResume cancels it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            if (displayManager != null) {

                Display[] otherDisplays = displayManager.getDisplays();
                if (otherDisplays != null && otherDisplays.length > 1) {
                    orientationDelay = Completable.timer(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                            .subscribe(CameraActivity.this::showDualAlert);
                }
            }
        }
    }

    private void showDualAlert() throws Exception {
        setDualAlertVisible(true);
    }

    private void setDualAlertVisible(boolean visible) {
        if (dualDisplayAlert != null) {
            dualDisplayAlert.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Copies stored settings into CameraConfig statics and fields and bumps the launch counters.
     * It must run before initCameraSettings and before the picMode choice is used.
     */
    private void loadPreferences() {

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 or more means
        // OpenGL ES 3.0 or newer.
        CameraConfig.isGlEs3Supported = am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;

        isCameraFirst = prefs.getBoolean("isCameraFirst", false);

        // Before isCameraFirst has been stored, is533User is forced true and stored. After that it
        // is read back, defaulting to false.
        if (!isCameraFirst) {
            is533User = true;
            prefs.edit().putBoolean("is533User", true).apply();
        } else {
            is533User = prefs.getBoolean("is533User", false);
        }
        isCameraFirstSetting = isCameraFirst;
        isFastFlashEnabled = prefs.getBoolean("pref_is_fast_flash", false);
        CameraConfig.isDefaultContinuousShot = prefs.getBoolean("isDefConShot", false);
        CameraConfig.restartPreview = true;
        CameraConfig.isSwapped = prefs.getBoolean("isSaveOrig", false);
        CameraConfig.isHdrEnabled = prefs.getBoolean("isGeoTag", false);
        CameraConfig.isBrightnessVisible = prefs.getBoolean("isBrightnessVisible", false);

        // When nothing is stored, isFlipLeft defaults to CameraConfig.defaultFlipLeft.
        if (CameraConfig.defaultFlipLeft) {
            CameraConfig.isFlipLeft = prefs.getBoolean("isFlipLeft", true);
        } else {
            CameraConfig.isFlipLeft = prefs.getBoolean("isFlipLeft", false);
        }

        if (prefs.contains("isTouchShot")) {
            CameraConfig.isTouchShot = prefs.getBoolean("isTouchShot", false);
        } else {
            // default is touch shot enabled for the front camera
            CameraConfig.isTouchShot = prefs.getInt("cameraId", 0) == 1;
        }

        // The stored quality is an ordinal. HIGH or MEDIUM on a low-memory device becomes NORMAL,
        // and NORMAL is stored back. Any other stored value gives NORMAL. For example, a stored
        // HIGH on a low-memory device reads as NORMAL from then on.
        int picQuality = prefs.getInt("isPicQuality", CameraConfig.QualityLevel.MEDIUM.ordinal());
        if (picQuality == CameraConfig.QualityLevel.HIGH.ordinal()) {
            if (DeviceInfo.isLowMemoryDevice()) {
                CameraConfig.qualityLevel = CameraConfig.QualityLevel.NORMAL;
                prefsEditor.putInt("isPicQuality", CameraConfig.QualityLevel.NORMAL.ordinal()).apply();
            } else {
                CameraConfig.qualityLevel = CameraConfig.QualityLevel.HIGH;
            }
        } else if (picQuality == CameraConfig.QualityLevel.MEDIUM.ordinal()) {
            if (DeviceInfo.isLowMemoryDevice()) {
                CameraConfig.qualityLevel = CameraConfig.QualityLevel.NORMAL;
                prefsEditor.putInt("isPicQuality", CameraConfig.QualityLevel.NORMAL.ordinal()).apply();
            } else {
                CameraConfig.qualityLevel = CameraConfig.QualityLevel.MEDIUM;
            }
        } else {
            CameraConfig.qualityLevel = CameraConfig.QualityLevel.NORMAL;
        }

        CameraConfig.previewBlur = prefs.getInt("isPreviewBlur", -1);
        CameraConfig.gridType = prefs.getInt("mGridType", -1);
        CameraConfig.timer = prefs.getInt("timer", 0);
        isRatePromptEnabled = prefs.getBoolean("mIsRate", false);
        // rateInitCount is stored one higher on every launch.
        rateInitCount = prefs.getInt("mRateInitCount", 1);
        alertRateCount = prefs.getInt("mAlertRateCount", 3);
        prefsEditor.putInt("mRateInitCount", rateInitCount + 1).apply();

        // AppRunCount goes up once per launch until it reaches 1000; after that it is no longer
        // written.
        appRunCount = prefs.getInt("AppRunCount", 1);
        if (appRunCount < 1000) {
            prefsEditor.putInt("AppRunCount", appRunCount + 1);
            prefsEditor.apply();
        }

        Logger.d(TAG, "App run Count : " + appRunCount);

        isNewFilterEnabled = prefs.getBoolean("isFilterNew180918", true);

        // The shot shape is kept per camera: front defaults to 4:3 and rear to full.
        if (getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            picMode = CameraListener.values()[prefs.getInt("frontPicMode", CameraListener.PIC_4X3.ordinal())];
        } else {
            picMode = CameraListener.values()[prefs.getInt("rearPicMode", CameraListener.PIC_FULL.ordinal())];
        }

        // Full ratio falls back to 4:3 when the device cannot show it. The stored preference is
        // left as it was.
        if (!CameraUtils.isFullRatioSupported(this)) {
            if (picMode == CameraListener.PIC_FULL) {
                isFullRatioSupported = false;
                picMode = CameraListener.PIC_4X3;
            }
        }

    }

    /**
     * Looks up a fragment by tag. Because any exception is swallowed, null comes back both when
     * the fragment is absent and when the lookup or cast fails. The other fragment getters follow
     * the same pattern.
     */
    private CameraFragment getCameraFragment() {
        try {
            return (CameraFragment) getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        } catch (Exception e) {
        }
        return null;
    }

    final FragmentSetting getSettingFragment() {
        try {
            return (FragmentSetting) getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        } catch (Exception e) {
        }
        return null;
    }

    private FragmentLanding getLandingFragment() {
        try {
            return (FragmentLanding) getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG);
        } catch (Exception e) {
        }
        return null;
    }

    private FragmentLandingOld getLandingOldFragment() {
        try {
            return (FragmentLandingOld) getSupportFragmentManager().findFragmentByTag(FragmentLandingOld.TAG);
        } catch (Exception e) {
        }
        return null;
    }

    private CameraUIFragment getCameraUiFragment() {
        try {
            return (CameraUIFragment) getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG);
        } catch (Exception e) {
        }
        return null;
    }

    private ShareFragment getShareFragment() {
        try {
            return (ShareFragment) getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Back closes the topmost layer first, in this order: settings, landing (ignored while it is
     * saving), old landing, share, sticker panel, anything the UI fragment consumes, an unfinished
     * collage, a running countdown, then video mode. Only when none of these applies and no shot
     * is capturing or saving does the activity close.
     */
    @Override
    public void onBackPressed() {
        if (getSettingFragment() != null) {
            getSettingFragment().closeSetting();
            return;
        }

        if (getLandingFragment() != null) {
            if (getLandingFragment().isSaving()) {
                return;
            }
            dismissLanding();
            return;
        }

        if (getLandingOldFragment() != null) {
            dismissLandingOld();
            return;
        }

        if (getShareFragment() != null) {
            getShareFragment().remove();
            return;
        }

        if (getStickerFragment() != null && getStickerFragment().isTopViewVisible()) {
            if (!getStickerFragment().handleBack()) {
                showStickerFragment(false, false);
            }
            return;
        }

        if (getCameraUiFragment() != null) {
            if (getCameraUiFragment().onBackPressed()) {
                return;
            }
        }

        // An unfinished collage (index past the first shot) is abandoned. The counters and size
        // reset, all three collage bitmaps are recycled, and a RESET size change is posted.
        if (currentPreset != null && CameraConfig.collageIndex > 0) {
            CameraConfig.collageIndex = 0;
            CameraConfig.collageShotCount = 0;
            collageSize = null;
            isCapturing = false;

            if (collageBitmap != null) {
                if (!collageBitmap.isRecycled())
                    collageBitmap.recycle();
                collageBitmap = null;
                collageCanvas = null;
            }

            if (originalCollageBitmap != null) {
                if (!originalCollageBitmap.isRecycled())
                    originalCollageBitmap.recycle();
                originalCollageBitmap = null;
                originalCollageCanvas = null;
            }

            if (mergedBitmap != null) {
                if (!mergedBitmap.isRecycled())
                    mergedBitmap.recycle();
                mergedBitmap = null;
                mergedCanvas = null;
            }

            EventBus.getInstance().post(new CameraEvents.SizeChange(CaptureStage.RESET, CameraConfig.collageIndex, CameraConfig.collageShotCount));
            return;
        }

        // A queued countdown message means the timer is running. Removing it cancels the shot, and
        // the seek position returns to the timer value.
        if (uiHandler.hasMessages(MSG_UNDO)) {
            uiHandler.removeMessages(MSG_UNDO);
            isCapturing = false;
            EventBus.getInstance().post(new CameraEvents.SeekPosition(CameraConfig.timer));
            return;
        }

        if (captureMode.isVideo()) {
            changeCameraMode(CameraMode.PICTURE, false);
            return;
        }

        if (isSaving || isCapturing) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void setCameraPreset(CameraListener newRatio, FaceData preset, boolean autoSelect) {

        // wrapCameraEffect delivers the new shape and preset together. With a preset,
        // captureCounter becomes the number of its rects. Without one, the shape is stored for the
        // active camera.
        cameraWorker.wrapCameraEffect(newRatio, preset).subscribe(new SingleObserver<CameraEvents.PairHolder>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(CameraEvents.PairHolder pair) {
                picMode = pair.getCamera();
                currentPreset = pair.getEffect();

                // previewSize follows the new picMode before the change is posted.
                previewSize.configure(picMode);

                if (currentPreset != null) {
                    captureCounter = pair.getEffect().rects.size();
                } else {
                    if (prefs != null && cameraView != null) {
                        prefs.edit()
                                .putInt(cameraView.getCameraHelper().isFrontCamera() ?
                                        "frontPicMode" : "rearPicMode", picMode.ordinal())
                                .apply();
                    }
                }

                EventBus.getInstance().post(new CameraEvents.PairHolder(picMode, currentPreset));
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("error : " + e.toString());
            }
        });
    }

    /**
     * Records that full ratio is unsupported and switches to 4:3 with no preset.
     */
    @Override
    public void onFullRatioUnsupported() {
        prefs.edit().putBoolean("pref_support_full_ratio", false).apply();
        setCameraPreset(CameraListener.PIC_4X3, null, true);
    }

    /**
     * Ignored during a capture or save, or when the mode is unchanged. checkVideoMode may refuse
     * video; an error whose message contains "arm" shows the video-not-supported toast.
     */
    @Override
    public void changeCameraMode(final CameraMode newMode, boolean animate) {
        if (isCapturing || isSaving || newMode == captureMode) {
            return;
        }

        cameraWorker.checkVideoMode(newMode).subscribe(new SingleObserver<CameraMode>() {

            final boolean animateFlag = animate;

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(CameraMode result) {
                captureMode = result;

                // Entering video drops any collage preset and resets timers above 5 seconds: a 10
                // s timer becomes 0, while a 3 s timer stays.
                if (result.isVideo()) {
                    currentPreset = null;
                    if (CameraConfig.timer > 5) {
                        CameraConfig.timer = 0;
                        EventBus.getInstance().post(new CameraEvents.SeekPosition(CameraConfig.timer));
                    }
                } else {
                    // Back in picture mode, focus returns to continuous-picture, or to auto when
                    // that is not listed.
                    if (!setFocusMode("continuous-picture")) {
                        setFocusMode("auto");
                    }
                }

                EventBus.getInstance().post(new CameraEvents.FilterState(captureMode, animateFlag));
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("error : " + e.toString());

                if (e.getMessage() != null && e.getMessage().contains("arm")) {
                    CameraActivity.this.showToast(true, getString(R.string.video_not_supported));
                }
            }
        });
    }

    @Override
    public void onFrontCameraChecked() {
        boolean isFrontCam = cameraView.getCameraHelper().isFrontCamera();
        EventBus.getInstance().post(new CameraEvents.FlashVisibility(isFrontCam));
    }

    /**
     * Dispatches by slider id. Beauty applies live on CHANGE and is stored on STOP, once per
     * camera. sb_cykik posts its step on CHANGE and rebuilds the filter only when the step crosses
     * zero. Exposure goes straight to the engine.
     */
    @Override
    public void onSliderChanged(int id, int step, CameraAction cameraAction) {

        if (id == R.id.sb_beauty) {
            if (cameraAction == CameraAction.STOP) {
                try {
                    if (cameraView.getCameraHelper().isFrontCamera()) {
                        prefsEditor.putInt("newBeautyLevel", step).apply();
                    } else {
                        prefsEditor.putInt("newBeautyLevelBack", step).apply();
                    }
                } catch (Exception e) {
                    // If the camera query throws, the step is stored as the front-camera value.
                    prefsEditor.putInt("newBeautyLevel", step).apply();
                }
            } else if (cameraAction == CameraAction.CHANGE) {
                if (beautyFilter != null) {
                    this.beautyLevel = step;
                    beautyFilter.setBeautyLevel(CameraUtils.interpolate(step, 0f, 1f));
                    EventBus.getInstance().post(new CameraEvents.BeautyChanged());
                }
            }
        } else if (id == R.id.sb_cykik) {
            if (cameraAction == CameraAction.CHANGE) {
                EventBus.getInstance().post(new CameraEvents.AspectRatio(step));

                isCykikActive = step > 0;

                // A rebuild happens only when the step crosses zero: 0 to 3 or 3 to 0 rebuilds, 3
                // to 5 does not. cykikLevel is updated after the test so the next call compares
                // against this step.
                if ((step == 0 && cykikLevel > 0 ||
                        step > 0 && cykikLevel == 0) && beautyFilter != null && currentFilter != null) {
                    EventBus.getInstance().post(new CameraEvents.EngineHolder(beautyFilter.buildFilter(this,
                            this.currentFilter.getInfo().getType(),
                            this.currentFilter.getInfo().getName(),
                            this.currentFilter.getId(),
                            this.currentFilter.getInfo().getIntensity(),
                            this.currentFilter.getInfo().getOption(),
                            true)));
                }
                this.cykikLevel = step;
            }
        } else if (id == R.id.sb_exposure) {
            if (beautyFilter != null) {
                beautyFilter.setExposure(step);
            }
        }
    }

    @Override
    public void onFilterPanelOpened() {
        // The filter list does not open while a shot is in progress.
        if (isCapturing) {
            return;
        }
        if (filterManager != null) {
            filterManager.showFilterList();
        }
    }

    @Override
    public void toggleTouchShot() {
        // Storing an explicit value means loadPreferences no longer uses the camera-based default
        // on later launches.
        CameraConfig.isTouchShot = !CameraConfig.isTouchShot;
        if (prefs != null) {
            prefs.edit().putBoolean("isTouchShot", CameraConfig.isTouchShot).apply();
        }
        EventBus.getInstance().post(new CameraEvents.MuteState(CameraConfig.isTouchShot));
    }

    /**
     * Flips the vignette: on stores 0 and off stores -1, in both CameraConfig.zoomStep and the
     * isPreviewVinnet preference. The filter list is reloaded in between.
     */
    @Override
    public void toggleVignette() {
        previewVignetteFlag = !previewVignetteFlag;

        if (beautyFilter != null) {
            beautyFilter.setVignette(previewVignetteFlag ? 0 : -1);
        }

        if (filterManager != null) {
            filterManager.reload();
        }

        CameraConfig.zoomStep = previewVignetteFlag ? 0 : -1;
        if (prefsEditor != null) {
            prefsEditor.putInt("isPreviewVinnet", CameraConfig.zoomStep).apply();
        }

        EventBus.getInstance().post(new CameraEvents.ScreenEvent());
    }

    @Override
    public void changeGridType() {
        // cycleGridType returns the grid type that follows the current one. -1 means no grid, and
        // the posted visibility reflects that.
        cameraWorker.cycleGridType(CameraConfig.gridType, prefs).subscribe(new SingleObserver<Integer>() {

            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeGrid onSubscribe");
            }

            @Override
            public void onSuccess(Integer result) {
                Logger.debug("changeGrid onSuccess : " + result);
                CameraConfig.gridType = result;
                EventBus.getInstance().post(new CameraEvents.GridVisibility(CameraConfig.gridType != -1));
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("changeGrid onError : " + e.toString());

            }
        });
    }

    @Override
    public void changeFlashMode() {
        cameraWorker.cycleFlashMode(CameraConfig.flashMode, prefs).subscribe(new SingleObserver<FlashMode>() {

            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeFlash onSubscribe");
            }

            @Override
            public void onSuccess(FlashMode result) {
                Logger.debug("changeFlash onSuccess : " + result);
                CameraConfig.flashMode = result;
                // The flash icon is hidden for the front camera when it lists fewer than two flash
                // modes or none at all.
                boolean hideFlash = cameraView != null && cameraView.getCameraHelper() != null &&
                        cameraView.getCameraHelper().isFrontCamera() &&
                        (cameraView.getCameraHelper().getFlashModes() == null ||
                                cameraView.getCameraHelper().getFlashModes().size() < 2);
                EventBus.getInstance().post(new CameraEvents.FlashChange(CameraConfig.flashMode, hideFlash));
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("changeFlash onError : " + e.toString());

            }
        });
    }

    @Override
    public void changeBrightness() {
        cameraWorker.toggleBrightnessVisible(CameraConfig.isBrightnessVisible, prefs).subscribe(new SingleObserver<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeBright onSubscribe");
            }

            @Override
            public void onSuccess(Boolean result) {
                Logger.debug("changeBright onSuccess : " + result);
                CameraConfig.isBrightnessVisible = result;
                EventBus.getInstance().post(new CameraEvents.BrightnessVisibility(CameraConfig.isBrightnessVisible));
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("changeBright onError : " + e.toString());
            }
        });
    }

    @Override
    public void changeTimer() {
        // The current timer and whether video mode is active are passed to cycleTimer. Its result
        // becomes CameraConfig.timer and the seek position.
        cameraWorker.cycleTimer(CameraConfig.timer, captureMode.isVideo(), prefs).subscribe(new SingleObserver<Integer>() {

            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeTimer onSubscribe");
            }

            @Override
            public void onSuccess(Integer result) {
                Logger.debug("changeTimer onSuccess : " + result);
                CameraConfig.timer = result;
                EventBus.getInstance().post(new CameraEvents.SeekPosition(CameraConfig.timer));
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("changeTimer onError : " + e.toString());
            }
        });
    }

    @Override
    public void onResultToggled() {
        changeShowResult();
    }

    /**
     * Entry point for the photo shutter. It does nothing while capturing, with settings open,
     * while startup tasks remain, or while a flash-delayed shot is pending. An open landing screen
     * is closed instead of taking a shot. If storage permission has to be requested here, the
     * PERMISSION_FILE grant does not take the shot, so the user must press again.
     */
    @Override
    public void onHomePressed() {
        if (isCapturing) {
            return;
        }

        if (getSettingFragment() != null) {
            return;
        }

        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            return;
        }

        if (captureTimer != null && !captureTimer.isDisposed()) {
            return;
        }

        if (getLandingFragment() != null) {
            getLandingFragment().remove();
            return;
        }

        if (getLandingOldFragment() != null) {
            getLandingOldFragment().remove();
            return;
        }

        if (checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_FILE) == JPActivity.PermissionResult.ALL_GRANTED) {
            scheduleCapture();
        }
    }

    /**
     * Timer 0 shoots now. Otherwise a countdown message with arg1 = timer starts, unless one is
     * already queued. For a 3 s timer the messages carry 3, 2, 1 and 0, the last three 1000 ms
     * apart, so the shot fires about 3 s later.
     */
    private void scheduleCapture() {
        if (isCapturing || isSaving) {
            return;
        }

        if (CameraConfig.timer == 0) {
            takePicture();
        } else {
            if (uiHandler != null && !uiHandler.hasMessages(MSG_UNDO)) {
                Message m = Message.obtain();
                m.what = MSG_UNDO;
                m.arg1 = CameraConfig.timer;
                uiHandler.sendMessage(m);
            }
        }
    }

    /**
     * Same countdown as scheduleCapture. When the count reaches 0, handleMessage chooses
     * startVideo or takePicture by captureMode.
     */
    private void scheduleVideoCapture() {
        if (isCapturing || isSaving) {
            return;
        }

        if (CameraConfig.timer == 0) {
            startVideo();
        } else {
            if (uiHandler != null && !uiHandler.hasMessages(MSG_UNDO)) {
                Message m = Message.obtain();
                m.what = MSG_UNDO;
                m.arg1 = CameraConfig.timer;
                uiHandler.sendMessage(m);
            }
        }
    }

    /**
     * Two paths. With a collage preset, the muted collage capture is called directly. Without one,
     * the orientation is saved, readiness is checked asynchronously, and performCapture picks the
     * muted or the callback capture.
     */
    private void takePicture() {
        if (currentPreset != null) {
            // The collage capture needs a live camera; without one the method returns before
            // isCapturing is set.
            if (cameraView == null ||
                    cameraView.getCameraHelper() == null ||
                    cameraView.getCameraHelper().getCamera() == null) {
                return;
            }

            isCapturing = true;

            boolean flipLeft = false;
            int orientation = ANGLE_LEFT;

            // flipLeft applies only when the camera id is the front-facing one. A failing query
            // leaves the defaults in place.
            try {
                if (cameraView.getCameraHelper().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    flipLeft = CameraConfig.isFlipLeft;
                }
            } catch (Exception e) {
            }

            try {
                if (cameraView.getCameraHelper().isFrontCamera()) {
                    orientation = ANGLE_RIGHT;
                }
            } catch (Exception e) {
            }

            EventBus.getInstance().post(new CameraEvents.ResumeEvent());

            // With the front camera and flash not OFF, FocusEvent (screen flash) is posted first and the capture
            // waits 1000 ms. This branch does not look at hasFlashModes, unlike the non-collage
            // branch below.
            if (cameraView != null && cameraView.getCameraHelper() != null &&
                    cameraView.getCameraHelper().isFrontCamera() &&
                    CameraConfig.flashMode != FlashMode.OFF) {
                EventBus.getInstance().post(new CameraEvents.FocusEvent());

                // Copies are made for the lambda, which needs effectively final values.
                int countDownRotation = orientation;
                boolean countDownFlipped = flipLeft;
                captureTimer = Completable.timer(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .subscribe(() -> captureMuteMode(countDownRotation, countDownFlipped));

            } else {
                cameraView.captureMuteModeColl(this, orientation, flipLeft, CameraConfig.isSwapped);
            }

        } else {

            // The orientation is saved before the async check, so the shot keeps the angle from
            // the moment of the press.
            saveCaptureState();

            cameraWorker.checkCaptureReady(this, captureMode, captureOption).subscribe(new SingleObserver<Boolean>() {

                @Override
                public void onSubscribe(Disposable d) {
                    isCapturing = true;

                    // Realigns the shared orientation with the last value seen before isCapturing
                    // stopped updates.
                    if (CameraConfig.orientation != lastOrientation) {
                        CameraConfig.orientation = lastOrientation;
                    }

                    Logger.e(" !! pic go" + picMode + " " + (currentPreset != null));

                    MemoryCleaner.clean();

                    if (uiHandler != null) {
                        uiHandler.removeMessages(5861);
                        uiHandler.removeMessages(5862);
                    }

                    // Analytics failures are reported to Crashlytics and do not stop the shot.
                    try {
                        Analytics.getInstance(CameraActivity.this).logEvent(
                                "picture_shot",
                                Analytics.Category.ACTION,
                                "filter_name",
                                cameraView != null ? (cameraView.getCameraHelper().isFrontCamera() ? "front" : "rear") : "unknown",
                                "beauty_level",
                                String.valueOf(beautyLevel),
                                "pic_quality",
                                CameraConfig.qualityLevel == null ? "unknown" : (CameraConfig.qualityLevel == CameraConfig.QualityLevel.HIGH ? "high" : (CameraConfig.qualityLevel == CameraConfig.QualityLevel.MEDIUM ? "medium" : "row")),
                                "is_flip",
                                CameraConfig.isFlipLeft ? "true" : "false",
                                "is_sticker",
                                getStickerFragment() != null &&
                                        getStickerFragment().hasSticker() ? "true" : "false",
                                "cykik_level",
                                String.valueOf(cykikLevel),
                                "shot_size",
                                picMode != null ? picMode.getLabel() : "unknown");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                }

                @Override
                public void onSuccess(Boolean result) {
                    boolean captureEnd = result;
                    // An active sb_cykik effect always takes the muted capture path, whatever
                    // checkCaptureReady returned.
                    if (isCykikActive) {
                        captureEnd = true;
                    }

                    // Front camera, flash not OFF and no hardware flash modes: FocusEvent (screen flash) is
                    // posted and the shot waits 1000 ms. The same condition elsewhere decides when
                    // ShutterEvent is posted.
                    if (cameraView != null && cameraView.getCameraHelper() != null &&
                            cameraView.getCameraHelper().isFrontCamera() &&
                            CameraConfig.flashMode != FlashMode.OFF && !hasFlashModes) {
                        EventBus.getInstance().post(new CameraEvents.FocusEvent());
                        boolean captured = captureEnd;
                        captureTimer = Completable.timer(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                .subscribe(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        performCapture(captured);
                                    }
                                });
                    } else {
                        performCapture(captureEnd);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A readiness failure frees the shutter. ZoomLevel(3000) is the same event
                    // that handleMessage posts when the 3-second fallback fires.
                    EventBus.getInstance().post(new CameraEvents.ZoomLevel(3000));

                    e.printStackTrace();

                    isCapturing = false;

                }
            });
        }
    }

    private void captureMuteMode(int orientation, boolean flipLeft) throws Exception {
        cameraView.captureMuteModeColl(this, orientation, flipLeft, CameraConfig.isSwapped);
    }

    /**
     * true takes a muted frame at the saved captureOrientation; only its error is handled here,
     * and the error frees the shutter. false starts the camera's callback capture, whose data
     * arrives in pictureCallback.
     */
    private void performCapture(boolean captureEnd) {
        if (captureEnd) {
            cameraWorker.captureMuted(this, CameraConfig.captureOrientation)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<CapturedImage>() {

                        @Override
                        public void onSuccess(CapturedImage img) {}

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Crashlytics.logException(e);
                            isCapturing = false;
                        }
                    });
        } else {
            cameraWorker.captureWithCallbackAsync(this, pictureCallback)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            // With either fast-flash flag set, the preview resumes, and when
                            // results are shown outside a capture intent the new landing screen
                            // opens as soon as the capture starts.
                            if (isFastFlashEnabled || is533User) {
                                EventBus.getInstance().post(new CameraEvents.ResumeEvent());

                                if (CameraConfig.isTransparentBar && !imageCaptureIntent && !videoCaptureIntent) {
                                    showLandingFragment();
                                }
                            }
                            // Fallback: if picture data does not remove this message within 3000
                            // ms, handleMessage clears isCapturing.
                            uiHandler.sendEmptyMessageDelayed(MSG_CANCEL_TOAST, 3000L);

                        }

                        @Override
                        public void onError(Throwable e) {
                            Crashlytics.logException(e);
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onNext(Object o) {

                        }
                    });
        }

    }

    /**
     * Needs storage and audio permissions. If any is missing they are requested, and the
     * PERMISSION_VIDEO grant calls startVideo again. When stickers exist, they are rendered into
     * stickerBitmap and their state is saved before recording, and the bitmap goes to
     * startRecording.
     */
    private void startVideo() {

        permissionPending = true;

        JPActivity.PermissionResult res = checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, PERMISSION_VIDEO);

        if (res != JPActivity.PermissionResult.ALL_GRANTED) {
            return;
        }

        permissionPending = false;

        CaptureCallback worker = getCameraFragment();
        if (worker != null) {
            if (getStickerFragment() != null) {
                updateStickerBitmap();
                if (getStickerFragment().hasSticker()) {
                    getStickerFragment().saveStickerState();
                }
            }

            // Continuous-video focus is preferred, with auto as the fallback.
            if (!setFocusMode("continuous-video")) {
                setFocusMode("auto");
            }

            worker.startRecording(stickerBitmap, picMode);
        }
    }


    /**
     * Renders the stickers on a screen-sized bitmap and crops it to the preview. For 1:1 the crop
     * starts at squareTopOffset when it fits: a 1080x2220 screen, a 1080x1080 preview and offset
     * 300 give rows 300 to 1379. Other shapes crop from the top when the preview height fits.
     * Otherwise the uncropped screen-sized bitmap is returned and the sizes are logged.
     */
    private Bitmap captureStickerBitmap() {
        Bitmap stickerBitmap = null;

        if (getStickerFragment() != null) {
            LayerManager.getInstance(this).clearSelection();
            stickerBitmap = Bitmap.createBitmap(CameraConfig.screenSize.x, CameraConfig.screenSize.y, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(stickerBitmap);
            getStickerFragment().drawStickers(canvas);

            if (picMode == CameraListener.PIC_1X1) {
                if ((int) CameraConfig.squareTopOffset + previewSize.getHeight() <= stickerBitmap.getHeight())
                    stickerBitmap = Bitmap.createBitmap(stickerBitmap, 0, (int) CameraConfig.squareTopOffset, previewSize.getWidth(), previewSize.getHeight());
            } else {
                if (stickerBitmap.getHeight() >= previewSize.getHeight()) {
                    stickerBitmap = Bitmap.createBitmap(stickerBitmap, 0, 0, previewSize.getWidth(), previewSize.getHeight());
                } else {
                    try {
                        if (stickerBitmap == null) {
                            Crashlytics.logException(new Throwable("sticker bitmap is null"));
                        } else if (previewSize == null) {
                            Crashlytics.logException(new Throwable("previewSize is null"));
                        } else {
                            Crashlytics.logException(new Throwable("y + height must be <= bitmap.height() : " + stickerBitmap.getHeight() + " / " + previewSize.getHeight()));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return stickerBitmap;
    }

    /**
     * Uses filterOutput, which is set only by applyFilter; before any filter is applied the shot
     * is built without one. The save in onSuccess runs even when the bitmap is null or recycled;
     * that case is only logged.
     */
    private void createCapturedImage(CapturedImage capturedImage, boolean shouldSaveAtEnd) {
        cameraWorker.createCapturedImage(shouldSaveAtEnd, capturedImage, filterOutput != null ? filterOutput.getRenderFilter() : null)
                .subscribe(new SingleObserver<Bitmap>() {
                    final long startTime = System.currentTimeMillis();
                    final boolean captured = shouldSaveAtEnd;

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.debug("createCapturedImage onSubscribe");
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        if (bitmap == null || bitmap.isRecycled()) {
                            Crashlytics.log("createCapturedImage2 Bitmap is " + (bitmap == null ? "null" : "recycled"));
                        }
                        Logger.debug("createCapturedImage onSuccess");

                        EventBus.getInstance().post(new CameraEvents.ThumbnailReady(bitmap));

                        // Only when results are shown and the activity is not serving a capture
                        // intent. With both fast-flash flags off, the old screen opens with a
                        // scaled copy; otherwise the new landing screen, already open, receives
                        // the image.
                        if (CameraConfig.isTransparentBar && !imageCaptureIntent && !videoCaptureIntent) {
                            if (!isFastFlashEnabled && !is533User) {
                                showLandingOld(bitmap, startTime);
                            } else {
                                if (getLandingFragment() != null) {
                                    getLandingFragment().showResult(bitmap, startTime);
                                }
                            }

                        }

                        // Saving starts after the thumbnail is posted. captured tells
                        // saveCapturedImage whether this is the final collage merge.
                        saveImage(capturedImage, startTime, captured);

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("!! createCapturedImage error : " + e.toString());
                        Crashlytics.logException(e);
                        isCapturing = false;
                        isSaving = false;

                        if (getLandingFragment() != null) {
                            getLandingFragment().showSaveError();
                        }
                    }
                });
    }

    /**
     * Writes the main and second bitmaps on a computation thread; isSaving is true from
     * subscription until success or error. For an image-capture intent, the result goes back to
     * the caller and the activity finishes. Otherwise the ShareRequest is posted, a preview-return
     * message is queued, and a collage preset gets a RESET size change.
     */
    private void saveImage(CapturedImage capturedImage, long startTime, boolean captured) {
        // normal or collage
        cameraWorker
                .saveCapturedImage(this,
                        PictureType.JPEG,
                        startTime,
                        capturedImage.secondBitmap,
                        capturedImage.mainBitmap,
                        captured,
                        CameraConfig.currentLocation,
                        previewSize,
                        capturedImage.isFixedSize,
                        imageCaptureIntent)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<CameraEvents.ShareRequest>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.debug("saveImageFromData onSubscribe");
                        isSaving = true;
                    }

                    @Override
                    public void onSuccess(CameraEvents.ShareRequest result) {

                        // Errors from the session hook are swallowed so the save result is still
                        // delivered.
                        try {
                            if (captureSession != null) {
                                captureSession.onImageSaved(CameraActivity.this);
                            }
                        } catch (Exception e) {
                        }

                        if (imageCaptureIntent) {
                            // A shared result returns RESULT_OK with no data. Otherwise the saved
                            // file's uri goes back as EXTRA_OUTPUT.
                            if (result.isShared()) {
                                setResult(RESULT_OK);
                            } else {
                                Intent i = new Intent();
                                i.putExtra(MediaStore.EXTRA_OUTPUT, result.getFileUri());
                                setResult(RESULT_OK, i);
                            }

                            isCapturing = false;
                            isSaving = false;
                            MemoryCleaner.clean();

                            finish();
                        } else {
                            EventBus.getInstance().post(result);

                            if (uiHandler != null) {
                                uiHandler.sendEmptyMessage(MSG_PREVIEW_RETURN);
                            }

                            isCapturing = false;
                            isSaving = false;

                            if (currentPreset != null) {
                                EventBus.getInstance().post(new CameraEvents.SizeChange(CaptureStage.RESET, CameraConfig.collageIndex, CameraConfig.collageShotCount));
                            }
                        }

                        if (getLandingFragment() != null) {
                            getLandingFragment().showSaveSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        isCapturing = false;
                        isSaving = false;

                        if (getLandingFragment() != null) {
                            getLandingFragment().showSaveError();
                        } else {
                            EventBus.getInstance().post(new CameraEvents.ErrorEvent(getString(R.string.error_camera_save), true));
                        }

                        Logger.e("!! saveImageFromData error : " + ex.toString());
                        Crashlytics.logException(ex);
                    }
                });
    }

    /**
     * Replaces the landing frame synchronously, so getLandingFragment finds it at once. Its back
     * and share actions go to handleLandingAction.
     */
    private void showLandingFragment() {

        FragmentLanding fragment = FragmentLanding.newInstance();
        fragment.setListener(this::handleLandingAction);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_landing, fragment, FragmentLanding.TAG)
                .commitNowAllowingStateLoss();
    }

    /**
     * Share closes the landing screen first, then opens the share panel for the album path.
     */
    private void handleLandingAction(int action, String albumPath, String filePath) {
        if (action == R.id.btn_back) {
            dismissLanding();
        } else if (action == R.id.btn_share) {
            dismissLanding();
            showShareFragment(Uri.fromFile(new File(albumPath)));
        }
    }

    /**
     * Scales the result to 90% of the screen width for a collage or 66.66% for a single shot,
     * keeping the aspect ratio: a width of 1080 and a 3000x4000 result give 719x958. A null or
     * recycled result is logged and no screen opens. The screen closes itself after 3 s.
     */
    private void showLandingOld(Bitmap originResult, long startTime) {

        Bitmap resultBitmap;

        if (originResult != null && !originResult.isRecycled()) {
            int newWidth;
            if (currentPreset != null) {
                // multiple capture
                newWidth = (int) (CameraConfig.screenSize.x * 0.9);
            } else {
                // single capture
                newWidth = (int) (CameraConfig.screenSize.x * 0.6666);
            }

            int newHeight = (int) ((float) (originResult.getHeight() * newWidth) / originResult.getWidth());
            resultBitmap = Bitmap.createScaledBitmap(originResult, newWidth, newHeight, true);

        } else {
            Crashlytics.logException(new Throwable("result bitmap is " + (originResult == null ? "null" : "recycled")));
            return;
        }

        FragmentLandingOld fragment = FragmentLandingOld.newInstance(startTime);
        fragment.setResultBitmap(resultBitmap);
        fragment.setListener(this::handleResultAction);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_landing, fragment, FragmentLandingOld.TAG)
                .commitNowAllowingStateLoss();

        landingTimer = Completable.timer(3L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(this::dismissLandingAfterDelay);
    }

    /**
     * Handles the old screen's buttons. The ad button closes it and shows an ad. Delete is refused
     * while saving and posts RecordStartEvent once the files are gone. Share opens the share
     * panel. The image opens the gallery on its first item.
     */
    private void handleResultAction(int action, String albumPath, String filePath) {
        if (action == R.id.btn_ad) {
            dismissLanding();
            AdManager.getInstance().showAd(this, "place_home_ad");
        } else if (action == R.id.btn_delete) {
            Logger.e("click delete");

            if (isSaving) {
                return;
            }

            dismissLanding();

            cameraWorker.deleteSavedFiles(this, albumPath, filePath)
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            Logger.debug("deleteImage onSubscribe");
                        }

                        @Override
                        public void onComplete() {
                            Logger.debug("deleteImage onComplete");
                            EventBus.getInstance().post(new CameraEvents.RecordStartEvent());
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.debug("deleteImage onError : " + e.toString());
                        }
                    });
        } else if (action == R.id.btn_share) {
            dismissLanding();
            showShareFragment(Uri.fromFile(new File(albumPath)));
        } else if (action == R.id.tev_image) {
            dismissLanding();
            openGallery(true);
        }
    }

    private void dismissLandingAfterDelay() throws Exception {
        dismissLandingOld();
    }

    /**
     * The fast-flash flags choose which screen to close, matching the choice made in
     * createCapturedImage.
     */
    private void dismissLanding() {
        if (isFastFlashEnabled || is533User) {
            if (getLandingFragment() != null) {
                getLandingFragment().remove();
                EventBus.getInstance().post(new CameraEvents.LandingClosedEvent());
            }
        } else {
            dismissLandingOld();
        }
    }

    private void dismissLandingOld() {

        // The timer is disposed first, so the 3 s auto-close does not run after a manual close.
        if (landingTimer != null && !landingTimer.isDisposed()) {
            landingTimer.dispose();
        }

        if (getLandingOldFragment() != null) {
            getLandingOldFragment().remove();
            EventBus.getInstance().post(new CameraEvents.LandingClosedEvent());
        }
    }

    /**
     * Replaces the share frame synchronously. Picking an app logs the click and shares the uri to
     * that app's label.
     */
    private void showShareFragment(Uri uri) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_share, ShareFragment.newInstance(new ShareFragment.ShareListener() {
                    @Override
                    public void onAppSelected(IconItem app) {
                        try {
                            Analytics.getInstance(CameraActivity.this).sendFirebaseAnalytics("Share_Clcik", "Share", "Click", "Camera");
                        } catch (Exception e) {
                            Logger.e("sendFirebaseAnalytics error");
                        }
                        shareImage(app.getLabel(), uri);
                    }
                }), ShareFragment.TAG)
                .commitNowAllowingStateLoss();
    }

    /**
     * A label of "..." sends the intent without a target package and leaves resolution to the
     * system; any other label is used as the package name. Uris that are not content uris are
     * converted first. If the start fails, the market details page for that package is opened
     * instead.
     */
    private void shareImage(String packageName, Uri uri) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        if (!packageName.equals("...")) {
            shareIntent.setPackage(packageName);
        }

        // convert from path to Uri
        if (!uri.toString().contains("content://")) {
            uri = CameraUtils.convertUriForSharing(this, uri);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            startActivity(shareIntent);

        } catch (Exception e) { /*If not installed the app, go to the market*/
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(marketIntent);
            e.printStackTrace();
        }
    }

    @Override
    public void onShutterPressed() {
        // This entry always goes to the video countdown, whatever captureMode is.
        scheduleVideoCapture();
    }

    /**
     * Not available for capture intents or during a capture or save. An open landing screen is
     * closed instead of opening the album. Otherwise storage permission is checked, and the
     * PERMISSION_GALLERY grant re-enters with showFirst false.
     */
    @Override
    public void openGallery(boolean showFirst) {
        if (imageCaptureIntent || videoCaptureIntent) {
            return;
        }

        if (isSaving || isCapturing) {
            return;
        }

        if (getLandingFragment() != null) {
            getLandingFragment().remove();
            return;
        }

        if (getLandingOldFragment() != null) {
            getLandingOldFragment().remove();
            return;
        }

        this.isPermissionRequested = true;

        JPActivity.PermissionResult res = checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_GALLERY);

        if (res != JPActivity.PermissionResult.ALL_GRANTED) {
            return;
        }

        this.permissionPending = false;

        EventBus.getInstance().post(new CameraEvents.GalleryOpenEvent());

        try {
            Analytics.getInstance(this).logEvent("gallery_click", Analytics.Category.ACTION, "click_source", "camera");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        Intent intent = new Intent(this, ActivityAlbum.class);
        intent.putExtra("showFirstOne", showFirst);
        // The album learns whether it was opened from video or photo mode by which extra name is
        // set.
        intent.putExtra(captureMode.isVideo() ? "fromVideo" : "isFromCamera", true);

        startActivityForResult(intent, REQUEST_ALBUM);

    }

    /**
     * Returning from the album reloads filters and frees memory, and result 2000 closes this
     * activity. The location flow sets or clears the stored flag. Result 2002 for request 1003
     * rebuilds filters around the returned id and hands the new manager to the UI fragment.
     * Anything else goes to settings and is posted as ActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALBUM) {
            if (filterManager != null) {
                filterManager.onReturnFromAlbum();
            }

            MemoryCleaner.clean();

            if (resultCode == 2000) {
                finish();
            }
        } else if (requestCode == REQUEST_LOCATION) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (locationService != null) {
                        locationService.requestLocation();
                    }
                    prefsEditor.putBoolean("isGeoTag", true).apply();
                    CameraConfig.isHdrEnabled = true;
                    break;
                case Activity.RESULT_CANCELED:
                    prefsEditor.putBoolean("isGeoTag", false).apply();
                    CameraConfig.isHdrEnabled = false;
                    break;
                default:
                    break;
            }
            if (getSettingFragment() != null) getSettingFragment().onActivityResult(requestCode, resultCode, data);

        } else if (requestCode == 1003) {
            if (resultCode == 2002) {
                int filterId = data.getIntExtra("filterId", -1);
                initFilters(filterId);
                if (filterId != -1) {
                    isFirstFilterApplied = true;
                }
                if (getCameraUiFragment() != null) {
                    getCameraUiFragment().setFilterManager(filterManager);
                }
            }
        } else {
            if (getSettingFragment() != null) {
                getSettingFragment().onActivityResult(requestCode, resultCode, data);
            }
            EventBus.getInstance().post(new CameraEvents.ActivityResult(requestCode, resultCode, data));
        }
    }

    /**
     * Builds the settings fragment for the current mode and wires its permission and visibility
     * callbacks. It is added with commitAllowingStateLoss, which runs asynchronously, unlike the
     * commitNow used for the other fragments.
     */
    @Override
    public void openSettings() {

        FragmentSetting fragment = FragmentSetting.newInstance(this);

        if (captureMode == CameraMode.PICTURE) {
            fragment.setMode(FragmentSetting.SettingMode.CAMERA);
        } else if (captureMode == CameraMode.VIDEO) {
            fragment.setMode(FragmentSetting.SettingMode.VIDEO);
        }

        if (imageCaptureIntent || videoCaptureIntent) {
            fragment.setAutoSaveEnabled(true);
        }

        fragment.setPermissionCallback((permissions, code) -> {
            requestPermissionsOrAlert(permissions, code);
        });

        fragment.setVisibilityListener(new FragmentSetting.SettingChangeListener() {

            @Override
            public void onSettingChanged() {
                EventBus.getInstance().post(new CameraEvents.SimilarFlag());
            }

            // The toggle value also sets non-personalized ads. Turning it on starts analytics and,
            // when allowed and supported, starts CameraApi on an io thread; turning it off stops
            // analytics.
            @Override
            public void onToggleChanged(boolean visible) {
                AdManager.getInstance().setNonPersonalized(visible);

                if (visible) {
                    if (prefs.getBoolean("simil", true) && CameraConfig.isSimilarEnabled) {
                        if (!AppUtil.isNotSupportedSimilar()) {
                            if (prefs.getBoolean("simil", true) && CameraConfig.isSimilarEnabled) {
                                Completable.create(c_ -> startSimilarApi(c_))
                                        .subscribeOn(Schedulers.io()).subscribe();
                            }
                        }
                    }
                    Analytics.getInstance(CameraActivity.this).start();

                } else {
                    Analytics.getInstance(CameraActivity.this).stop();
                }
            }

            private void startSimilarApi(CompletableEmitter e) throws Exception {
                CameraApi.start(getApplicationContext());
            }
        });

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_setting, fragment, FragmentSetting.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * A request led by SYSTEM_ALERT_WINDOW shows a PermissionDialog whose two buttons both just
     * dismiss it. Any other list goes to checkPermissions with the given code.
     */
    private void requestPermissionsOrAlert(String[] permissions, int code) {
        if (permissions != null && permissions.length > 0 &&
                permissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {

            String[] dualPermission = new String[]{
                    Manifest.permission.SYSTEM_ALERT_WINDOW
            };

            alertDialog = new PermissionDialog(this, dualPermission, this::onAlertCancel, this::onAlertConfirm);
            alertDialog.show();
        } else {
            CameraActivity.this.checkPermissions(permissions, code);
        }
    }

    private void onAlertCancel(View view) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    private void onAlertConfirm(View view) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Reflects the last onCameraStateUpdate: true only for a rear camera with a hardware flash.
     */
    @Override
    public boolean isRearFlashAvailable() {
        return this.isRearFlashAvailable;
    }

    /**
     * Pinch zoom is refused while a shot is being taken or saved and while the preview is not
     * running.
     */
    @Override
    public boolean isZoomAllowed() {
        return !isCapturing && !isSaving && cameraView != null && cameraView.isPreviewing();
    }

    @Override
    public void setZoomLevel(int zoomLevel) {
        if (cameraView != null) {
            cameraView.getCameraHelper().setZoom(zoomLevel);
        }
    }

    /**
     * Ignored while recording. Otherwise focus switches to auto and the tap point is posted.
     */
    @Override
    public void onFocusTapped(int x, int y) {
        CaptureCallback fragment = getCameraFragment();
        if (fragment != null && fragment.isRecording()) {
            return;
        }

        setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        EventBus.getInstance().post(new CameraEvents.PointerState(301, x, y));
    }

    /**
     * The UI fragment calls this while its own view is being created, when the fragment manager
     * cannot run another transaction at once, so the camera fragment is committed to follow; the
     * filters are reloaded after it, so the camera fragment hears the selected filter.
     */
    @Override
    public void onCameraFragmentReady() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_camera, CameraFragment.newInstance(cameraView, uiHandler, this)
                        .setPicMode(picMode), CameraFragment.TAG)
                .commitAllowingStateLoss();

        loadBeautyLevel();
        refreshForCode(navigation);

        if (filterManager != null) {
            getWindow().getDecorView().post(filterManager::reload);
        }
    }

    /**
     * Stores the sticker container view first, because showStickerFragment hands it to a newly
     * created fragment.
     */
    @Override
    public void openStickerPanel(boolean isFromEdit) {
        try {
            Analytics.getInstance(this).logEvent("sticker_click", Analytics.Category.ACTION, "click_source", "camera");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        stickerView = (FrameLayout) findViewById(R.id.sticker_view);
        showStickerFragment(true, isFromEdit);
    }

    @Override
    public void onPreviewStart() {
        CaptureCallback worker = getCameraFragment();
        if (worker != null) {
            worker.pauseRecording();
        }
    }

    @Override
    public void onPreviewStop() {
        CaptureCallback worker = getCameraFragment();
        if (worker != null) {
            worker.resumeRecording();
        }
    }

    /**
     * Recycles the cached sticker layer and clears the stickers before the recording is cancelled.
     */
    @Override
    public void onPictureRelease() {
        CaptureCallback worker = getCameraFragment();
        if (worker != null) {
            if (stickerBitmap != null && !stickerBitmap.isRecycled())
                stickerBitmap.recycle();
            if (getStickerFragment() != null) {
                if (getStickerFragment().hasSticker()) {
                    getStickerFragment().clearSticker();
                }
            }
            worker.cancelRecording();
        }
    }

    @Override
    public void onVideoStop() {
        CaptureCallback worker = getCameraFragment();
        if (worker != null) {
            worker.stopRecording();
        }
    }

    /**
     * Starts CameraApi on an io thread at launch, only when the app is set to start at the camera
     * and the similar feature is enabled and supported.
     */
    @Override
    protected void loadRemoteData() {
        super.loadRemoteData();
        EventBus.getInstance().post(new CameraEvents.ResultEvent());

        if (prefs != null) {
            if (prefs.getBoolean("isStartAtCamera", false)) {
                if (!AppUtil.isNotSupportedSimilar() &&
                        prefs.getBoolean("simil", true) && CameraConfig.isSimilarEnabled) {
                    Completable.create(c_ -> startSimilarApiOnStart(c_))
                            .subscribeOn(Schedulers.io()).subscribe();
                }
            }
        }
    }

    private void startSimilarApiOnStart(CompletableEmitter e) throws Exception {
        CameraApi.start(getApplicationContext());
    }

    /**
     * Follow-up for each request code. PERMISSION_FILE does not resume the shot. PERMISSION_INIT
     * repeats onPermissionsGranted's steps, and PERMISSION_VIDEO restarts startVideo.
     * REQUEST_LOCATION creates the location service if needed, turns the flag on when the network
     * provider is enabled or else asks for location settings, then refreshes the settings list.
     */
    @Override
    protected void onPermissionGranted(int permissionType) {
        super.onPermissionGranted(permissionType);

        this.isPermissionRequested = false;

        if (permissionType == PERMISSION_FILE) {
            return;
        } else if (permissionType == PERMISSION_GALLERY) {
            openGallery(false);
        } else if (permissionType == PERMISSION_INIT) {
            loadBeautyLevel();
            EventBus.getInstance().post(new PrepareStackNextEvent(pendingTasks));
            registerUiVisibilityListener();

        } else if (permissionType == PERMISSION_VIDEO) {
            EventBus.getInstance().post(new CameraEvents.ItemCount(PERMISSION_VIDEO));
            startVideo();
        } else if (permissionType == REQUEST_LOCATION) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationService == null) {
                locationService = new LocationService(this);
                locationService.init();
            }

            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                prefsEditor.putBoolean("isGeoTag", true).apply();
                CameraConfig.isHdrEnabled = true;
            } else {
                locationService.checkLocationSettings();
            }

            // update setting
            if (getSettingFragment() != null) {
                getSettingFragment().removeGrantedPermissions();
            }

        } else {
            EventBus.getInstance().post(new CameraEvents.ItemCount(permissionType));
        }
    }

    /**
     * Every denial is posted as FileListResult with both denied lists and the checked flag.
     */
    @Override
    protected void onPermissionDenied(int permissionType, ArrayList<String> deniedPermissions, ArrayList<String> deniedPermissionWithCheck, boolean checked) {
        super.onPermissionDenied(permissionType, deniedPermissions, deniedPermissionWithCheck, checked);

        this.isPermissionRequested = false;

        if (permissionType == PERMISSION_FILE) {
            Logger.e("kang permission FILE cancel");
        }

        EventBus.getInstance().post(new CameraEvents.FileListResult(permissionType, deniedPermissions, deniedPermissionWithCheck, checked));
    }

    /**
     * Every message, whatever branch it takes, is posted afterwards as MessageHolder, so countdown
     * ticks and early returns also reach listeners.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CANCEL_TOAST:
                EventBus.getInstance().post(new CameraEvents.ZoomLevel(3000));
                isCapturing = false;
                break;

            case MSG_UNDO:
                // Countdown step. At 0 the recording or shot starts; otherwise the same message is
                // sent again one second later with arg1 one lower.
                if (msg.arg1 == 0) {
                    try {
                        if (captureMode.isVideo()) {
                            startVideo();
                        } else {
                            takePicture();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Message newMsg = Message.obtain();
                    newMsg.what = MSG_UNDO;
                    newMsg.arg1 = msg.arg1 - 1;
                    uiHandler.sendMessageDelayed(newMsg, 1000L);
                }
                break;
            case MSG_PREVIEW_RETURN:
                // While album saves are pending, this message returns early and leaves isCapturing
                // as it is.
                if (AlbumEventBus.getInstance() != null && AlbumEventBus.getInstance().getPendingCount() > 0) {
                    Logger.e("saveTOCONSHOT CAPTUREDPICTURE : saving is not completed " + AlbumEventBus.getInstance().getPendingCount());
                    break;
                }
                Logger.e("saveTOCONSHOT CAPTUREDPICTURE " + isCapturing);
                isCapturing = false;
                // When results are not shown, the preview comes back at once.
                if (!CameraConfig.isTransparentBar) {
                    backToPreview();
                }
                break;

            case MSG_FOCUS_MODE:
                scheduleCapture();
                break;

            default:
                break;
        }
        EventBus.getInstance().post(new CameraEvents.MessageHolder(msg));
    }

    /**
     * A non-negative savedResultCode from the base activity wins. Otherwise the stored cameraId is
     * used, defaulting to the back camera, which is also the answer when prefs is missing.
     */
    private int getCameraId() {
        if (savedResultCode >= 0) {
            return savedResultCode;
        }

        if (prefs != null) {
            return prefs.getInt("cameraId", Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Result of a muted single shot. Under the fast-flash flags the preview resumes and the
     * landing may open now. The pair is then cropped on an io thread and delivered to
     * captureResultObserver. Returns true in every case.
     */
    @Override
    public boolean onCaptureMuteResult(Bitmap aDirect, Bitmap aReverse) {
        Logger.e("roakk capture mute - get bitmap data ");

        if (isFastFlashEnabled || is533User) {
            EventBus.getInstance().post(new CameraEvents.ResumeEvent());
            if (CameraConfig.isTransparentBar && !imageCaptureIntent && !videoCaptureIntent) {
                showLandingFragment();
            }
        }

        Single.<CapturedImage>create(emit -> captureCollage(aDirect, aReverse, emit))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(captureResultObserver);

        return true;

    }

    /**
     * Builds a fixed-size CapturedImage from the pair plus an optional sticker layer and crops it
     * for picMode. A failed precondition check emits an error, which captureResultObserver turns
     * into a save error.
     */
    private void captureCollage(Bitmap origin, Bitmap merged, SingleEmitter<CapturedImage> emit) throws Exception {
        Bitmap stickerBitmap = null;

        if (getStickerFragment() != null) {
            if (getStickerFragment().hasSticker()) {
                stickerBitmap = captureStickerBitmap();
            }
        }

        if (cameraWorker.checkPreConditionBitmap(origin, merged)) {
            CapturedImage capturedImage = new CapturedImage(origin, merged, stickerBitmap);
            capturedImage.isFixedSize = true;
            emit.onSuccess(cameraWorker.cropCollageBitmaps(picMode, capturedImage, stickerBitmap));
        } else {
            emit.onError(new NullPointerException("no capture data"));
        }
    }

    /**
     * One collage shot. prepareCollage draws it into the collage canvases on an io thread. Here
     * the stage is posted, the shot's own bitmaps are recycled, and the last shot merges the
     * collage and saves it.
     */
    @Override
    public boolean onCaptureCollageResult(Bitmap aDirect, Bitmap aReverse) {
        Single.<CapturedImage>create(emit -> prepareCollage(aDirect, aReverse, emit))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<CapturedImage>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.debug("onImageCaptureColl onSubscribe");

                        // collageShotCount goes up as soon as the shot is subscribed, before
                        // drawing finishes.
                        ++CameraConfig.collageShotCount;

                        int totalHorCnt = CameraConfig.collageIndex;
                        int totalCount = captureCounter;
                    }

                    @Override
                    public void onSuccess(CapturedImage capturedImage) {

                        if (cameraView.getCameraHelper().isFrontCamera() &&
                                CameraConfig.flashMode != FlashMode.OFF && !hasFlashModes) {
                            EventBus.getInstance().post(new CameraEvents.ShutterEvent());
                        }

                        Logger.debug("onImageCaptureColl onSuccess : " + (capturedImage != null));

                        // Stage by index: with captureCounter 4, index 0 is FIRST, 1 and 2 are
                        // BETWEEN and 3 is LAST. FIRST is tested first, so a one-shot preset
                        // reports FIRST.
                        CameraEvents.SizeChange changeSize = (CameraConfig.collageIndex == 0 ? new CameraEvents.SizeChange(CaptureStage.FIRST, CameraConfig.collageIndex, CameraConfig.collageShotCount) :
                                (CameraConfig.collageIndex == captureCounter - 1 ? new CameraEvents.SizeChange(CaptureStage.LAST, CameraConfig.collageIndex, CameraConfig.collageShotCount) :
                                        new CameraEvents.SizeChange(CaptureStage.BETWEEN, CameraConfig.collageIndex, CameraConfig.collageShotCount)));

                        EventBus.getInstance().post(changeSize);

                        // The shot is already drawn into the collage canvases, so its own bitmaps
                        // are released now.
                        if (capturedImage.mainBitmap != null && !capturedImage.mainBitmap.isRecycled()) {
                            capturedImage.mainBitmap.recycle();
                            capturedImage.mainBitmap = null;
                        }

                        if (capturedImage.secondBitmap != null && !capturedImage.secondBitmap.isRecycled()) {
                            capturedImage.secondBitmap.recycle();
                            capturedImage.secondBitmap = null;
                        }

                        // Last shot: the three collage bitmaps are merged and saved with
                        // shouldSaveAtEnd true, and the index, count and size reset for the next
                        // collage.
                        if (CameraConfig.collageIndex == captureCounter - 1) {

                            if (isFastFlashEnabled || is533User) {
                                if (CameraConfig.isTransparentBar && !imageCaptureIntent && !videoCaptureIntent) {
                                    showLandingFragment();
                                }
                            }

                            CapturedImage newCollValue = cameraWorker
                                    .mergeCollageBitmaps(originalCollageBitmap, collageBitmap, mergedBitmap);

                            createCapturedImage(newCollValue, true);

                            CameraConfig.collageIndex = 0;
                            CameraConfig.collageShotCount = 0;

                            collageSize = null;

                        } else {
                            CameraConfig.collageIndex++;
                        }

                        // Cleared after every shot so the next collage shot can start.
                        isCapturing = false;
                    }

                    @Override
                    public void onError(Throwable e) {

                        if (cameraView.getCameraHelper().isFrontCamera() &&
                                CameraConfig.flashMode != FlashMode.OFF && !hasFlashModes) {
                            EventBus.getInstance().post(new CameraEvents.ShutterEvent());
                        }

                        if (getLandingFragment() != null) {
                            getLandingFragment().showSaveError();
                        }

                        Logger.e("jayden error : " + e.toString());
                        isSaving = false;
                        isCapturing = false;
                        MemoryCleaner.clean();
                    }
                });
        return true;
    }

    /**
     * Draws one shot into the shared collage canvases on an io thread. At index 0 it allocates the
     * gray collage bitmap, originalCollageBitmap when isSwapped, and a new merged layer. Each shot
     * is then drawn at its target, and any stickers are drawn mirrored into the merged layer.
     */
    private void prepareCollage(Bitmap origin, Bitmap merged, SingleEmitter<CapturedImage> emit) throws Exception {

        Logger.debug("onImageCaptureColl");

        if (cameraWorker.checkPreConditionBitmap(origin, merged)) {

            CapturedImage capturedImage = new CapturedImage(origin, merged, null);
            capturedImage.isFixedSize = true;

            // collageSize is null on the first shot, so the target comes from the preset, the
            // preview and the shot size; later shots reuse the size the first one fixed.
            CollageTarget collageTarget = cameraWorker.computeCollageTarget(currentPreset, previewSize,
                    collageSize, capturedImage.mainBitmap.getWidth(), capturedImage.mainBitmap.getHeight());

            if (collageSize == null) {
                collageSize = collageTarget.getDrawSize();
            }

            if (CameraConfig.collageIndex == 0) {
                saveCaptureState();

                collageBitmap = Bitmap.createBitmap(collageTarget.getDrawSize().x, collageTarget.getDrawSize().y, Bitmap.Config.ARGB_8888);
                collageCanvas = new Canvas(collageBitmap);
                collageCanvas.drawColor(Color.GRAY);

                if (CameraConfig.isSwapped) {
                    Logger.e("roakk collagueorigin create checkMaxCollSize drawSize" + collageTarget.getDrawSize().x + " x " + collageTarget.getDrawSize().y);
                    originalCollageBitmap = Bitmap.createBitmap(collageTarget.getDrawSize().x, collageTarget.getDrawSize().y, Bitmap.Config.ARGB_8888);
                    originalCollageCanvas = new Canvas(originalCollageBitmap);
                    originalCollageCanvas.drawColor(Color.GRAY);
                }

                // The previous merged layer is recycled before a new collage starts.
                if (mergedBitmap != null) {
                    mergedBitmap.recycle();
                    mergedBitmap = null;
                }

                mergedBitmap = Bitmap.createBitmap(collageTarget.getDrawSize().x, collageTarget.getDrawSize().y, Bitmap.Config.ARGB_8888);
                mergedCanvas = new Canvas(mergedBitmap);
            }

            cameraWorker.drawCollageBitmaps(
                    capturedImage,
                    collageTarget,
                    collageCanvas,
                    originalCollageCanvas);

            if (getStickerFragment() != null) {
                if (getStickerFragment().hasSticker()) {
                    Bitmap overlay = Bitmap.createBitmap(capturedImage.mainBitmap.getWidth(), capturedImage.mainBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    stickerOverlayCanvas = new Canvas(overlay);
                    getStickerFragment().drawStickers(stickerOverlayCanvas);

                    cameraWorker.drawMirroredBitmap(mergedCanvas, overlay, collageTarget);
                }
            }

            emit.onSuccess(capturedImage);
        } else {
            emit.onError(new NullPointerException("no capture data"));
        }
    }

    /**
     * Refreshes flash availability when the camera state changes and posts the error code and
     * flash state. Rear flash counts only when the hardware has a flash and the camera is not the
     * front one.
     */
    @Override
    public void onCameraStateUpdate() {
        if (cameraView != null) {
            boolean isFront = cameraView.getCameraHelper().isFrontCamera();
            this.isRearFlashAvailable = cameraView.getCameraHelper().hasFlash() && !isFront;

            EventBus.getInstance().post(new CameraEvents.ErrorCode(cameraView.getCameraHelper().getErrorCode()));

            int id = cameraView.getCameraHelper().getCameraId();

            try {

                List<String> flashList = cameraView.getCameraHelper().getFlashModes();

                // With flash_save on (the default), the mode is restored per camera id; camera 1,
                // for example, reads flash_1. Otherwise flash starts off.
                if (prefs.getBoolean("flash_save", true)) {
                    CameraConfig.flashMode = FlashMode.values()[prefs.getInt("flash_" + id, FlashMode.OFF.ordinal())];
                } else {
                    CameraConfig.flashMode = FlashMode.OFF;
                }

                // A camera with no flash modes, or with "off" as its only mode, counts as having
                // no flash modes. That makes the front-camera paths use the delayed FocusEvent and
                // ShutterEvent handling.
                if (flashList == null || (flashList.size() == 1 && flashList.get(0)
                        .equals(Camera.Parameters.FLASH_MODE_OFF))) {
                    this.hasFlashModes = false;
                } else {
                    // The stored mode is applied to the camera only if the camera lists it.
                    if (flashList.contains(CameraConfig.flashMode.getLabel())) {
                        cameraView.getCameraHelper().setFlashMode(CameraConfig.flashMode.getLabel());
                    }
                    this.hasFlashModes = true;
                    cameraWorker.setFlashMode(CameraConfig.flashMode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The icon is hidden only for a front camera that reports no flash list at all;
            // changeFlashMode also hides it when the list has fewer than two entries.
            boolean hideFlash = false;
            if (cameraView != null && cameraView.getCameraHelper() != null &&
                    cameraView.getCameraHelper().isFrontCamera() &&
                    cameraView.getCameraHelper().getFlashModes() == null) {
                hideFlash = true;
            }

            EventBus.getInstance()
                    .post(new CameraEvents.FlashState(CameraConfig.flashMode, this.hasFlashModes, hideFlash));
        }
    }

    /**
     * Routes the shutter to the video or photo countdown by captureMode.
     */
    @Override
    public void onShutterTouchDown() {
        if (captureMode.isVideo()) {
            scheduleVideoCapture();
        } else {
            scheduleCapture();
        }
    }

    @Override
    public void onTouchDown() {
        EventBus.getInstance().post(new CameraEvents.TouchDownEvent());

    }

    @Override
    public void onVideoStopped() {
        // After a recording ends, the sticker layer is rendered again and its state saved, then
        // RecordStartEvent is posted.
        if (getStickerFragment() != null) {
            updateStickerBitmap();
            if (getStickerFragment().hasSticker()) {
                getStickerFragment().saveStickerState();
            }
        }

        EventBus.getInstance().post(new CameraEvents.RecordStartEvent());

        // A video-capture intent gets the saved video's uri back. When the caller sent EXTRA_OUTPUT
        // (lastImageUri, as for photos) the video is written there and that uri goes back.
        if (videoCaptureIntent && getCameraFragment() != null && getCameraFragment().getSavedVideoUri() != null) {
            Uri videoUri = getCameraFragment().getSavedVideoUri();
            if (CameraConfig.lastImageUri != null && !CameraConfig.lastImageUri.toString().isEmpty()) {
                // Copies the recorded file into the caller's uri with a 64 KiB buffer, and both
                // streams close on exit. If the copy fails, the uri of the saved video is returned
                // instead.
                try (InputStream in = new FileInputStream(CameraConfig.lastVideoPath);
                     OutputStream out = getContentResolver().openOutputStream(CameraConfig.lastImageUri)) {
                    ByteStreamsKt.copyTo(in, out, 64 * 1024);
                    videoUri = CameraConfig.lastImageUri;
                } catch (IOException e) {
                    Logger.e("video copy to the caller's output failed : " + e);
                }
            }
            setResult(RESULT_OK, new Intent().setData(videoUri));
            finish();
        }
    }

    /**
     * Analytics errors are only printed; RecordStopEvent is posted either way.
     */
    @Override
    public void logVideoShot() {
        try {
            Analytics.getInstance(this).logEvent(
                    "video_shot",
                    Analytics.Category.ACTION,
                    "filter_name", "cam_mode",
                    cameraView != null ? (cameraView.getCameraHelper().isFrontCamera() ? "front" : "rear") : "unknown",
                    "beauty_level", "" + beautyLevel,
                    "pic_quality",
                    (CameraConfig.qualityLevel == null ?
                            "unknown" :
                            (CameraConfig.qualityLevel == CameraConfig.QualityLevel.HIGH ? "high" :
                                    (CameraConfig.qualityLevel == CameraConfig.QualityLevel.MEDIUM ? "medium" : "row"))),
                    "is_flip",
                    CameraConfig.isFlipLeft ? "true" : "false",
                    "is_sticker",
                    getStickerFragment() != null &&
                            getStickerFragment().hasSticker() ? "true" : "false",
                    "cykik_level",
                    String.valueOf(cykikLevel));
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getInstance().post(new CameraEvents.RecordStopEvent());
    }

    @Override
    public void onCaptureFinished() {
        EventBus.getInstance().post(new CameraEvents.CaptureFinishedEvent());

    }

    /**
     * Recycles the cached sticker layer and clears the stickers before posting the new
     * shutter-sound state.
     */
    @Override
    public void onShutterSoundChanged(boolean enable) {

        if (stickerBitmap != null && !stickerBitmap.isRecycled())
            stickerBitmap.recycle();
        if (getStickerFragment() != null) {
            if (getStickerFragment().hasSticker()) {
                getStickerFragment().clearSticker();
            }
        }

        EventBus.getInstance().post(new CameraEvents.ShutterSound(enable));
    }

    /**
     * Moves to the next camera id and wraps around: with 2 cameras, id 1 becomes 0. The target
     * camera's stored shape is read, or 4:3 under a collage preset. The new id, and the shape when
     * there is no preset, are stored, and CameraSwitched is posted. With one camera or none,
     * nothing happens.
     */
    @Override
    public void onCameraSwitched() {
        final int total;
        int id;

        if (cameraView == null || cameraView.getCameraHelper().getNumberOfCameras() <= 1) {
            return;
        }

        total = cameraView.getCameraHelper().getNumberOfCameras();

        if (total > 0) {
            id = (cameraView.getCameraHelper().getCameraId() + 1) % total;
            boolean isFront = cameraView.getCameraHelper().isFrontCamera();

            // isFront describes the camera being left, so switching from front reads rearPicMode,
            // and the key written below belongs to the target camera.
            if (isFront) {
                if (currentPreset != null) {
                    picMode = CameraListener.PIC_4X3;
                } else {
                    picMode = CameraListener.values()[prefs.getInt("rearPicMode", CameraListener.PIC_FULL.ordinal())];
                }
            } else {
                if (currentPreset != null) {
                    picMode = CameraListener.PIC_4X3;
                } else {
                    picMode = CameraListener.values()[prefs.getInt("frontPicMode", CameraListener.PIC_4X3.ordinal())];
                }
            }

            previewSize.configure(picMode);

            if (prefs != null) {
                prefs.edit().putInt("cameraId", id).apply();

                if (currentPreset == null) {
                    prefs.edit().putInt(isFront ? "rearPicMode" : "frontPicMode", picMode.ordinal()).apply();
                }
            }

            EventBus.getInstance().post(new CameraEvents.CameraSwitched(id, isFront, picMode));
        }
    }

    /**
     * Returns result code 2001 with a restart message and closes the activity.
     */
    @Override
    public void onCameraError(String stackMessage) {
        setResult(2001, new Intent().putExtra("msg", getString(R.string.error_camera_restart)));
        finish();
    }

    /**
     * Reloads only once after a filter id came back from the filter-pick result.
     */
    @Override
    public void onFilterRestore() {
        if (this.isFirstFilterApplied) {
            this.isFirstFilterApplied = false;
            if (filterManager != null) {
                this.filterManager.reload();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private FragmentSticker getStickerFragment() {
        try {
            return (FragmentSticker) getSupportFragmentManager().findFragmentByTag(FragmentSticker.TAG);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reuses a hidden sticker fragment, showing the editor when stickers exist and no pack was
     * asked for, and the pack list otherwise. If there is no hidden fragment, a new one is built
     * with the cached container, the screen size and callbacks, and committed synchronously. The
     * white theme is used for every shape except full.
     */
    private void showStickerFragment(boolean showPack, boolean fromEdit) {
        EventBus.getInstance().post(new CameraEvents.StickerPanelEvent(showPack));

        if (getStickerFragment() != null && getStickerFragment().isHidden()) {
            getStickerFragment().setWhiteTheme(picMode != CameraListener.PIC_FULL);

            if (getStickerFragment().hasSticker() && !showPack) {
                getStickerFragment().showStickerEdit();
            } else {
                getStickerFragment().showStickerPack();
            }
        } else {
            FragmentSticker stickerFragment = FragmentSticker.newInstance(picMode != CameraListener.PIC_FULL, fromEdit);

            stickerFragment.setStickerContainer(stickerView);

            stickerFragment.setListener(new StickerCallback() {
                // Apply only hides the fragment, so its stickers remain; close detaches it.
                @Override
                public void onApply() {
                    super.onApply();

                    EventBus.getInstance().post(new CameraEvents.StickerPanelEvent(false));

                    if (getStickerFragment() != null) {
                        getStickerFragment().hideFragment();
                    }
                }

                @Override
                public void onClose() {
                    super.onClose();
                    EventBus.getInstance().post(new CameraEvents.StickerPanelEvent(false));
                    if (getStickerFragment() != null) {
                        getStickerFragment().detachFragment();
                    }
                }
            });

            stickerFragment.setSwitchCamListener(new FragmentSticker.SwitchCamListener() {
                @Override
                public void onSwitchCam() {
                    onCameraSwitched();
                }
            });

            stickerFragment.setSize(CameraConfig.screenSize.x, CameraConfig.screenSize.y);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_sticker, stickerFragment, FragmentSticker.TAG)
                    .commitNowAllowingStateLoss();
        }
    }

    /**
     * Replaces stickerBitmap with a new overlay only when stickers exist, recycling the old one
     * first.
     */
    private void updateStickerBitmap() {
        if (getStickerFragment() != null && getStickerFragment().hasSticker()) {
            if (stickerBitmap != null && !stickerBitmap.isRecycled())
                stickerBitmap.recycle();

            stickerBitmap = captureStickerOverlay();
        }
    }

    /**
     * Renders the stickers at preview width, using the screen's height-to-width ratio plus
     * bottomOffset, then crops by shape. 4:3 crops from the top to at most the preview height. 1:1
     * also scales by the preview ratio and crops from squareTopOffset times stickerRate. Full
     * keeps the whole canvas.
     */
    private Bitmap captureStickerOverlay() {
        Bitmap stickerOverlay = null;
        if (getStickerFragment() == null) {
            return stickerOverlay;
        }

        // For example, a 1080x1920 screen with bottomOffset 0 gives 1.778, so a preview width of
        // 1080 yields a 1080x1920 canvas.
        float deltaScaleRate = (float) (CameraConfig.screenSize.y + CameraConfig.bottomOffset) / CameraConfig.screenSize.x;
        float stickerRate = (float) previewSize.getWidth() / CameraConfig.screenSize.x;

        if (picMode == CameraListener.PIC_1X1) {
            Bitmap captureBitmap = Bitmap.createBitmap(
                    (int) (previewSize.getWidth() * CameraUtils.getPreviewRatio(picMode)),
                    (int) (previewSize.getWidth() * deltaScaleRate * CameraUtils.getPreviewRatio(picMode)),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(captureBitmap);
            getStickerFragment().drawStickers(canvas);
            stickerOverlay = Bitmap.createBitmap(captureBitmap, 0, (int) (CameraConfig.squareTopOffset * stickerRate),
                    previewSize.getWidth(), previewSize.getHeight());
        } else if (picMode == CameraListener.PIC_4X3) {
            Bitmap captureBitmap = Bitmap.createBitmap(previewSize.getWidth(), (int) (previewSize.getWidth() * deltaScaleRate), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(captureBitmap);
            getStickerFragment().drawStickers(canvas);
            stickerOverlay = Bitmap.createBitmap(captureBitmap, 0, 0,
                    previewSize.getWidth(), previewSize.getHeight() > captureBitmap.getHeight() ? captureBitmap.getHeight() : previewSize.getHeight());
        } else {
            Bitmap captureBitmap = Bitmap.createBitmap(previewSize.getWidth(), (int) (previewSize.getWidth() * deltaScaleRate), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(captureBitmap);
            getStickerFragment().drawStickers(canvas);
            stickerOverlay = captureBitmap;
        }

        return stickerOverlay;
    }

    @Override
    protected void onSettingRefresh() {
        super.onSettingRefresh();

        if (getSettingFragment() != null) {
            getSettingFragment().refreshAdapter();
        }
    }

    public void onSettingKey(String key) {
        if (getSettingFragment() != null) {
            getSettingFragment().refreshItemByKey(key);
        }
    }

    /**
     * Menu and zoom keys are always consumed. While the preview is stopped they do nothing;
     * otherwise the key code is posted as ProgressValue.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (cameraView != null && !cameraView.isPreviewing()) {
                    return true;
                }
                EventBus.getInstance().post(new CameraEvents.ProgressValue(keyCode));
                return true;
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                if (cameraView != null && !cameraView.isPreviewing()) {
                    return true;
                }
                EventBus.getInstance().post(new CameraEvents.ProgressValue(keyCode));
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Volume and camera keys are always consumed and posted, so they never reach the default
     * handling. The focus key is consumed and ignored during a capture.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
                EventBus.getInstance().post(new CameraEvents.ProgressValue(keyCode));
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                if (isCapturing) {
                    return true;
                }
                EventBus.getInstance().post(new CameraEvents.ProgressValue(keyCode));
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Returns true only when the camera supports focus modes and lists this one; callers use false
     * to fall back to auto. Exceptions are logged and give false.
     */
    protected boolean setFocusMode(String focusMode) {
        Logger.d(TAG, "SET FOCUS MODE : " + focusMode);

        boolean isSuccess = false;

        if (cameraView != null && cameraView.getCameraHelper() != null &&
                cameraView.getCameraHelper().isFocusModeSupported()) {
            try {
                List<String> list = cameraView.getCameraHelper().getFocusModes();

                if (list != null && list.contains(focusMode)) {
                    cameraView.getCameraHelper().setFocusMode(focusMode);
                    isSuccess = true;
                }
            } catch (Exception e) {
                Logger.d(TAG, "Can't set focus mode : " + focusMode + " cause by " + e.toString());
            }
        }
        return isSuccess;
    }

    /**
     * Turns front flip off and stores it, updates settings, dismisses the flip dialog, and posts
     * PrepareStackNextEvent so the next startup task runs.
     */
    final void resetFlipSetting() {

        CameraConfig.isFlipLeft = false;

        if (prefsEditor != null)

            prefsEditor.putBoolean("isFlipLeft", CameraConfig.isFlipLeft).apply();

        // notify item changed
        if (getSettingFragment() != null) {
            getSettingFragment().notifyFlipChanged(false);
        }

        // dismiss
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        EventBus.getInstance().post(new PrepareStackNextEvent(pendingTasks));
    }

    /**
     * An empty or missing firstFilter is turned into null; the sticker server address is read into
     * StickerConfig.
     */
    @Override
    protected void onExtraCleanup() {
        super.onExtraCleanup();

        if (prefs != null) {
            firstFilter = prefs.getString("firstFilter", "");
            if (firstFilter == null || firstFilter.equals("")) {
                firstFilter = null;
            }
            StickerConfig.serverUrl = prefs.getString("stickerServer", "");
        }
    }

    /**
     * Pushes up to two tasks: the first-run event when isCameraFirst is unset, then the flip
     * dialog when it has not been shown. The stack pops last in, first out, so with both queued
     * the dialog runs on the first PrepareStackNextEvent (from onPermissionsGranted), and its
     * answer posts the event that runs the first-run task.
     */
    private void setupStartupTasks() {

        if (!this.isCameraFirst) {
            isCameraFirst = true;
            Runnable runnable = CameraActivity::postFirstRunEvent;
            pendingTasks.push(runnable);
        }

        if (!prefs.getBoolean("isFristAlertSetting3", false)) {
            Runnable runnable = CameraActivity.this::markAlertShown;
            pendingTasks.push(runnable);
        }

        // each PrepareStackNextEvent runs the next pending startup task
        disposables2.add(EventBus.getInstance().subscribe(PrepareStackNextEvent.class,
                prepareTaskEvent -> onPrepareStackNext(prepareTaskEvent)));
    }

    private static void postFirstRunEvent() {
        EventBus.getInstance().post(new CameraEvents.FirstRunEvent());
    }

    /**
     * The flag is stored before the dialog is shown, so later launches do not queue it again.
     */
    private void markAlertShown() {
        prefs.edit().putBoolean("isFristAlertSetting3", true).apply();
        showPermissionAlert();
    }

    /**
     * Pops and runs one task; an empty stack does nothing.
     */
    private static void onPrepareStackNext(PrepareStackNextEvent e) throws Exception {
        Stack<Runnable> stack = e.getStack();
        if (stack.size() > 0) {
            stack.pop().run();
        }
    }

    @Override
    public void applyFirstFilter() {
        if (firstFilter != null) {
            String[] o = firstFilter.split("/");
            if (o != null && o.length >= 1) {
                try {
                    int i = Integer.valueOf(o[0]);
                    String arr = o[1];
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onBackToPreview() {
        backToPreview();
    }


    /**
     * Starts analytics, refreshes the privacy row, and starts CameraApi on an io thread under the
     * same checks as loadRemoteData.
     */
    @Override
    public void onSimilarStart() {
        Analytics.getInstance(getApplicationContext()).start();

        if (getSettingFragment() != null) {
            getSettingFragment().refreshItemByKey("privacy");
        }

        if (!AppUtil.isNotSupportedSimilar()) {
            if (prefs.getBoolean("simil", true) && CameraConfig.isSimilarEnabled) {
                Completable.create(c_ -> startSimilarApiOnJoin(c_))
                        .subscribeOn(Schedulers.io()).subscribe();
            }
        }
    }

    private void startSimilarApiOnJoin(CompletableEmitter e) throws Exception {
        CameraApi.start(getApplicationContext());
    }

    @Override
    public void onFinishRequested() {
        // Capture intents keep the activity open; the finish request is ignored for them.
        if (imageCaptureIntent || videoCaptureIntent) {
            return;
        }
        CameraActivity.this.finish();
    }

    /**
     * Clears isSaving and the collage index, then sweeps the album's map of bitmaps being saved.
     * An entry marked true is removed and recycled; an entry marked false is marked true, so the
     * next call recycles it. ConcurrentHashMap allows the removal during iteration.
     */
    public void backToPreview() {
        isSaving = false;
        CameraConfig.collageIndex = 0;
        if (AlbumEventBus.getInstance() != null) {
            final ConcurrentHashMap<Bitmap, Boolean> managerSavingImages = AlbumEventBus.getInstance().getSavingImages();
            if (managerSavingImages != null && managerSavingImages.size() > 0) {
                Logger.e("saveTOCONSHOT backToPreviewFromCaptured() manager recycle true setting " + managerSavingImages.size());
                for (Bitmap key : managerSavingImages.keySet()) {
                    Logger.e("saveTOCONSHOT key : " + key + ", value : " + managerSavingImages.get(key));
                    if (managerSavingImages.get(key)) {
                        managerSavingImages.remove(key);
                        if (key != null && !key.isRecycled()) {
                            key.recycle();
                            Logger.e("saveTOCONSHOT backToPreviewFromCaptured() manager recycled " + managerSavingImages.size());
                        }
                    } else {
                        managerSavingImages.put(key, true);
                    }
                }
            }
        }
        MemoryCleaner.clean();

        EventBus.getInstance().post(new CameraEvents.BackToPreviewEvent());
    }

    /**
     * While a shot is capturing, the stored orientation stays as it was; the event is still
     * posted.
     */
    @Override
    protected void onOrientationChanged(int orientation, int virtualOrientation) {
        super.onOrientationChanged(orientation, virtualOrientation);
        if (!isCapturing) {
            lastOrientation = orientation;
            CameraConfig.orientation = lastOrientation;
        }
        EventBus.getInstance().post(new CameraEvents.Orientation(orientation));
    }


    /**
     * Copies the current orientation into captureOrientation, which performCapture passes to the
     * muted capture.
     */
    private void saveCaptureState() {
        savedCaptureTimer = lastOrientation;
        CameraConfig.captureOrientation = CameraConfig.orientation;
    }


    /**
     * Listens on the content view. A visibility of exactly 2 calls updateLayout(true), and any
     * other value updateLayout(false); layers are refreshed afterwards.
     */
    private void registerUiVisibilityListener() {
        View decorView = findViewById(android.R.id.content);
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> onSystemUiVisibilityChange(visibility));
    }

    private void onSystemUiVisibilityChange(int visibility) {
        ScreenLayoutManager.getInstance(this).updateLayout(visibility == 2);
        LayerManager.getInstance(this).refresh();
        EventBus.getInstance().post(new CameraEvents.SystemUiVisibility(visibility));
    }

    /**
     * Toggles whether a result screen follows each shot. The new value controls the landing
     * screens in createCapturedImage, performCapture and onCaptureCollageResult.
     */
    @Override
    public void changeShowResult() {
        cameraWorker.togglePreviewPicture(CameraConfig.isTransparentBar, prefs).subscribe(new SingleObserver<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeShowResult onSubscribe");
            }

            @Override
            public void onSuccess(Boolean result) {
                Logger.debug("changeShowResult onSuccess : " + result);

                CameraConfig.isTransparentBar = result;

                EventBus.getInstance().post(new CameraEvents.ShowResultEvent(CameraConfig.isTransparentBar));
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("changeShowResult onError : " + e.toString());
            }
        });
    }

    /**
     * Stores the start-at-camera choice that loadRemoteData reads.
     */
    @Override
    public void changeStartActivity(boolean isChecked) {
        cameraWorker.saveStartAtCamera(isChecked, prefs).subscribe(new SingleObserver<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("changeStartActivity onSubscribe");
            }

            @Override
            public void onSuccess(Boolean result) {
                Logger.debug("changeStartActivity onSuccess : " + result);
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("changeStartActivity onError : " + e.toString());
            }
        });
    }


    /**
     * Releases the filter manager, sound pool, camera and location service, disposes the EventBus
     * subscriptions and destroys the ad placements before the superclass teardown.
     */
    @Override
    protected void onDestroy() {

        if (this.filterManager != null) {
            this.filterManager.release();
            this.filterManager = null;
        }

        if (soundPool != null) {
            soundPool.release();
        }

        if (cameraView != null) {
            cameraView.release();
        }

        if (locationService != null) {
            locationService.destory();
            locationService = null;
        }
        disposables2.clear();

        AdManager.getInstance().destroyAds("place_share", "place_shot_landing");

        super.onDestroy();
    }

    /**
     * Consumes every touch on the dual-display alert.
     */
    private static boolean onDualDisplayTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Asks once whether front-camera shots are saved flipped. Declining restores the flip setting
     * through resetFlipSetting(); accepting sets, stores and shows it in settings. Both then post
     * PrepareStackNextEvent so the next startup task runs.
     */
    private void showPermissionAlert() {
        permissionDialog = new CandyDialog(this, getString(R.string.camera_flip_alert), new BaseDialog.DialogResultListener() {
            @Override
            public void onResultNegative(BaseDialog dialog) {
                resetFlipSetting();
            }

            @Override
            public void onResultPositive(BaseDialog dialog) {
                // The flag is set, stored, and shown in settings before PrepareStackNextEvent is
                // posted. prefsEditor and the settings fragment are each skipped when null.
                CameraConfig.isFlipLeft = true;
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("isFlipLeft", CameraConfig.isFlipLeft).apply();
                }
                if (getSettingFragment() != null) {
                    getSettingFragment().notifyFlipChanged(true);
                }
                // Falls back to permissionDialog when no dialog is passed in.
                if (dialog != null) {
                    dialog.dismiss();
                } else if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
                EventBus.getInstance().post(new PrepareStackNextEvent(pendingTasks));
            }
        });
        permissionDialog.show();
    }
}
