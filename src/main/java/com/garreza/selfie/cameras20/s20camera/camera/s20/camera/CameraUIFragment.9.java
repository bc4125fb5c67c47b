package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui.FilterSettingFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollagueIconView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.FocusCirclularView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateTextView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.ZoomView;
import com.crashlytics.android.Crashlytics;
import com.jpbrothers.base.anim.animators.AlphaAnimator;
import com.jpbrothers.base.anim.core.AnimationTechnique;
import com.jpbrothers.base.anim.core.ViewAnimation;
import com.jpbrothers.base.ui.ArcProgress;
import com.jpbrothers.base.ui.RoundedImageView;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.TouchableViewPager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The camera screen's overlay controls. Recording moves from IDLE to RECORDING, between RECORDING
 * and PAUSED, and back to IDLE through stopRecording or finishRecording.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String TAG = "CameraUIFragment";

    private Animation animation;
    private ObjectAnimator animator;
    private CameraListener listener = null;

    private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();

    private GestureDetector gestureDetector;

    private enum RecordingState {RECORDING, PAUSED, IDLE}

    private CameraCallback callback;
    private int captureDelay = 0;

    private FaceData cameraController;

    private Date lastDate;
    private int collageCount = 0;
    private SimpleDateFormat dateFormat;
    private ObjectAnimator previewAnimator;
    private int zoomLevel = 0;
    private ConstraintLayout rootLayout;
    private long recordStartTime;
    private long pausedDuration;

    private RecordingState state = RecordingState.IDLE;
    private Disposable timerDisposable;
    private Disposable exitDisposable;
    private boolean beautyOn = false;

    private Disposable disposable;
    private ScaleImageView btnShot;
    private ScaleImageView btnSwitchCam;
    private ScaleImageView albumButton;
    private ScaleImageView galleryButton;
    private ScaleImageView filterButton;
    private ScaleImageView settingsButton;
    private View goneView;
    private ScaleImageView filterButton2;
    private ScaleImageView btnHome;
    private TouchableViewPager viewPager;
    private ObjectAnimator buttonAnimator;
    private CollagueIconView collageIcon;
    private VideoShutterView videoShutter;
    private boolean isVideoMode = false;
    private TextView marginText;
    private ImageView fadeImage;
    private RoundedImageView ivSaveStatus;
    private CollageView collageView;
    private ArcProgress arcProgress;
    private ObjectAnimator bottomAnimator;

    private boolean bottomHidden = false;

    private ValueAnimator fadeAnimator;

    private int pendingCount;
    private RotateTextView rotateText;
    private boolean progressHidden = false;
    private boolean animationPending;

    private View overlayView;
    private View brightnessMask;
    private FocusCirclularView focusView;
    private int maxZoom;
    private boolean zoomEnabled;
    private float targetZoom = 1.0f;
    private float savedBrightness;
    private float dimBrightness = 0.5f;
    private boolean bottomBarShown = false;
    private ObjectAnimator fadeOut;
    private ZoomView zoomView;
    private boolean guideDismissed;
    private FragmentGuide.GuideState guideListener;
    private boolean bottomBarVisible = false;
    private boolean exposureVisible = false;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator topAnimator;

    /**
     * The set is re-cloned from the live layout on every frame, so applyTo changes only the alphas
     * set here and keeps the current constraints of every other view.
     */
    private void applyButtonAlpha(ConstraintSet set, ValueAnimator valueAnimator) {
        float alpha2 = (Float) valueAnimator.getAnimatedValue();
        set.clone(rootLayout);
        if (state == RecordingState.IDLE) {
            set.setAlpha(filterButton.getId(), alpha2);
            set.setAlpha(btnHome.getId(), alpha2);
            set.setAlpha(btnSwitchCam.getId(), alpha2);
            set.setAlpha(collageIcon.getId(), alpha2);
            set.setAlpha(albumButton.getId(), alpha2);
            set.setAlpha(viewPager.getId(), alpha2);
        } else if (alpha2 < 0.4f) {
            set.setAlpha(albumButton.getId(), alpha2);
        }
        if (isVideoMode) {
            set.setAlpha(videoShutter.getId(), alpha2);
        } else {
            set.setAlpha(btnShot.getId(), alpha2);
        }
        set.setAlpha(galleryButton.getId(), alpha2);
        set.setAlpha(filterButton2.getId(), alpha2);
        set.setAlpha(settingsButton.getId(), alpha2);
        set.applyTo(rootLayout);
    }

    private void fadeInIndicator() {
        AlphaAnimator alpha2 = (AlphaAnimator) AnimationTechnique.FadeIn.getAnimator();
        alpha2.setTargetAlpha(1.0f);
        ViewAnimation.withAnimator(alpha2).duration(150L).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (CameraUIFragment.this.fadeImage != null) {
                    CameraUIFragment.this.fadeImage.setVisibility(0);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After fading in, the indicator fades out again right away in either of these two
                // cases.
                if ((CameraUIFragment.this.cameraController != null
                        && CameraConfig.previewHeight < CameraUIFragment.this.collageCount)
                        || CameraConfig.adVisible) {
                    CameraUIFragment.this.fadeOutIndicator();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).playOn(this.fadeImage);
    }

    /**
     * Saves the current window brightness and sets it to dimBrightness, 0.5 unless changed.
     * restoreBrightness writes back what was saved here, so calls should be paired.
     */
    private void raiseBrightness() {
        try {
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            savedBrightness = lp.screenBrightness;
            lp.screenBrightness = dimBrightness;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        brightnessMask.setVisibility(View.VISIBLE);
    }

    private void restoreBrightness() {
        try {
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.screenBrightness = savedBrightness;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The mask is hidden even when the window update failed.
        brightnessMask.setVisibility(View.GONE);
    }

    private FilterSettingFragment findFilterSettingFragment() {
        try {
            // Null when no fragment has that tag, or on any exception.
            return (FilterSettingFragment) this.getChildFragmentManager().findFragmentByTag(FilterSettingFragment.class.getSimpleName());
        } catch (Exception e) {
            return null;
        }
    }

    private void fadeOutIndicator() {
        // Only a VISIBLE image is faded out. At the end it becomes INVISIBLE, which keeps its
        // layout space.
        if (this.fadeImage.getVisibility() != 0) {
            return;
        } else {
            ViewAnimation.with(AnimationTechnique.FadeOut).duration(150).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (CameraUIFragment.this.fadeImage != null) {
                        CameraUIFragment.this.fadeImage.clearAnimation();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (CameraUIFragment.this.fadeImage != null) {
                        CameraUIFragment.this.fadeImage.setVisibility(4);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).playOn(this.fadeImage);
        }
    }

    private void animateViews(final boolean uiop) {
        if (rootLayout != null) {
            final ConstraintSet constraintSet = new ConstraintSet();
            // A uiop of true fades from 1 to 0 and calls hide() at the end. A uiop of false calls
            // show() at the start, so the views are visible while the alpha rises from 0 to 1.
            final ValueAnimator buttonAnim = ValueAnimator.ofFloat(new float[]{uiop ? 1.0f : 0.0f, uiop ? 0.0f : 1.0f});
            buttonAnim.setDuration(250);
            buttonAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    applyButtonAlpha(constraintSet, valueAnimator);
                }
            });
            buttonAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    if (uiop) {
                       hide();
                    }
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    super.onAnimationStart(animator);
                    if (!uiop) {
                        show();
                    }
                }
            });
            buttonAnim.start();
            return;
        }
        // Without a root layout nothing is animated. The case is only logged.
        Crashlytics.logException(new Throwable("view is null"));
    }

    private void startRecording() {
        // The state is set first, because applyButtonAlpha, run by the animations below, reads it.
        state = RecordingState.RECORDING;
        animateTopButtons(false);
        if (bottomHidden) {
            animateBottomPanel(false);
        }
        if (bottomBarShown) {
            setFilterListVisible(false);
        }
        if (bottomBarVisible) {
            setBottomBarVisible(false);
        }
        if (beautyOn) {
            setTopBarVisible(false);
        }
        if (exposureVisible) {
            setExposureBarVisible(false);
        }
        // A filter fragment still shown is removed, and the capture buttons are animated back
        // first.
        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
        }
        ZoomView zoomView2 = this.zoomView;
        if (zoomView2 != null && zoomView2.getZoomMode() == 10) {
            zoomView.setZoomMode(11);
            zoomView.invalidate();
        }
        if (focusView != null) {
            focusView.setFocusState(300);
        }
        if (marginText != null) {
            marginText.setText("00:00:00");
            recordStartTime = System.currentTimeMillis();
            pausedDuration = 0;
            // Both are created lazily once and reused by later recordings.
            if (lastDate == null) {
                lastDate = new Date();
            }
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("hh:mm:ss");
            }
            // Ticks every second on the main thread, so updateTimeText can touch views directly.
            timerDisposable = io.reactivex.j.a(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).a(new Consumer<Long>() {

                        @Override
                        public void accept(Long timeCount) throws Exception {
                            updateTimeText(timeCount);
                        }
                    });
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }
        animateViewPager(true);
    }

    private void resumeRecording() {
        state = RecordingState.RECORDING;
        // Only the start of the current segment moves. pausedDuration keeps the earlier segments,
        // so the clock resumes where it stopped.
        recordStartTime = System.currentTimeMillis();
        timerDisposable = io.reactivex.j.a(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).a(new Consumer<Long>() {

                    @Override
                    public void accept(Long timeCount) throws Exception {
                        updateTimeText(timeCount);
                    }
                });
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }
        animateFilterButtons(false);
    }

    private void pauseRecording() {
        state = RecordingState.PAUSED;
        // pausedDuration holds the recorded time of all finished segments, not time spent paused.
        // Record 10 s, pause: it becomes 10000; resume and record 5 s: the clock shows 10000 +
        // 5000 ms.
        pausedDuration += System.currentTimeMillis() - recordStartTime;
        if (!(timerDisposable == null || timerDisposable.isDisposed())) {
            timerDisposable.dispose();
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.RESUME);
        }
        // The filter buttons come back while paused and go away again on resume.
        animateFilterButtons(true);
    }

    private void fadeOutAndClear() {
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(new float[]{1.0f, 0.0f});
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ((Float) valueAnimator.getAnimatedValue()).floatValue();
            }
        });
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                removeListeners(animator);
                super.onAnimationCancel(animator);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                removeListeners(animator);
                super.onAnimationEnd(animator);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }

            // The animator drops its own listeners on end or cancel, so it holds no callbacks
            // afterwards.
            private void removeListeners(Animator animator) {
                animator.removeAllListeners();
            }
        });
        fadeAnimator.setDuration(250);
        fadeAnimator.start();
    }

    private void stopRecording() {
        state = RecordingState.IDLE;
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }
        animateViewPager(false);
        // With a pending count, the timer seconds are restored from CameraConfig.burstCount once
        // recording ends.
        if (pendingCount > 0) {
            setTimerSeconds(CameraConfig.burstCount);
        }
    }

    private void finishRecording(boolean saveFailed) {
        state = RecordingState.IDLE;
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        // The fade runs only while CameraConfig.adVisible is set.
        if (CameraConfig.adVisible) {
            fadeOutAndClear();
        }
        if (videoShutter != null) {
            videoShutter.setTouchAnimation(false);
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }
        // getString throws when the fragment is not attached. The toast is then skipped, and the
        // rest of the cleanup still runs.
        try {
            if (saveFailed) {
                showToast(true, getString(R.string.error_camera_save));
            } else {
                showToast(getString(R.string.video_saved));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        animateViewPager(false);
        if (pendingCount > 0) {
            setTimerSeconds(CameraConfig.burstCount);
        }
        animateTopButtons(true);
    }

    private void handleKeyCode(int keyCode) {
        // Codes 24, 25 and 27 act as the shutter. Code 168 zooms in and code 169 zooms out, both
        // only when zoom is enabled.
        if (keyCode == 24 || keyCode == 25 || keyCode == 27) {
            // An open guide is closed first, and that key press takes no picture.
            if (findGuideFragment() != null) {
                onBackPressed();
            } else if (isVideoMode) {
                onVideoShutterTapped();
            } else {
                dismissOverlays();
            }
        } else if (keyCode != 168) {
            if (keyCode == 169 && zoomEnabled) {
                // Each zoom-out step lowers the level by 2 with a floor of 0. From level 1 the
                // target is 0. At 0 nothing changes and no timer starts.
                targetZoom = (float) Math.max(zoomLevel - 2, 0);
                try {
                    if (((float) zoomLevel) > targetZoom) {
                        zoomLevel = (int) targetZoom;
                        zoomView.setZoomMode(10);
                        zoomView.setZoomLevel(zoomLevel);
                        zoomView.invalidate();
                        if (callback != null) {
                            callback.onZoomChanged(zoomLevel);
                        }
                        // The pending timer is disposed first, so only the latest step's 2-second
                        // timer fires. Every step restarts the countdown.
                        if (exitDisposable != null && !exitDisposable.isDisposed()) {
                            exitDisposable.dispose();
                        }
                        exitDisposable = Completable.timer(2L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        onZoomOutTimeout();
                                    }
                                });
                    }
                } catch (Exception unused) {
                }
            }
        } else if (zoomEnabled) {
            // Each zoom-in step raises the level by 2 with a cap of maxZoom. From 5 with maxZoom 6
            // the target is 6. At 6 nothing changes and no timer starts.
            targetZoom = (float) Math.min(zoomLevel + 2, maxZoom);
            try {
                if (((float) zoomLevel) < targetZoom) {
                    zoomLevel = (int) targetZoom;
                    zoomView.setZoomMode(10);
                    zoomView.setZoomLevel(zoomLevel);
                    zoomView.invalidate();
                    if (callback != null) {
                        callback.onZoomChanged(zoomLevel);
                    }
                    if (exitDisposable != null && !exitDisposable.isDisposed()) {
                        exitDisposable.dispose();
                    }
                    exitDisposable = Completable.timer(2L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new Action() {
                                @Override
                                public void run() throws Exception {
                                    onZoomInTimeout();
                                }
                            });
                }
            } catch (Exception unused2) {
            }
        }
    }

    private void onZoomInTimeout() throws Exception {
        zoomView.setZoomMode(11);
        zoomView.invalidate();
    }

    private void onZoomOutTimeout() throws Exception {
        zoomView.setZoomMode(11);
        zoomView.invalidate();
    }

    private void resetCollageState() {
        if (cameraController != null && collageView != null) {
            // The collage restarts at the first cell, and only when a controller and a collage
            // view both exist.
            collageView.setSelPosition(0);
            collageView.setVisible(true);
        }
        // A pending count shows its countdown again after the reset.
        if (pendingCount > 0) {
            showCountdown(pendingCount);
        }
        if (callback != null) {
            callback.onCollageReset();
        }
    }

    private void updateTimeText(long tick) {
        if (marginText != null && lastDate != null) {
            // The clock comes from wall time, not from the tick count, so late or dropped ticks
            // never make it drift. With pausedDuration 3,000,000 and 725,000 ms since resume,
            // total is 3,725,000 ms, which shows 01:02:05.
            long currentTimeMillis = System.currentTimeMillis() - recordStartTime;
            long total = pausedDuration + currentTimeMillis;
            lastDate.setTime(total);
            // Elapsed time shown as hours, minutes and seconds, independent of the device time zone
            long totalSeconds = total / 1000L;
            marginText.setText(String.format("%02d:%02d:%02d", Long.valueOf(totalSeconds / 3600L), Long.valueOf((totalSeconds / 60L) % 60L), Long.valueOf(totalSeconds % 60L)));
        }
    }

    private void updateProgress(ValueAnimator valueAnimator) {
        if (arcProgress != null) {
            arcProgress.setProgress(((Integer) valueAnimator.getAnimatedValue()).intValue());
        }
    }

    private void animateProgressRing(final boolean show) {
        final ConstraintSet constraintSet = new ConstraintSet();
        // Both views are forced visible before scaling, because they may be GONE from an earlier
        // hide.
        arcProgress.setVisibility(View.VISIBLE);
        ivSaveStatus.setVisibility(View.VISIBLE);
        ValueAnimator ofFloat = ValueAnimator.ofFloat(new float[]{show ? 0.0f : 1.0f, show ? 1.0f : 0.0f});
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                applyProgressScale(constraintSet, valueAnimator);
            }
        });
        ofFloat.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (show) {
                    animateProgressToTarget();
                    return;
                }
                // Progress is reset to 0 when hiding, so the next show grows from an empty ring.
                if (arcProgress != null) {
                    arcProgress.setVisibility(8);
                    arcProgress.setProgress(0);
                }
                if (ivSaveStatus != null) {
                    ivSaveStatus.setVisibility(8);
                }
            }
        });
        ofFloat.setDuration(150);
        ofFloat.start();
    }

    private void applyProgressScale(ConstraintSet constraintSet, ValueAnimator valueAnimator) {
        float floatValue = (Float) valueAnimator.getAnimatedValue();
        constraintSet.clone(rootLayout);
        constraintSet.setScaleX(arcProgress.getId(), floatValue);
        constraintSet.setScaleY(arcProgress.getId(), floatValue);
        constraintSet.setScaleX(ivSaveStatus.getId(), floatValue);
        constraintSet.setScaleY(ivSaveStatus.getId(), floatValue);
        constraintSet.applyTo(rootLayout);
    }

    private void animateProgressToTarget() {
        if (!progressHidden) {
            if (arcProgress != null) {
                // A still-running ring animation loses its listeners first, so its end callback
                // cannot hide the ring in the middle of this new run.
                if (fadeAnimator != null && fadeAnimator.isRunning()) {
                    fadeAnimator.removeAllUpdateListeners();
                    fadeAnimator.removeAllListeners();
                }
                // Runs from the current progress to captureDelay, not from 0. Repeated updates
                // therefore continue smoothly.
                fadeAnimator = ValueAnimator.ofInt(new int[]{arcProgress.getProgress(), captureDelay});
                fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        updateProgress(valueAnimator);
                    }
                });
                fadeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        // The ring hides itself only once the target is exactly 100.
                        if (captureDelay == 100) {
                            showProgressRing(false);
                        }
                    }
                });
                fadeAnimator.setDuration(200);
                fadeAnimator.start();
            }
        }
    }

    private void showProgressRing(final boolean show) {
        if (!progressHidden) {
            if (arcProgress != null) {
                // A GONE view takes no layout space. It is made INVISIBLE so it is laid out but
                // unseen before the scale animation starts.
                if (arcProgress.getVisibility() == 8) {
                    arcProgress.setVisibility(4);
                    ivSaveStatus.setVisibility(4);
                }
                // Posted so the animation starts on a later pass of the UI thread, after the
                // visibility change above has been handled.
                arcProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        animateProgressRing(show);
                    }
                });
            }
        }
    }

    protected boolean handleTouch(MotionEvent motionEvent) {
        if (isGuideShowing()) {
            if (findGuideFragment().dismiss()) {
                guideDismissed = false;
            }
            return true;
        }
        // Open panels close one per tap, in this order, and the tap is consumed. The exposure bar
        // is the exception: it falls through, so the same tap can also close the filter fragment
        // or set focus.
        if (bottomHidden) {
            animateBottomPanel(false);
            return true;
        }
        if (bottomBarShown) {
            setFilterListVisible(false);
            return true;
        }
        if (beautyOn) {
            setTopBarVisible(false);
            return true;
        }
        if (bottomBarVisible) {
            setBottomBarVisible(false);
            return true;
        }
        if (exposureVisible) {
            setExposureBarVisible(false);
        }
        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
            return true;
        }
        // Focus is set only when a callback exists, and focusView must then be non-null.
        if (callback != null) {
            focusView.setFocusState(301, (int) motionEvent.getX(), (int) motionEvent.getY());
            callback.onTouchFocus((int) motionEvent.getX(), (int) motionEvent.getY());
        }
        // Always true, so every touch is consumed here.
        return true;
    }

    private void handleMessage(Message message) {
        // Only message 112 is handled. arg1 0 hides the rotating text, and any other arg1 is the
        // count to show.
        if (message.what == 112) {
            if (message.arg1 == 0) {
                animationPending = false;
                rotateText.setVisibility(View.INVISIBLE);
            } else {
                animationPending = true;
                showCountdown(message.arg1);
                playRotateTextAnimation();
            }
        }
    }

}
