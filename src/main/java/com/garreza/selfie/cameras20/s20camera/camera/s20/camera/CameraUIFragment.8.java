package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui.FilterFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.GalleryLoader;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollagueIconView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateTextView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.ZoomView;
import com.crashlytics.android.Crashlytics;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.ui.TouchableViewPager;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.c_2;
import io.reactivex.d_2;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";

    private AnimatorSet countdownAnimatorSet;
    private AnimatorSet delayedAnimatorSet;
    private ObjectAnimator bottomAnimator;
    private ObjectAnimator previewAnimator;
    private ObjectAnimator alphaAnimator;
    private ObjectAnimator buttonAnimator;
    private ObjectAnimator fadeOut;
    private ObjectAnimator fadeAnimator2;
    private ObjectAnimator greetingAnimator;
    private ConstraintLayout greetingLayout;
    private ObjectAnimator pulseAnimator;
    private ConstraintLayout bottomPanel2;
    private Animation animation;
    private ScaleTextView btnFlash;
    private ScaleTextView btnShowResult;
    private ScaleImageView filterButton2;
    private ScaleTextView btnTouchShot;
    private ValueAnimator fadeAnimator;
    private NumberSeekbar exposureSeekBar;
    private CandyFilterManager filterManager;
    private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();
    private TextView greetingText;
    private TextView shotModeTitle;
    private TextView shotModeSubtitle;
    private boolean animationPending;
    private boolean beautyGuideShown = false;
    private boolean beautyOn = false;
    private boolean bottomBarVisible = false;
    private boolean cykikGuideShown = false;
    private boolean filterActive;
    private boolean filterSettingGuideShown = false;
    private boolean guideSuppressed = false;
    private io.reactivex.b.b_2 disposable;
    private int photoCount;
    private ScaleImageView ratioButton;
    private boolean isWhiteTheme = false;
    private ScaleImageView albumButton;
    private ScaleImageView blingButton;
    private TouchableViewPager viewPager;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private FragmentGuide.GuideListener guideListener;
    private CameraListener listener = null;
    private boolean isRecording = false;

    private enum RecordingState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private void showFrontFlashNoti() {
        // Shown only on API 26 and above, and only while the "front_flash_noti" preference is
        // true; the default is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPref().getBoolean("front_flash_noti", true)) {
            FrontFlashNotiFragment fragment = FrontFlashNotiFragment.newInstance();
            fragment.setDismissListener(view -> dismissFrontFlashNoti(fragment, view));
            // commitAllowingStateLoss lets this run after the state has been saved without
            // throwing.
            getChildFragmentManager().beginTransaction().replace(R.id.frame_noti, fragment, FrontFlashNotiFragment.class.getSimpleName()).commitAllowingStateLoss();
        }
    }

    private static void dismissFrontFlashNoti(FrontFlashNotiFragment fragment, View view) {
        fragment.remove();
    }

    private FrontFlashNotiFragment getFrontFlashNotiFragment() {
        return (FrontFlashNotiFragment) getChildFragmentManager().findFragmentByTag(FrontFlashNotiFragment.class.getSimpleName());
    }

    /**
     * Fade in and scale 0.8 → 1.1 → 1.0 over 350 ms. When animationPending is set at the end, it
     * waits 300 ms, then fades out while growing 1.0 → 1.1 over another 350 ms. The animators are
     * created once and bound to rotateText as it was then; only the set is new on each call.
     */
    private void playRotateTextAnimation() {
        countdownAnimatorSet = new AnimatorSet();
        if (fadeAnimator2 == null)
            fadeAnimator2 = ObjectAnimator.ofFloat(rotateText, "alpha", 0f, 1f);
        if (fadeOut == null)
            fadeOut = ObjectAnimator.ofFloat(rotateText, "alpha", 1f, 0f);
        if (alphaAnimator == null)
            alphaAnimator = ObjectAnimator.ofFloat(rotateText, "scaleX", 0.8f, 1.1F, 1.0F);
        if (buttonAnimator == null)
            buttonAnimator = ObjectAnimator.ofFloat(rotateText, "scaleY", 0.8f, 1.1F, 1.0F);
        if (previewAnimator == null)
            previewAnimator = ObjectAnimator.ofFloat(rotateText, "scaleX", 1.0F, 1.1F);
        if (bottomAnimator == null)
            bottomAnimator = ObjectAnimator.ofFloat(rotateText, "scaleY", 1.0F, 1.1F);
        countdownAnimatorSet.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator arg1) {
            }

            public void onAnimationEnd(Animator arg4) {
                if (animationPending) {
                    delayedAnimatorSet = new AnimatorSet();
                    delayedAnimatorSet.setDuration(350L).playTogether(fadeOut, previewAnimator, bottomAnimator);
                    delayedAnimatorSet.setStartDelay(300L);
                    delayedAnimatorSet.start();
                }
            }

            public void onAnimationRepeat(Animator arg1) {
            }

            public void onAnimationStart(Animator arg1) {
            }
        });
        countdownAnimatorSet.setDuration(350L).playTogether(fadeAnimator2, alphaAnimator, buttonAnimator);
        countdownAnimatorSet.start();
    }

    /**
     * Full opacity marks continuous shot as on and 0.4 as off. The toast appears only when the
     * change did not come from a long click.
     */
    private void updateConshotButton(boolean useLongClick, boolean isConshotOn) {
        if (isConshotOn) {
                btnShowResult.setAlpha(1.0f);
        } else {
            btnShowResult.setAlpha(0.4f);
        }
        if(!useLongClick){
            showToast(getString(isConshotOn ? R.string.camera_conshot_off : R.string.camera_conshot));

        }
    }

    private void updateItemSelection(FlashMode flashMode, boolean longPressed, boolean flashEnabled) {
        // A non-null tag on btnFlash records that the flash mode was set by a long press; a normal
        // press clears it.
        if(longPressed){
            if(btnFlash != null)
                btnFlash.setTag(new Object());
        }else{
            if (btnFlash != null && getActivity() != null) {
                btnFlash.setTag(null);
            }
        }
        updateFlashIcon(flashMode, flashEnabled);
    }

    /**
     * Closes any open bars, labels and guides first, then shows the chosen filter's strength and
     * name.
     */
    public void onFilterSelected(final CandyFilter filter){
        if(bottomBarVisible)
            setBottomBarVisible(false);
        if(beautyOn)
            setTopBarVisible(false);
        if(cykikGuideShown)
            setFlashLabelVisible(false);
        if(filterSettingGuideShown)
            setRatioLabelVisible(false);
        if(beautyGuideShown)
            setTimerLabelVisible(false);
        if(exposureSeekBar != null){
            exposureSeekBar.setValue(filter.getStrength());
        }

        showShotModeTitle(filter.getName(), filter.getSubName());
    }

    private void setTextAlpha(boolean useLongClick) {
        if (btnTouchShot != null) {
                if(useLongClick){
                    btnTouchShot.setAlpha(1.0f);
                }else{
                    btnTouchShot.setAlpha(0.4f);
                }
        }
    }

    private void setCollageData(@Nullable FaceData faceData) {
            if(faceData != null){
                int collageIconSize = (int) ScreenLayoutManager.getInstance(getActivity()).toPixels(52.0F);
                collageIcon.setCollague(faceData, collageIconSize, 0, 0);
            }else{
                collageIcon.setCollague(null, 0, 0, 0);

                if(listener == CameraListener.PIC_1X1){
                    collageIcon.setImageResource(R.drawable.camera_btn_ratio_1x1);
                    if(collageListener != null)
                        collageListener.setSelection(2);
                }else if(listener == CameraListener.PIC_4X3){
                    collageIcon.setImageResource(R.drawable.camera_btn_ratio_3x4);
                    if(collageListener != null)
                        collageListener.setSelection(1);
                }else if(listener == CameraListener.PIC_FULL){
                    collageIcon.setImageResource(R.drawable.camera_btn_ratio_full);
                    if(collageListener != null)
                        collageListener.setSelection(0);
                }

            }

        // Remember whether the collage changed before storing the new one
        boolean collageChanged = cameraController != faceData;
        cameraController = faceData;

        if(cameraController != null){
            // collageCount bounds the selection index used in handleCollageEvent; with no collage
            // it is 0, so no index is accepted.
            collageCount = cameraController.rects.size();
        }else{
            collageCount = 0;
        }

        if(collageChanged){
            if(viewPager != null)
                viewPager.setVisibility(isRecording || (guideSuppressed || cameraController != null) ? View.GONE : View.VISIBLE);
        }

        ScreenLayoutManager layout = ScreenLayoutManager.getInstance(getActivity());
            if(faceData != null) {
                collageView.setCollague(faceData, (int) layout.toPixels(54.0F));
                collageView.setVisible(true);
                collageView.setVisibility(View.VISIBLE);
                // Recording or suppressed guides leave the pager as it is, whatever the collage
                // state.
                if (!isRecording && (!guideSuppressed)) {
                    if(viewPager != null)
                        viewPager.setVisibility(View.GONE);
                }
            } else {
                collageView.setVisibility(View.GONE);
                if (!isRecording && (!guideSuppressed)) {
                    if(viewPager != null)
                        viewPager.setVisibility(View.VISIBLE);
                }
            }
    }

    private void handleCollageEvent(CameraEvents.SizeChange event) {
            // Only indices below collageCount are applied, so an out-of-range position never
            // reaches the view.
            if(event.getHeight() < collageCount) {
                if (collageView != null) {
                    collageView.setSelPosition(event.getHeight());
                    collageView.invalidate();
                }
            }

        // RESET ends the capture sequence and re-applies the current collage to restore the views.
        // Every other stage counts a taken shot.
        if(event.getStage() == CaptureStage.RESET){
            isCapturing = false;
            animateTopButtons(true);
            setCollageData(cameraController);
        }else{

            // With CameraConfig.isSwapped set, each shot adds 2 to photoCount instead of 1.
            if(CameraConfig.isSwapped){
                photoCount++;
            }
            photoCount++;
            setAlbumButtonState(true);

            if(event.getStage() == CaptureStage.LAST){
                isCapturing = true;
                animateTopButtons(true);
            }else if(event.getStage() == CaptureStage.FIRST){
                animateTopButtons(false);
            }
        }
    }

    private boolean isVideoMode = false;

    private void refreshAlbumState() {
        // Skipped while recording, while guides are suppressed, or without both storage
        // permissions; the album icon then keeps its current state.
        if (isRecording || (guideSuppressed || !checkPermissionOnly(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})))
            return;
        // queryNewMediaCount does the counting; onComplete only reads the fields it set. Errors
        // are ignored and leave the icon unchanged.
        io.reactivex.b_2.a(emitter -> queryNewMediaCount(emitter)).b(io.reactivex.g.a_2.b()).a(io.reactivex.a.b.a_2.a()).a(new d_2() {
            public void onComplete() {
                Logger.e("get album new data update ui newPhoto : " + CameraUIFragment.this.photoCount + " newVideo : " + CameraUIFragment.this.newVideoCount);
                // In photo mode only new photos light the icon; in video mode only new videos do.
                // This never clears the "new" state.
                if (CameraUIFragment.this.photoCount <= 0 || CameraUIFragment.this.isVideoMode) {
                    if (CameraUIFragment.this.newVideoCount > 0 && CameraUIFragment.this.isVideoMode) {
                        CameraUIFragment.this.setAlbumButtonState(true);
                    }
                } else {
                    CameraUIFragment.this.setAlbumButtonState(true);
                }
            }

            public void onError(Throwable arg1) {
            }

            public void onSubscribe(io.reactivex.b.b_2 d) {
            }
        });
    }

    private int newVideoCount;
    private boolean isCapturing;
    private CollageView collageView;
    private int collageCount = 0;
    private RatioListAdapter collageListener;
    private FaceData cameraController;
    private RotateTextView rotateText;
    private CollagueIconView collageIcon;

    /**
     * Fills photoCount and newVideoCount with the number of items added since the last saved
     * capture time for each kind. When no time is saved, it falls back to "defDate2" and, failing
     * that, stores the current time in seconds, e.g. 1234567 ms becomes 1234. The first run
     * therefore counts nothing and later runs count from that moment.
     */
    private void queryNewMediaCount(c_2 emitter) throws Exception {
        if (getPref() != null) {
            Logger.e("get album new data start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            long lastImageCaptureDate = getPref().getLong("lastImageDate2", -1L);
            long lastVideoCaptureDate = getPref().getLong("lastVideoDate2", -1L);
            if (lastImageCaptureDate == -1L) {
                lastImageCaptureDate = getPref().getLong("defDate2", -1L);
                if (lastImageCaptureDate == -1L) {
                    // Both branches share "defDate2", so once the image branch has stored it, the
                    // video branch reads the same value instead of writing a second one.
                    lastImageCaptureDate = System.currentTimeMillis() / 1000L;
                    getPref().edit().putLong("defDate2", lastImageCaptureDate).apply();
                }
            }
            if (lastVideoCaptureDate == -1L) {
                lastVideoCaptureDate = getPref().getLong("defDate2", -1L);
                if (lastVideoCaptureDate == -1L) {
                    lastVideoCaptureDate = System.currentTimeMillis() / 1000L;
                    getPref().edit().putLong("defDate2", lastVideoCaptureDate).apply();
                }
            }
            this.photoCount = GalleryLoader.countSince(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastImageCaptureDate);
            this.newVideoCount = GalleryLoader.countSince(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, lastVideoCaptureDate);
        }
        // Completion is signalled even when getPref() is null, so onComplete still runs and reads
        // whatever counts the fields already hold.
        emitter.e_();
    }

    private void playGreetingAnimation(boolean hello) {
        if (greetingLayout == null) return;
        if (hello) {
            if (greetingText != null) greetingText.setText("Hello, ");
        } else {
            if (greetingText != null) greetingText.setText("Bye, ");
        }
        if (bottomPanel2 != null && bottomPanel2.getAnimation() != null) {
            bottomPanel2.clearAnimation();
        }
        if (greetingAnimator == null) {
            greetingLayout.setVisibility(View.VISIBLE);
            // Five alpha values give four equal 250 ms segments over 1000 ms: rise to 1, hold for
            // 500 ms, then fade to 0. The starting alpha is captured only when the animator is
            // first built.
            greetingAnimator = ObjectAnimator.ofFloat(greetingLayout, View.ALPHA,
                    greetingLayout.getAlpha(), 1f, 1f, 1f, 0f);
            greetingAnimator.setDuration(1000);
            greetingAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    super.onAnimationEnd(animation);
                    // The layout is hidden after the fade so it stops taking space and touches
                    // once invisible.
                    if (greetingLayout != null) {
                        greetingLayout.setVisibility(View.GONE);
                    }
                }
            });
            greetingAnimator.start();
        } else {
            greetingLayout.setVisibility(View.VISIBLE);
            greetingAnimator.start();
        }
    }

    private boolean isShotModeShown = false;

    private void showShotModeTitle(String title, String modeName) {
        shotModeTitle.setText(title);
        if (modeName != null && !modeName.isEmpty()) {
            shotModeSubtitle.setText("(" + modeName + ")");
            shotModeSubtitle.setVisibility(View.VISIBLE);
        } else {
            shotModeSubtitle.setVisibility(View.GONE);
        }
        if (pulseAnimator == null) {
            // Same 1000 ms curve as the greeting: reach full opacity, hold, then fade out, after
            // which the panel is hidden.
            pulseAnimator = ObjectAnimator.ofFloat(bottomPanel2, View.ALPHA,
                    bottomPanel2.getAlpha(), 1f, 1f, 1f, 0f);
            pulseAnimator.setDuration(1000);
            pulseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    super.onAnimationEnd(animation);
                    if (bottomPanel2 != null) {
                        bottomPanel2.setVisibility(View.GONE);
                    }
                }
            });
        } else if (pulseAnimator.isRunning()) {
            pulseAnimator.cancel();
        }
        bottomPanel2.setVisibility(View.VISIBLE);
        pulseAnimator.start();
    }

    private void showShotModeIndicator() {
        if (bottomPanel2 == null) return;
        if (shotModeTitle != null) shotModeTitle.setText(isVideoMode ? R.string.camera_shot_mode_video : R.string.camera_shot_mode_photo);
        if (shotModeSubtitle != null) shotModeSubtitle.setVisibility(View.GONE);
        // Alpha is reset because an earlier pulse may have left the panel at 0.
        bottomPanel2.setAlpha(1f);
        bottomPanel2.setVisibility(View.VISIBLE);
        isShotModeShown = true;
        // Cancelling and clearing first makes the view animation restart from its beginning
        // instead of continuing a running one.
        animation.cancel();
        bottomPanel2.clearAnimation();
        bottomPanel2.startAnimation(animation);
    }

    private boolean albumHasNew = false;

    /**
     * The "new" and plain album icons each come in a white and a black variant that follows
     * isWhiteTheme.
     */
    private void setAlbumButtonState(boolean isNew) {
        albumHasNew = isNew;
        if (albumButton != null) {
            if (albumHasNew) {
                albumButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_album_w_new : R.drawable.camera_btn_album_b_new);
            } else {
                albumButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_album_w : R.drawable.camera_btn_album_b);
            }
        }
    }

    private void setBlingButtonState(boolean blingActive) {
        if (blingButton == null) return;
        if (blingActive) {
            blingButton.setImageResource(R.drawable.camera_btn_bling_on);
        } else {
            // 1:1 and 4:3 use the dark "off" icon, full screen uses the light one.
            switch (listener) {
                case PIC_1X1:
                case PIC_4X3:
                    blingButton.setImageResource(R.drawable.camera_btn_bling_off_b);
                    break;
                case PIC_FULL:
                    blingButton.setImageResource(R.drawable.camera_btn_bling_off_w);
                    break;
            }
        }
    }

    private int maxZoom;
    private boolean zoomEnabled;
    private float targetZoom = 1.0F;
    private int zoomLevel = 0;
    private ZoomView zoomView;

    /**
     * A reported maximum of 0 leaves all zoom state, including zoomEnabled, as it was. Otherwise
     * zoom restarts at level 0 and factor 1.0.
     */
    private void handleZoomEvent(CameraEvents.ErrorCode event) {
        maxZoom = event.getCode();
        if (maxZoom != 0) {
            zoomEnabled = true;
            targetZoom = 1.0F;
            zoomLevel = 0;
            if (zoomView != null) {
                zoomView.setMaxZoom(maxZoom);
                zoomView.setMaxRectSize(CameraConfig.maxRectSize.x);
                zoomView.setZoomLevel(zoomLevel);
            }
        }
    }

    private void setFilterButtonState(boolean showNew) {
        filterActive = showNew;
        if (filterButton2 != null) {
            if (filterActive) {
                filterButton2.setImageResource(isWhiteTheme ? R.drawable.camera_btn_filter_w_new : R.drawable.camera_btn_filter_b_new);
            } else {
                filterButton2.setImageResource(isWhiteTheme ? R.drawable.camera_btn_filter_w : R.drawable.camera_btn_filter_b);
            }
        }
    }

    /**
     * Only one filter panel at a time; a second call while it is attached does nothing.
     */
    private void showFilterFragment(boolean isCaptureMode) {
        if (getFilterFragment() != null) {
            return;
        }
        // An analytics failure is only reported and never stops the panel from opening.
        try {
            Analytics.getInstance(getContext()).logEvent("filter_click", Analytics.EventParam.ACTION, "click_source", "camera");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        animateCaptureButtons(true);
        getChildFragmentManager().beginTransaction().replace(
                R.id.frame_filter,
                FilterFragment.Companion.newInstance(filterManager, new FilterFragment.FilterCallback() {
                                                         @Override
                                                         public void onClose() {
                                                             showToast(getString(R.string.filter_favor_explain_way));
                                                         }

                                                         @Override
                                                         public void onNoFilters() {
                                                             showToast(true, getString(R.string.problem_retry));
                                                             // When no filters are available, the capture buttons
                                                             // come back and the panel removes itself.
                                                             final FilterFragment fragment = getFilterFragment();
                                                             if (fragment != null) {
                                                                 animateCaptureButtons(false);
                                                                 fragment.remove();
                                                             }
                                                         }

                                                         @Override
                                                         public void onRefresh() {

                                                         }
                                                     }, listener == CameraListener.PIC_FULL
                ), "FilterFragment").
                commitNowAllowingStateLoss();
        setExposureBarVisible(true);
    }

    @Nullable
    private FilterFragment getFilterFragment() {
        // Any lookup failure is treated as "no panel shown".
        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("FilterFragment");
        } catch (Exception e) {
            return null;
        }
    }

}
