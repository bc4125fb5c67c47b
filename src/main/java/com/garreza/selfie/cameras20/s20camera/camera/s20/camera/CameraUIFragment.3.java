package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterEngine;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollagueIconView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateTextView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VerticalSeekBar;
import com.crashlytics.android.Crashlytics;
import com.jpbrothers.base.ui.ArcProgress;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.RoundedImageView;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.ui.TouchableViewPager;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.log.Logger;

import java.text.SimpleDateFormat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Camera control overlay. Taps route to the camera callback, and a long press on the shutter
 * switches to video.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String TAG = "CameraUIFragment";

    private ScaleImageView btnHome, filterButton, btnSwitchCam, btnExtra, btnShot;

    private TouchableViewPager viewPager;

    private boolean isAnimating;

    private NumberSeekbar exposureSeekBar, fineSeekBar, beatSeekbar;

    private boolean animationPending;
    private CameraCallback callback;
    private CameraListener listener = null;


    private RotateTextView rotateText;
    private ScaleTextView btnFlash, btnFilterSetting, btnGrid, beautyLabel, btnVideoCancel, btnVideoSave;
    private ImageView fadeImage;
    private TextView titleText, marginText;
    private RoundedImageView ivSaveStatus;
    private View overlayView;

    private ArcProgress arcProgress;

    private CollagueIconView collageIcon;
    private CollageView collageView;
    private ConstraintLayout rootLayout;
    private Animation animation;

    private Disposable disposable;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private boolean isBeautyMode = false;
    private SimpleDateFormat dateFormat;

    private VerticalSeekBar sbExposure;

    private CandyFilterManager filterManager;
    private ObjectAnimator fadeOut, fadeAnimator2;
    private Disposable exitDisposable;
    private View goneView;
    private int bottomOffset = 0;

    private boolean guideDismissed;
    private float filterBarHeight;
    private int previewTop;
    private FrameLayout frameCamera;

    private Intent intent;

    private boolean beautyOn = false;
    private boolean guideSuppressed = false;
    private boolean bottomBarShown=false;
    private boolean bottomHidden=false;
    private CompositeDisposable disposables = new CompositeDisposable();
    private boolean bottomBarVisible = false;
    private boolean recording = false;

    @SuppressLint("ClickableViewAccessibility")
    private void layoutControls() {
        // Without an activity, the failure is logged and no layout, seek bar or pager setup is
        // done.
        if(getActivity() == null) {
            Crashlytics.logException(new Throwable("no activity"));
            return;
        }
        ScreenLayoutManager layoutManager = ScreenLayoutManager.getInstance(getActivity());
        ConstraintSet applySet = new ConstraintSet();
        // The clone must come first, so applyTo keeps every XML constraint that is not overridden
        // below.
        applySet.clone(rootLayout);
        applySet.setVisibility(goneView.getId(), View.GONE);
        applySet.constrainHeight(overlayView.getId(), CameraConfig.controlHeight);
        applySet.constrainHeight(filterButton.getId(), (int) CameraConfig.layoutPaddingX);
        applySet.constrainHeight(btnHome.getId(), (int) CameraConfig.layoutPaddingX);
        applySet.constrainHeight(collageIcon.getId(), (int) CameraConfig.layoutPaddingX);
        applySet.constrainHeight(btnSwitchCam.getId(), (int) CameraConfig.layoutPaddingX);
        applySet.constrainHeight(btnShot.getId(), CameraConfig.buttonSize / 2);
        applySet.constrainHeight(btnVideoCancel.getId(), CameraConfig.controlHeight);
        applySet.constrainHeight(btnVideoSave.getId(), CameraConfig.controlHeight);
        applySet.constrainHeight(titleText.getId(), (int) CameraConfig.layoutPaddingX);
        // Save status and arc progress share one 34dp square. Their pivots sit at size / 2, so
        // they scale and rotate about their centre. At 3x density this is 102px with the pivot at
        // 51.
        int size = (int) layoutManager.dpToPx(34);
        applySet.constrainWidth(ivSaveStatus.getId(), size);
        applySet.constrainHeight(ivSaveStatus.getId(), size);
        applySet.constrainWidth(arcProgress.getId(), size);
        applySet.constrainHeight(arcProgress.getId(), size);
        // The rotate text uses an 80dp square, pivoted at its centre in the same way.
        int rotateSize = (int) layoutManager.dpToPx(80);
        applySet.constrainWidth(rotateText.getId(), rotateSize);
        applySet.constrainHeight(rotateText.getId(), rotateSize);
        // The bottom gap is twice bottomMenuCenterY when the header fits, otherwise one
        // buttonSize. The gone margin repeats the value so the gap holds when the anchored view is
        // gone.
        applySet.setMargin(marginText.getId(), ConstraintSet.BOTTOM, CameraConfig.isHeaderFits ? CameraConfig.bottomMenuCenterY * 2: CameraConfig.buttonSize);
        applySet.setGoneMargin(marginText.getId(), ConstraintSet.BOTTOM, CameraConfig.isHeaderFits ? CameraConfig.bottomMenuCenterY * 2: CameraConfig.buttonSize);
        applySet.setMargin(rotateText.getId(), ConstraintSet.TOP, (int) CameraConfig.layoutPaddingX);
        applySet.setTransformPivot(arcProgress.getId(), size / 2f, size / 2f);
        applySet.setTransformPivot(ivSaveStatus.getId(), size / 2f, size / 2f);
        applySet.setTransformPivot(rotateText.getId(), rotateSize / 2f, rotateSize / 2f);
        // The vertical offset is the screen height minus half a button and 126dp. For example,
        // height 2000, buttonSize 300 and 3x density give 2000 - 150 - 378 = 1472. The halving is
        // integer division, so an odd buttonSize loses a pixel.
        bottomOffset = (int) (CameraConfig.screenSize.y - CameraConfig.buttonSize/2 - layoutManager.dpToPx(126));
        // All overrides take effect together here. Constraint changes made after this line are not
        // applied.
        applySet.applyTo(rootLayout);

        collageView.setINTERVAL(0);

        sbExposure.setOnSeekBarChangeListener(exposureSeekListener);
        int value = (int)layoutManager.dpToPx(20);
        sbExposure.setThumbOffset(value);
        sbExposure.setPadding(value, 0, value, 0);
        sbExposure.setProgressAndThumb(50);

        // The resting alpha of .5f must match the value onExposureSeekTouch restores on up or
        // cancel.
        sbExposure.setAlpha(.5f);
        sbExposure.setOnTouchListener((View v, MotionEvent event) -> onExposureSeekTouch(v, event));

        beatSeekbar.setVisibility(View.VISIBLE);
        beatSeekbar.setTypeface(FontUtils.getTypeface(getContext()));
        beatSeekbar.setOnSeekBarChangeListener(beatSeekListener);
        beatSeekbar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb));
        beatSeekbar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek));
        beatSeekbar.setFontSize(layoutManager.dpToPx(11));
        beatSeekbar.setZero("OFF");
        beatSeekbar.setMagnetic(true);
        beatSeekbar.setBackgroundColor(0x77ffffff);
        beatSeekbar.setRangeColor(0xffffffff);

        fineSeekBar.setVisibility(View.VISIBLE);
        fineSeekBar.setTypeface(FontUtils.getTypeface(getContext()));
        fineSeekBar.setOnSeekBarChangeListener(beatSeekListener);
        fineSeekBar.setFontSize(40);
        fineSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb));
        fineSeekBar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek));
        fineSeekBar.setFontSize(layoutManager.dpToPx(11));
        fineSeekBar.setZero("OFF");
        fineSeekBar.setMagnetic(true);
        fineSeekBar.setBackgroundColor(0x77ffffff);
        fineSeekBar.setRangeColor(0xffffffff);

        // The side padding is the width left beside the shutter, divided by 1.93. For example,
        // (1080 - 300) / 1.93 ≈ 404px per side. With clipToPadding off, neighbouring pages stay
        // visible inside this padding.
        final int padding = (int) ((CameraConfig.screenSize.x - CameraConfig.shutterHeight) / 1.93f);
        viewPager.setPadding(padding, 0, padding, 0);
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(0);
        // The bar height is the thumb's intrinsic height plus the filter font size, both in
        // pixels.
        filterBarHeight = ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb).getIntrinsicHeight() + getResources().getDimension(R.dimen.filter_sb_font_size);
        // preview height at a 3:4 ratio minus the space left above the shutter area
        previewTop = (int) (CameraConfig.screenSize.x * 1.33333333333333) - (CameraConfig.screenSize.y - CameraConfig.buttonSize);
        Math.abs(previewTop);


        exposureSeekBar.setTypeface(FontUtils.getTypeface(getContext()));
        exposureSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        exposureSeekBar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        exposureSeekBar.setSuffix("%");
        exposureSeekBar.setMagnetic(false);
        exposureSeekBar.setRangeColor(0xffffffff);
        exposureSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // With no engine, neither the seek bar value, the engine nor the filter manager is
                // updated. The double progress is truncated to int before use.
                final FilterEngine engine = FilterEngine.FilterEngineProvider.getEngine();
                if (engine != null) {
                        exposureSeekBar.setValue((int) progress, false);
                        final int value = (int) progress;
                        engine.setIntensity(value);
                    if (filterManager != null) {
                        filterManager.setIntensity(value);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                // The filter manager is told the adjustment is finished only on release, not on
                // each progress step.
                if (filterManager != null)
                    filterManager.finishAdjust();
            }
        });

    }

    // Makes the exposure bar fully opaque while it is touched.
    private boolean onExposureSeekTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sbExposure.setAlpha(1f);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            sbExposure.setAlpha(.5f);
            return true;
        } else
            return v.performClick();
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter adapter) {
        onPreEnterAnim();

        onPostEnterAnim();
    }

    @Override
    protected void onPostEnterAnim() {
        // The super hook runs first, then the album state refresh and the callback notice. Video
        // mode is selected only when guideSuppressed is set.
        super.onPostEnterAnim();
        refreshAlbumState();

        if (callback != null) callback.onEnterComplete();

        if (guideSuppressed) selectVideoMode();

    }

    /**
     * Builds the fragment with its intent, callback and filter manager. handleZoomEvent only
     * stores the callback.
     */
    public static CameraUIFragment newInstance(Intent intent, CandyFilterManager filterManager, CameraCallback callback) {
        CameraUIFragment fragment = new CameraUIFragment();
        fragment.setIntent(intent);
        fragment.handleZoomEvent(callback);
        fragment.setFilterManager(filterManager);
        return fragment;
    }

    public CameraUIFragment setListener(CameraListener listener) {
        this.listener = listener;
        return this;
    }

    public CameraUIFragment setTouchEnabled(boolean isTouch) {
        isBeautyMode = isTouch;
        return this;
    }


    public void handleZoomEvent(CameraCallback callback) {
        this.callback = callback;
    }

    /**
     * Any open filter fragment is removed, after the capture buttons animate with false, before
     * the new manager is stored.
     */
    public void setFilterManager(CandyFilterManager filterManager) {
        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
        }
        this.filterManager = filterManager;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the shot button reacts to a long press, and it requests video mode. Returning
        // false, for a null callback or another view, leaves the long press unconsumed, so the
        // normal click can still fire on release.
        if(v == null) {
            Logger.e( "!! error");
            return false;
        }
        if (v.getId() == R.id.btn_shot) {
            if (callback != null) {
                callback.requestMode(CameraMode.VIDEO, true);
                return true;
            } else Crashlytics.logException(new Throwable("callback is null"));
        }
        return false;
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);

        // While an animation is pending or running, clicks are dropped before any other check.
        if (animationPending) return;
        if(isAnimating) return;

        if(v == null) {
            Logger.e( "!! error");
            return;
        }

        // While the guide shows, a click only tries to dismiss it and never reaches the switch
        // below. guideDismissed is reset only when dismissal succeeds.
        if(isGuideShowing()) {
            if (findGuideFragment().tryDismiss()) {
                guideDismissed = false;
            }
            return;
        }
        switch (v.getId()) {
            case R.id.btn_home:
                releaseCameraController();
                break;
            case R.id.btn_cykik:
                setBottomBarVisible(!bottomBarVisible);
                break;
            case R.id.btn_timer:
                // A missing callback is logged to Crashlytics instead of throwing. The other
                // callback buttons follow the same rule.
                if (callback != null) callback.onTimerClicked();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_vignette:
                if (callback != null) callback.onVignetteClicked();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_flash:
                if (callback != null) callback.onFlashClicked();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_grid:
                if (callback != null) callback.onGridClicked();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_random:
                if (callback != null) callback.onRandomClicked();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_beauty:
                setTopBarVisible(!beautyOn);
                break;
            case R.id.btn_touch_shot: {
                if (callback != null) callback.onTouchShotClicked();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            }
            // Without a callback, the setting button still toggles the bottom panel.
            case R.id.btn_setting:
                if (callback != null) {
                    callback.onSettingClicked();
                }
                // falls through to toggle the bottom panel
            case R.id.btn_more:
                animateBottomPanel(!bottomHidden);
                break;
            case R.id.btn_change_ratio:
                setFilterListVisible(!bottomBarShown);
                break;
            case R.id.btn_filter_setting2:
                showFilterSettings();
                break;
            case R.id.btn_filter:
                collapseZoom();
                break;

            case R.id.btn_show_result:
                if (callback != null) {
                    callback.onShowResultClicked();
                } else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.cykik_guide:
                setBottomBarVisible(true);
                break;
            case R.id.beauty_guide:
                setTopBarVisible(true);
                break;
            case R.id.filter_guide:
                showFilterSettings();
                break;
            case R.id.btn_filter_setting:
                showFilterSettings();
                break;
            case R.id.btn_album:
                finishCapture(false);
                break;
            case R.id.btn_video_cancel:
                // The side menu is shown only when not recording.
                showSideMenu(!recording);
                break;
            case R.id.btn_switch_cam:
                notifyCancel();
                break;
            case R.id.btn_sticker:
                notifyRecording(false);
                break;
            // These ids come from the engine library's resources, not this app's R.
            case com.jpbrothers.android.engine.R.id.btn_ok:
                // While recording, the side menu is closed before the top buttons animate back and
                // the callback is told.
                if(recording) {
                    showSideMenu(false);
                }
                animateTopButtons(true);
                if (callback != null) {
                    callback.onOkClicked();
                } else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_video_save:
                if (callback != null) {
                    callback.onVideoSaveClicked();
                } else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_video_shot:
                onVideoShutterTapped();
                break;
            case R.id.frame_container:
                if (recording) {
                    showSideMenu(false);
                }
                break;
            // Here a shot tap only dismisses overlays.
            case R.id.btn_shot:

                dismissOverlays();

                break;
            case com.jpbrothers.android.engine.R.id.btn_agree:
                notifyCallbackReady();
                break;
            case R.id.btn_brightness:
                if (callback != null) {
                    callback.onBrightnessClicked();
                } else Crashlytics.logException(new Throwable("callback is null"));
                break;
        }
    }

    private enum RecordingState {
        RECORDING,
        PAUSED,
        IDLE
    }

}
