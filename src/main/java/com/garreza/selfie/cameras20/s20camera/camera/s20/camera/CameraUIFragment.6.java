package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.garreza.selfie.cameras20.s20camera.camera.s20.controller.CameraController;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.PrepareStackNextEvent;
import com.crashlytics.android.Crashlytics;
import com.jpbrothers.base.ui.RoundedImageView;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.util.EventBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";
    private Date lastDate;
    private SimpleDateFormat dateFormat;
    private ConstraintLayout rootLayout;
    private ScaleImageView btnShot;
    private RoundedImageView ivSaveStatus;
    private Boolean is533UserCache;
    private Boolean isFastFlashCache;
    private boolean isAnimating;
    private ConstraintLayout controlsLayout;
    private ScaleTextView btnShowResult;
    private ScaleTextView btnTouchShot;
    private ScaleTextView btnFilterSetting;
    private ScaleTextView btnSetting;
    private ScaleTextView btnGrid;
    private ScaleTextView btnVignette;
    private ScaleTextView btnBrightness;
    private ScaleTextView btnVideoCancel;
    private ScaleTextView btnVideoSave;
    private ScaleTextView beautyLabel;
    private ImageView guideIcon;
    private RecyclerView filterList;
    private VideoShutterView videoShutter;
    private ImageView galleryIcon;
    private ImageView flashIcon;
    private ImageView ivCykikTail;
    private ImageView ivFilterFavor;
    private TextView shotModeTitle;
    private int photoCount;
    private int newVideoCount;
    private boolean animationPending;
    private int pendingCount;
    private boolean captureInProgress;
    private CameraCallback callback;
    private CameraController cameraController;
    private ObjectAnimator alphaAnimator;
    private GestureDetector gestureDetector;
    private ValueAnimator progressAnimator;
    private Disposable timerDisposable;
    private Disposable delayDisposable;
    private Disposable hideDisposable;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator translateAnimator;
    private FragmentGuide.OnGuideListener guideListener;
    private CompositeDisposable viewDisposables = new CompositeDisposable();
    private CompositeDisposable disposables = new CompositeDisposable();
    private CameraUIListener uiListener = null;
    private RecordState recordState = RecordState.IDLE;
    private boolean bottomHidden = false;
    private boolean bottomBarShown = false;
    private boolean beautyOn = false;
    private boolean bottomBarVisible = false;
    private boolean exposureVisible = false;
    private boolean isVideoMode = false;
    private boolean notifyChange = false;
    private int captureDelay = 0;

    private enum RecordState {
        RECORDING,
        PAUSED,
        IDLE
    }

    /**
     * Closes every open panel and then asks the callback to close. It does nothing while a capture
     * is running or captureInProgress is set, so a close request during a shot is dropped rather
     * than queued.
     */
    private void dismissOverlays() {
        if (isCapturing()) return;
        if (captureInProgress) return;

        if (beautyOn) setTopBarVisible(false);
        if (exposureVisible) setExposureBarVisible(false);
        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
        }

        if (bottomBarVisible) setBottomBarVisible(false);
        if (bottomHidden) animateBottomPanel(false);
        if (bottomBarShown) setFilterListVisible(false);

        // A missing callback is logged to Crashlytics instead of throwing. The panels above are
        // already closed either way.
        if (callback != null) {
            callback.onCloseRequested();
        } else {
            Crashlytics.logException(new Throwable("callback is null"));
        }
    }

    /**
     * Handles a tap on the video shutter. The same tap starts, pauses or resumes recording,
     * depending on the shutter's current mode.
     */
    private void onVideoShutterTapped() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Video capture is refused while a call is ringing or active. If the TelephonyManager is
        // null, the check is skipped and the tap goes ahead.
        if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            showToast(true, getString(R.string.cant_capture_video_during_call));
            return;
        }

        // Taps during the shutter's own animation are ignored, so one quick double tap cannot send
        // two record or pause requests.
        if (videoShutter != null && videoShutter.isAnimating()) return;

        if (bottomBarShown) setFilterListVisible(false);
        if (bottomHidden) animateBottomPanel(false);
        if (bottomBarVisible) setBottomBarVisible(false);
        if (beautyOn) setTopBarVisible(false);
        if (exposureVisible) setExposureBarVisible(false);
        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
        }

        if (videoShutter != null) {
            // Only NORMAL, PAUSE and RESUME send a request. If videoShutter is null, the panels
            // close but nothing is sent.
            switch (videoShutter.getMode()) {
                case NORMAL:
                    if (callback != null) {
                        callback.onRecordRequested();
                    } else {
                        Crashlytics.logException(new Throwable("callback is null"));
                    }
                    break;
                case PAUSE:
                    if (callback != null) {
                        callback.onPauseRequested();
                    } else {
                        Crashlytics.logException(new Throwable("callback is null"));
                    }
                    break;
                case RESUME:
                    if (callback != null) {
                        callback.onResumeRequested();
                    } else {
                        Crashlytics.logException(new Throwable("callback is null"));
                    }
                    break;
            }
        }
    }

    /**
     * Fades the filter list and guide icon together over 250 ms. isAnimating stays true until the
     * fade ends.
     */
    private void setFilterListVisible(final boolean visible) {

        isAnimating = true;


        // The bottom panel is collapsed before the list fades in or out.
        if (bottomHidden) animateBottomPanel(false);

        if (guideIcon != null && filterList != null && rootLayout != null) {
            bottomBarShown = visible;
            // GONE views are switched to INVISIBLE first so they get measured and placed. The post
            // below then starts the fade after that layout pass, rather than on views with no
            // position.
            if (guideIcon.getVisibility() == View.GONE) {
                guideIcon.setVisibility(View.INVISIBLE);
            }
            if (filterList.getVisibility() == View.GONE) {
                filterList.setVisibility(View.INVISIBLE);
            }
            filterList.post(new Runnable() {
                @Override
                public void run() {
                    filterList.setVisibility(View.VISIBLE);
                    guideIcon.setVisibility(View.VISIBLE);
                    ConstraintSet set = new ConstraintSet();
                    // Showing runs alpha 0 to 1 and hiding runs 1 to 0. The views are made VISIBLE
                    // in both cases so the fade-out can be seen.
                    ValueAnimator fadeAnimator = ValueAnimator.ofFloat(visible ? 0f : 1f, visible ? 1.0f : 0f);
                    fadeAnimator.setDuration(250);
                    fadeAnimator.addUpdateListener(animation -> {
                        float value = (float) animation.getAnimatedValue();
                        // The set is cloned from rootLayout on every frame. Applying an older
                        // snapshot would reset constraints that other code changed on the layout's
                        // children during the fade.
                        set.clone(rootLayout);
                        set.setAlpha(filterList.getId(), value);
                        set.setAlpha(guideIcon.getId(), value);
                        set.applyTo(rootLayout);
                    });
                    fadeAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // This checks bottomBarShown, not the visible argument. If another
                            // call flipped the state during the 250 ms, the latest request decides
                            // whether the views end up GONE.
                            if (!bottomBarShown) {
                                if (filterList != null) {
                                    filterList.setVisibility(View.GONE);
                                    guideIcon.setVisibility(View.GONE);
                                }
                            }
                            isAnimating = false;
                        }
                    });
                    fadeAnimator.start();
                }
            });
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    /**
     * Cross-fades between the photo shutter and the video shutter over 250 ms. visible true means
     * the video shutter ends fully shown.
     */
    private void setVideoShutterVisible(final boolean visible) {
        isAnimating = true;
        if (btnShot != null && videoShutter != null && rootLayout != null) {

            // Both shutters are made at least INVISIBLE so both are laid out before the posted
            // fade starts.
            if (btnShot.getVisibility() == View.GONE) {
                btnShot.setVisibility(View.INVISIBLE);
            }
            if (videoShutter.getVisibility() == View.GONE) {
                videoShutter.setVisibility(View.INVISIBLE);
            }
            videoShutter.post(new Runnable() {
                @Override
                public void run() {
                    btnShot.setVisibility(View.VISIBLE);
                    videoShutter.setVisibility(View.VISIBLE);
                    ConstraintSet set = new ConstraintSet();
                    ValueAnimator fadeAnimator = ValueAnimator.ofFloat(visible ? 0f : 1f, visible ? 1.0f : 0f);
                    fadeAnimator.setDuration(250);
                    // The video shutter fades in while the photo shutter fades out, and the reverse
                    fadeAnimator.addUpdateListener(animation -> {
                        float value = (float) animation.getAnimatedValue();
                        set.clone(rootLayout);
                        set.setAlpha(videoShutter.getId(), value);
                        set.setAlpha(btnShot.getId(), 1 - value);
                        set.applyTo(rootLayout);
                    });
                    fadeAnimator.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // Both shutters stay disabled while the fade runs. The video shutter
                            // is put back to NORMAL, so the next tap after switching starts a new
                            // recording instead of pausing or resuming one.
                            if (videoShutter != null) {
                                videoShutter.setEnabled(false);
                                if (videoShutter.getMode() != VideoShutterView.ModeVideoShutter.NORMAL) {
                                    videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
                                }
                            }
                            if (btnShot != null) {
                                btnShot.setEnabled(false);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (videoShutter != null) {
                                // The video shutter is re-enabled only in video mode. Only the
                                // video shutter is set to GONE when hidden.
                                videoShutter.setEnabled(isVideoMode);
                                if (!visible) {
                                    videoShutter.setVisibility(View.GONE);
                                }
                            }
                            if (btnShot != null) {
                                // btnShot is never set to GONE here. When the video shutter is
                                // shown, btnShot remains VISIBLE at alpha 0 and is kept disabled
                                // so it does not take taps.
                                btnShot.setEnabled(!visible);
                            }
                            isAnimating = false;
                        }
                    });
                    fadeAnimator.start();
                }
            });
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // All subscriptions go into disposables so they can be disposed together. If onStart ran
        // again without disposing the earlier ones, every handler would run once per subscription.
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.FlashChange.class, event -> onFlashChange(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.PairHolder.class, event -> onPairHolder(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ErrorCode.class, event -> onErrorCode(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.FocusIndex.class, event -> onFocusIndex(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.FileListResult.class, event -> onFileListResult(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ThumbnailReady.class, event -> onThumbnailReady(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.GridVisibility.class, event -> onGridVisibility(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.FocusEvent.class, event -> onFocusEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ShutterEvent.class, event -> onShutterEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.SeekPosition.class, event -> onSeekPosition(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.SizeChange.class, event -> onSizeChange(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.PreviewStateEvent.class, event -> onPreviewState(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ShareRequest.class, event -> onShareRequest(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ScreenEvent.class, event -> onScreenEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.FocusRequest.class, event -> onFocusRequest(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ResumeEvent.class, event -> onResumeEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.PreviewSize.class, event -> onPreviewSize(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.Orientation.class, event -> onOrientation(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.TouchState.class, event -> onTouchState(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.CancelEvent.class, event -> onCancelEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.DismissEvent.class, event -> onDismissEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.TimerTick.class, event -> onTimerTick(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ProgressValue.class, event -> onProgressValue(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.FilterState.class, event -> onFilterState(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ModeChange.class, event -> onModeChange(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ExposureLock.class, event -> onExposureLock(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.RecordingState.class, event -> onRecordingState(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.MuteState.class, event -> onMuteState(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.CaptureRequest.class, event -> onCaptureRequest(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.RecordStopEvent.class, event -> onRecordStopEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.RecordStartEvent.class, event -> onRecordStartEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ActivityResult.class, event -> onActivityResultEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ItemCount.class, event -> onItemCount(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.MessageHolder.class, event -> onMessageHolder(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ReadyEvent.class, event -> onReadyEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ErrorEvent.class, event -> onErrorEvent(event)));
        disposables.add(EventBus.getInstance().subscribe(PrepareStackNextEvent.class, event -> onPrepareStackNext(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.LabelState.class, event -> onLabelState(event)));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ConfigChange.class, event -> onConfigChange(event)));
    }

    private void onFlashChange(CameraEvents.FlashChange event) throws Exception {
        updateFlashIcon(event.getFlashMode(), event.isEnabled());
    }

    private void onPairHolder(CameraEvents.PairHolder event) throws Exception {
        applyPair(event.getCamera(), event.getEffect());
    }

    private void onErrorCode(CameraEvents.ErrorCode event) throws Exception {
        handleErrorCode(event);
    }

    private void onFocusIndex(CameraEvents.FocusIndex event) throws Exception {
        setBeatValue(event.getIndex());
    }

    private void onFileListResult(CameraEvents.FileListResult event) throws Exception {
        onShotTaken(event.getSelectedIndex(), event.getNames(), event.getPaths(), event.isSorted());
    }

    private void onThumbnailReady(CameraEvents.ThumbnailReady event) throws Exception {
        // A pending countdown is shown only when CameraConfig.isTransparentBar is false.
        if (!CameraConfig.isTransparentBar) {
            if (pendingCount > 0) {
                showCountdown(pendingCount);
            }
        }
        // The two preferences are read once, on first use, and cached in the Boolean fields. null
        // means not read yet. Later changes to these preferences are not seen by this fragment.
        if (is533UserCache == null) {
            is533UserCache = getPref().getBoolean("is533User", false);
        }
        if (isFastFlashCache == null) {
            isFastFlashCache = getPref().getBoolean("pref_is_fast_flash", false);
        }
        if (isFastFlashCache) {
            // With fast flash on, this branch runs only when CameraConfig.isTransparentBar is
            // false. The is533User value does not change the outcome. The same test appears in
            // onPreviewState and onShareRequest.
            if (!is533UserCache && !CameraConfig.isTransparentBar || !CameraConfig.isTransparentBar) {
                // captureDelay is assigned before the progress animation starts. This handler uses
                // 60, onPreviewState uses 20, and onShareRequest uses 100.
                captureDelay = 60;
                animateProgressToTarget();
            }
        } else if (!is533UserCache || !CameraConfig.isTransparentBar) {
            captureDelay = 60;
            animateProgressToTarget();
        }
    }

    private void onGridVisibility(CameraEvents.GridVisibility event) throws Exception {
        setZoomBarVisible(event.isVisible());
    }

    private void onFocusEvent(CameraEvents.FocusEvent event) throws Exception {
        raiseBrightness();
    }

    private void onShutterEvent(CameraEvents.ShutterEvent event) throws Exception {
        restoreBrightness();
    }

    private void onSeekPosition(CameraEvents.SeekPosition event) throws Exception {
        setTimerSeconds(event.getPosition());
    }

    private void onSizeChange(CameraEvents.SizeChange event) throws Exception {
        handleSizeChange(event);
    }

    private void onPreviewState(CameraEvents.PreviewStateEvent event) throws Exception {
        if (is533UserCache == null) {
            is533UserCache = getPref().getBoolean("is533User", false);
        }
        if (isFastFlashCache == null) {
            isFastFlashCache = getPref().getBoolean("pref_is_fast_flash", false);
        }
        if (isFastFlashCache) {
            if (!is533UserCache && !CameraConfig.isTransparentBar || !CameraConfig.isTransparentBar) {
                // Scaling a recycled bitmap throws, so a null or recycled preview only skips the
                // thumbnail. The progress ring is still shown.
                if (event.getState().bitmap != null && !event.getState().bitmap.isRecycled()) {
                    // The thumbnail is a square of 43 dp converted to pixels, for example 129 px
                    // at a density of 3. It is scaled without filtering.
                    int size = (int) ScreenLayoutManager.getInstance(getActivity()).dpToPixel(43.0F);
                    Bitmap previewThumb = Bitmap.createScaledBitmap(event.getState().bitmap, size, size, false);
                    ivSaveStatus.setImageBitmap(previewThumb);
                }
                captureDelay = 20;
                showProgressRing(true);
            }
        } else if (!is533UserCache || !CameraConfig.isTransparentBar) {
            if (event.getState().bitmap != null && !event.getState().bitmap.isRecycled()) {
                int size = (int) ScreenLayoutManager.getInstance(getActivity()).dpToPixel(43.0F);
                Bitmap previewThumb = Bitmap.createScaledBitmap(event.getState().bitmap, size, size, false);
                ivSaveStatus.setImageBitmap(previewThumb);
            }
            captureDelay = 20;
            showProgressRing(true);
        }
        // A swapped shot counts as two photos. onRecordStartEvent subtracts 2 in the same case, so
        // the two places must stay in step.
        if (CameraConfig.isSwapped) {
            photoCount++;
        }
        photoCount++;
        // The album button is enabled after every preview, whatever the count.
        setAlbumButtonState(true);
    }

    private void onShareRequest(CameraEvents.ShareRequest event) throws Exception {
        // Clearing captureInProgress lets dismissOverlays act again after a share request.
        captureInProgress = false;
        animationPending = false;
        if (is533UserCache == null) {
            is533UserCache = getPref().getBoolean("is533User", false);
        }
        if (isFastFlashCache == null) {
            isFastFlashCache = getPref().getBoolean("pref_is_fast_flash", false);
        }
        if (isFastFlashCache) {
            if (!is533UserCache && !CameraConfig.isTransparentBar || !CameraConfig.isTransparentBar) {
                captureDelay = 100;
                animateProgressToTarget();
            }
        } else if (!is533UserCache || !CameraConfig.isTransparentBar) {
            captureDelay = 100;
            animateProgressToTarget();
        }
    }

    private void onScreenEvent(CameraEvents.ScreenEvent event) throws Exception {
        showGuide();
    }

    private void onFocusRequest(CameraEvents.FocusRequest event) throws Exception {
        showSecondGuide();
    }

    private void onResumeEvent(CameraEvents.ResumeEvent event) throws Exception {
        fadeInIndicator();
    }

    private void onPreviewSize(CameraEvents.PreviewSize event) throws Exception {
        rotateAllButtons(event.getHeight());
    }

    private void onOrientation(CameraEvents.Orientation event) throws Exception {
        animateBottomButtons(event.getDegrees());
    }

    private void onTouchState(CameraEvents.TouchState event) throws Exception {
        updateConshotButton(false, event.isPressed());
    }

    private void onCancelEvent(CameraEvents.CancelEvent event) throws Exception {
        pauseRecording();
    }

    private void onDismissEvent(CameraEvents.DismissEvent event) throws Exception {
        resumeRecording();
    }

    private void onTimerTick(CameraEvents.TimerTick event) throws Exception {
        playGreetingAnimation(event.isRepeating());
    }

    private void onProgressValue(CameraEvents.ProgressValue event) throws Exception {
        handleKeyCode(event.getProgress());
    }

    private void onFilterState(CameraEvents.FilterState event) throws Exception {
        onFilterChanged(event.getFilter(), event.isActive());
    }

    private void onModeChange(CameraEvents.ModeChange event) throws Exception {
        updateItemSelection(event.getMode(), event.isAnimated(), event.isFlipped());
    }

    private void onExposureLock(CameraEvents.ExposureLock event) throws Exception {
        setModeButtonActive(event.isLocked());
    }

    private void onRecordingState(CameraEvents.RecordingState event) throws Exception {
        animateViews(event.getRecording());
    }

    private void onMuteState(CameraEvents.MuteState event) throws Exception {
        setTextAlpha(event.isMuted());
    }

    private void onCaptureRequest(CameraEvents.CaptureRequest event) throws Exception {
        // A silent capture request leaves notifyChange false.
        notifyChange = !event.isSilent();
        applyCaptureRequest(event.getConfig(), cameraController);
    }

    private void onRecordStopEvent(CameraEvents.RecordStopEvent event) throws Exception {
        resetCollageState();
    }

    private void onRecordStartEvent(CameraEvents.RecordStartEvent event) throws Exception {
        // The album button follows the counter of the current mode: the video count in video mode,
        // the photo count otherwise.
        photoCount -= (CameraConfig.isSwapped ? 2 : 1);
        setAlbumButtonState(isVideoMode ? newVideoCount > 0 : photoCount > 0);
    }

    private void onActivityResultEvent(CameraEvents.ActivityResult event) throws Exception {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    private void onItemCount(CameraEvents.ItemCount event) throws Exception {
        updateItemCount(event.getCount());
    }

    private void onMessageHolder(CameraEvents.MessageHolder event) throws Exception {
        setTouchEnabled(event.getMessage());
    }

    private void onReadyEvent(CameraEvents.ReadyEvent event) throws Exception {
        startRecording();
    }

    private void onErrorEvent(CameraEvents.ErrorEvent event) throws Exception {
        stopRecording();
    }

    private void onPrepareStackNext(PrepareStackNextEvent event) throws Exception {
        runPendingAction(event.getStack());
    }

    private void onLabelState(CameraEvents.LabelState event) throws Exception {
        showToast(event.isSelected(), event.getLabel());
    }
}
