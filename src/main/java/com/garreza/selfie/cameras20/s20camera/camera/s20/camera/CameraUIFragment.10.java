package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollagueIconView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.FocusCirclularView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateTextView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.ZoomView;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";
    private SimpleDateFormat dateFormat;
    private Date lastDate;
    private Animation animation;
    private ConstraintLayout rootLayout;
    private FrameLayout frameCamera;

    private ScaleImageView btnHome;
    private ScaleImageView filterButton;
    private ScaleImageView btnSwitchCam;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView galleryButton;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton2;
    private ScaleImageView btnEffect;
    private ScaleImageView btnShot;

    private CollagueIconView collageIcon;

    private ConstraintLayout bottomPanel2;
    private ConstraintLayout greetingLayout;

    private ZoomView zoomView;
    private ImageView focusView;
    private NumberSeekbar beatSeekbar;

    private FocusCirclularView focusView2;

    private RotateTextView rotateText;
    private ScaleTextView btnTouchShot;
    private ScaleTextView btnShowResult;
    private ScaleTextView btnVignette;
    private ScaleTextView btnGrid;
    private ScaleTextView btnFlash;
    private ScaleTextView btnBrightness;
    private ScaleTextView beautyLabel;
    private ScaleTextView btnFilterSetting;
    private ScaleTextView btnSetting;

    private int maxZoom;
    private boolean animationPending;
    private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();
    private CandyFilterManager filterManager;
    private RecordingState state = RecordingState.IDLE;
    private boolean zoomEnabled;
    private boolean guideDismissed;
    private boolean bottomHidden = false;
    private boolean bottomBarShown = false;
    private boolean switchFilterGuidePending = true;
    private static final int ANIM_DURATION = 250;
    private CameraCallback callback;
    private boolean hintShown = false;
    private boolean showFilterRequested = false;
    private boolean guideShownThisSession = false;

    private float targetZoom = 1.0f;
    private int zoomLevel = 0;

    private io.reactivex.b.b_2 disposable;

    private void showGuide() {
        guideShownThisSession = true;
        getPref().edit().putBoolean("isCameraFirst", true).apply();
        final FragmentGuide guideFragment = FragmentGuide.newInstance();
        // The guide height is the display height plus the layout offset.
        guideFragment.setGuideStyle(CameraConfig.displaySize.y + CameraConfig.layoutOffsetX);
        FrameLayout guideLayout = (FrameLayout) root.findViewById(R.id.frame_guide);
        // Every finish of this guide is routed to onGuideDismissed with the fragment and its
        // container.
        guideFragment.setOnGuideFinishListener(isCrarded -> onGuideDismissed(guideFragment, guideLayout, isCrarded));
        // With no forced state, the switch-filter guide is shown until it has been finished once.
        // After that, the show-filter guide is used.
        if (guideListener == null) {
            guideFragment.setState(switchFilterGuidePending ? FragmentGuide.GuideState.CAMERA_SWITCH_FILTER : FragmentGuide.GuideState.CAMERA_SHOW_FILTER);
        } else {
            guideFragment.setState(guideListener);
        }
        if (guideLayout != null) {
            guideLayout.setVisibility(View.VISIBLE);
            // The commit is synchronous, so findGuideFragment finds the guide right after this
            // call. It is also allowed after the state has been saved.
            getChildFragmentManager().beginTransaction().replace(R.id.frame_guide, guideFragment, FragmentGuide.TAG).commitNowAllowingStateLoss();
            guideDismissed = true;
        }
    }

    private void onGuideDismissed(FragmentGuide guideFragment, FrameLayout guideLayout, boolean isCrarded) {
        if (guideFragment != null) {
            // The switch-filter guide leaves its container visible. The other guides hide it.
            if (guideFragment.getState() == FragmentGuide.GuideState.CAMERA_SWITCH_FILTER) {
                // From now on, showGuide picks CAMERA_SHOW_FILTER when no state is forced.
                switchFilterGuidePending = false;
                guideFragment.setFinishResult(false);
                if (isCrarded) {
                    dispatchGuideAction(FragmentGuide.GuideState.CAMERA_SWITCH_FILTER);
                }
            } else if (guideFragment.getState() == FragmentGuide.GuideState.CAMERA_SHOW_FILTER) {
                guideFragment.setFinishResult(false);
                guideLayout.setVisibility(View.GONE);
                if (isCrarded) {
                    dispatchGuideAction(FragmentGuide.GuideState.CAMERA_SHOW_FILTER);
                } else {
                    dispatchGuideAction(FragmentGuide.GuideState.NONE);
                }
            } else if (guideFragment.getState() == FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA) {
                guideFragment.setFinishResult(false);
                guideLayout.setVisibility(View.GONE);
                if (isCrarded) {
                    dispatchGuideAction(FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA);
                }
            }
        } else {
            guideLayout.setVisibility(View.GONE);
        }
    }

    private void dispatchGuideAction(FragmentGuide.GuideState guideState) {
        switch (guideState) {
            case CAMERA_SWITCH_FILTER:
                if (filterManager != null && findGuideFragment() != null && findGuideFragment().getState() != null) {
                    // Uses the action that onFling stored on the guide state before dismissing it:
                    // NEXT_FILTER or PREV_FILTER.
                    if (findGuideFragment().getState().getAction() == FragmentGuide.GuideState.NEXT_FILTER) {
                        filterManager.nextFilter();
                    } else if (findGuideFragment().getState().getAction() == FragmentGuide.GuideState.PREV_FILTER) {
                        filterManager.previousFilter();
                    }
                }
                break;
            case CAMERA_SHOW_FILTER:
                showFilterRequested = true;
                collapseZoom();
                break;
            case CAMERA_CHANGE_CAMERA:
                if (callback != null) {
                    callback.onCameraChangeGuide();
                }
                break;
            case NONE:
                break;
            default:
                // Any other state requests the hint at most once for this fragment instance.
                if (!hintShown) {
                    hintShown = true;
                    if (callback != null) {
                        callback.onHintRequested();
                    }
                }
                break;
        }
    }

    /**
     * Every listed view must be non-null, because animateRotation dereferences each one. The
     * degree is an absolute rotation, animated over ANIM_DURATION ms.
     */
    private void rotateAllButtons(int degree) {
        animateRotation(ANIM_DURATION, degree,
                btnHome, filterButton, btnSwitchCam, collageIcon,
                albumButton, filterButton2, btnShot, galleryButton, btnEffect,
                btnTouchShot, btnShowResult, btnVignette, btnGrid, btnFlash,
                btnBrightness, beautyLabel, btnFilterSetting, btnSetting,
                beautyButton, blingButton, rotateText, bottomPanel2, greetingLayout);
    }

    private void animateRotation(int duration, int degree, View... views) {
        for (View view : views) {
            view.animate().setDuration(duration).rotation(degree);
        }
    }

    private boolean isGuideShowing() {
        // A guide that is still fading in counts as showing, so swipes during the fade go to the
        // guide.
        return findGuideFragment() != null && (findGuideFragment().isVisible() || findGuideFragment().isFadingIn());
    }

    private FragmentGuide findGuideFragment() {
        // Any exception while looking up the guide is treated as no guide present.
        try {
            return (FragmentGuide) getChildFragmentManager().findFragmentByTag(FragmentGuide.TAG);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void showSecondGuide() {
        if (focusView2 != null) {
            focusView2.setFocusState(300);
        }
        // Runs at most once, because the flag is saved after the guide is shown. guideListener
        // stays set, so later showGuide calls reuse CAMERA_CHANGE_CAMERA.
        if (getPref() != null && !getPref().getBoolean("isCameraSecond", false)) {
            guideListener = FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA;
            showGuide();
            getPref().edit().putBoolean("isCameraSecond", true).apply();
        }
    }

    private void notifyCallbackReady() {
        if (callback != null) {
            callback.onCallbackReady();
        }
    }

    private void setBeatValue(int value) {
        Logger.e("Alex sbBeat : " + value);
        if (beatSeekbar != null) {
            beatSeekbar.setValue(value);
        }
    }

    // Horizontal swipes change the filter, vertical swipes open or close panels.
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        protected int flingThreshold = 120;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return handleTouch(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Zoom mode 10 is set while a pinch is running and is only reset to 11 200 ms after it
            // ends, so flings during a pinch or just after one are ignored.
            if (zoomView != null && zoomView.getZoomMode() == 10) {
                return false;
            }
            try {
                // The larger axis of travel decides the gesture. For example, dx = -150 and dy =
                // 40 is a left swipe, because 150 > 40 and 150 > 120.
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    // flingThreshold is a distance between the down and up points, not a velocity.
                    if (e1.getX() - e2.getX() > flingThreshold) {
                        // While the guide is up, the swipe only dismisses it. The action recorded
                        // here is later read by dispatchGuideAction, so the same swipe also moves
                        // the filter.
                        if (isGuideShowing()) {
                            if (findGuideFragment() != null && findGuideFragment().getState() != null) {
                                if (findGuideFragment().getState() == FragmentGuide.GuideState.CAMERA_SWITCH_FILTER) {
                                    findGuideFragment().setFinishResult(true);
                                }
                                findGuideFragment().getState().setAction(FragmentGuide.GuideState.NEXT_FILTER);
                                if (findGuideFragment().dismiss()) {
                                    // guideDismissed is cleared only when dismiss() reports
                                    // success.
                                    guideDismissed = false;
                                }
                            }
                            return false;
                        }
                        // Filters cannot be changed while recording.
                        if (state == RecordingState.RECORDING) {
                            return false;
                        }
                        if (bottomBarShown) {
                            setFilterListVisible(false);
                        }
                        if (bottomHidden) {
                            animateBottomPanel(false);
                        }
                        if (filterManager != null) {
                            filterManager.nextFilter();
                        }
                    } else if (e2.getX() - e1.getX() > flingThreshold) {
                        if (isGuideShowing()) {
                            if (findGuideFragment() != null && findGuideFragment().getState() != null) {
                                if (findGuideFragment().getState() == FragmentGuide.GuideState.CAMERA_SWITCH_FILTER) {
                                    findGuideFragment().setFinishResult(true);
                                }
                                findGuideFragment().getState().setAction(FragmentGuide.GuideState.PREV_FILTER);
                                if (findGuideFragment().dismiss()) {
                                    guideDismissed = false;
                                }
                            }
                            return false;
                        }
                        if (state == RecordingState.RECORDING) {
                            return false;
                        }
                        if (bottomBarShown) {
                            setFilterListVisible(false);
                        }
                        if (bottomHidden) {
                            animateBottomPanel(false);
                        }
                        if (filterManager != null) {
                            filterManager.previousFilter();
                        }
                    }
                } else {
                    // An upward swipe acts only when no filter fragment is open. It first closes
                    // an open list or hidden panel and consumes the swipe. Only a swipe with
                    // nothing to close opens the filter fragment.
                    if (e1.getY() - e2.getY() > flingThreshold) {
                        if (getFilterFragment() == null) {
                            if (isGuideShowing()) {
                                if (findGuideFragment() != null && findGuideFragment().getState() != null) {
                                    if (findGuideFragment().getState() == FragmentGuide.GuideState.CAMERA_SHOW_FILTER) {
                                        findGuideFragment().setFinishResult(true);
                                    }
                                    if (findGuideFragment().dismiss()) {
                                        guideDismissed = false;
                                    }
                                }
                                return false;
                            }
                            if (state == RecordingState.RECORDING) {
                                return false;
                            }
                            // An upward swipe is ignored while a panel animation is pending, so
                            // the panel cannot be toggled mid-animation.
                            if (animationPending) {
                                return false;
                            }
                            if (bottomBarShown) {
                                setFilterListVisible(false);
                                return true;
                            }
                            if (bottomHidden) {
                                animateBottomPanel(false);
                                return true;
                            }
                            showFilterFragment(false);
                        }
                    } else if (e2.getY() - e1.getY() > flingThreshold) {
                        // Downward swipes that start in the top 50 px are ignored.
                        if (e1.getY() < 50) {
                            return false;
                        }
                        // Back handling runs before any guide dismissal. If nothing consumed back,
                        // a cancel is notified.
                        if (!onBackPressed()) {
                            notifyCancel();
                        }

                        if (isGuideShowing()) {
                            if (findGuideFragment() != null && findGuideFragment().getState() != null) {
                                if (findGuideFragment().getState() == FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA) {
                                    findGuideFragment().setFinishResult(true);
                                }
                                if (findGuideFragment().dismiss()) {
                                    guideDismissed = false;
                                }
                            }
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            // Any exception in the handler also ends here, and the fling is reported as not
            // handled.
            return false;
        }
    }

    // Pinch zoom: steps the zoom level by 2 per scale event, bounded by maxZoom.
    private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Set by onScaleBegin. When it is false, onScale ignores every event of that pinch.
         */
        boolean scaleActive = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!scaleActive) {
                return false;
            }
            // Returning false leaves the detector's previous span unchanged, so a slow pinch still
            // counts once the total change reaches 4 px.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4)
                return false;
            if (zoomEnabled) {
                if (detector.getScaleFactor() > 1.0) {
                    // Each scale event moves the zoom by 2, clamped to [0, maxZoom]. For example,
                    // with level 9 and max 10 the level becomes 10, and the next event leaves it
                    // unchanged. The callback is told only when the level actually changes.
                    targetZoom = Math.min(zoomLevel + 2, maxZoom);
                    try {
                        if (zoomLevel < targetZoom) {
                            zoomLevel = (int) targetZoom;
                            if (callback != null) {
                                callback.setZoomLevel(zoomLevel);
                            }
                            zoomView.setZoomMode(10);
                            zoomView.setZoomLevel(zoomLevel);
                            zoomView.invalidate();
                        }
                    } catch (Exception e) {
                        return false;
                    }
                } else if (detector.getScaleFactor() < 1.0) {
                    targetZoom = Math.max(zoomLevel - 2, 0);
                    try {
                        if (zoomLevel > targetZoom) {
                            zoomLevel = (int) targetZoom;
                            if (callback != null) {
                                callback.setZoomLevel(zoomLevel);
                            }
                            zoomView.setZoomMode(10);
                            zoomView.setZoomLevel(zoomLevel);
                            zoomView.invalidate();
                        }
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // When zoom is disabled, the event is still consumed but nothing changes.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (callback != null) {
                scaleActive = callback.isZoomAllowed();
                if (scaleActive) {
                    zoomView.setZoomMode(10);
                    zoomView.invalidate();
                }
            }
            return scaleActive;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The 200 ms delay keeps mode 10 briefly, which also keeps onFling suppressed until
            // then.
            zoomView.postDelayed(() -> restoreZoomMode(), 200);
            super.onScaleEnd(detector);
        }

        private void restoreZoomMode() {
            zoomView.setZoomMode(11);
            zoomView.invalidate();
        }
    }

    private enum RecordingState {
        RECORDING, PAUSED, IDLE
    }

    private FragmentGuide.GuideState guideListener;
    private ObjectAnimator animator;
    private ObjectAnimator fadeOut;

    @Override
    public void onDestroy() {
        // The callback is cleared so that late gesture or guide events reach no host. Every use of
        // it checks for null.
        disposables.c();
        callback = null;
        super.onDestroy();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera_ui;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
