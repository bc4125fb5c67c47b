package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateTextView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.ZoomView;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.ui.TouchableViewPager;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";

    private enum RecordingState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private ConstraintLayout rootLayout;
    private FrameLayout frameCamera;
    private View layoutTouch;
    private ScaleImageView btnHome, filterButton, btnSwitchCam;
    private ScaleImageView albumButton, beautyButton, galleryButton, blingButton, filterButton2, randomButton, addFilterButton;
    private TextView marginText;
    private ZoomView zoomView;
    private NumberSeekbar fineSeekBar;
    private RotateTextView rotateText;
    private ScaleTextView btnShowResult, btnVignette, btnGrid, btnFlash, beautyLabel;
    private ScaleTextView btnVideoCancel, btnVideoSave;
    private TouchableViewPager viewPager;
    private RecyclerView filterList;
    private VideoShutterView videoShutter;

    private RatioListAdapter collageListener;
    private CameraPagerAdapter effectsController;
    private FaceData cameraController;


    private ObjectAnimator pulseAnimator;
    private ValueAnimator fadeAnimator;


    private Disposable disposable, timerDisposable;
    private AnimatorSet countdownAnimatorSet, delayedAnimatorSet;
    private ObjectAnimator alphaAnimator, bottomAnimator;
    private ObjectAnimator fadeAnimator2, fadeOut;


    private CandyFilterManager filterManager;

    private boolean exposureHidden = false;
    private boolean filterActive;
    private boolean timerCounting;
    private boolean timerShotPending;

    /**
     * Whether the exposure bar is hidden is looked up by the new face data key before the face
     * data itself is applied.
     */
    private void onCameraConfigChanged(CameraEvents.FaceDataChanged evt) throws Exception {
        exposureHidden = filterManager.isExposureHidden(evt.getFaceData().getKey());
        setExposureBarVisible(!exposureHidden);
        setFaceData(evt.getFaceData());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Zeroing the fine seek bar and switching bling off only happen when the seek bar exists.
        // If it was never bound, blingEnabled keeps its value across the pause.
        if (fineSeekBar != null) {
            fineSeekBar.setValue(0.0);
            blingEnabled = false;
            setBlingButtonState(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        eventDisposables.c();
    }

    private int pendingCount;

    // state 4 puts the video shutter into its pause mode
    private void onVideoStateChanged(int state) {
        // Any other state leaves the shutter as it is.
        if (state == 4) {
            if (videoShutter != null) {
                videoShutter.setTouchAnimation(true);
                videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
            }
        }
    }


    /**
     * 0.4 alpha is the dimmed "off" look used by the toggle buttons throughout this screen.
     */
    private void setModeButtonActive(final boolean b) {
        if (btnVignette != null) {
            if (b) {
                btnVignette.setAlpha(1.0f);
            } else {
                btnVignette.setAlpha(0.4f);
            }
        }
    }


    /**
     * Only 0, 1 and -1 are handled, and any other value leaves the icon unchanged. -1 shows the
     * plain grid icon dimmed to 0.4 alpha.
     */
    private void updateGridIcon(final int gridOff) {
        if (getContext() == null) {
            return;
        }
        final Context context = getContext();
        switch (gridOff) {
            case 0: {
                if (btnGrid != null) {
                    btnGrid.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid),
                            null,
                            null
                    );
                    btnGrid.setAlpha(1f);
                }
                break;
            }
            case 1: {
                if (btnGrid != null) {
                    btnGrid.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid_circle),
                            null,
                            null
                    );
                    btnGrid.setAlpha(1f);
                }
                break;
            }
            case -1: {
                if (btnGrid != null) {
                    btnGrid.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid),
                            null,
                            null
                    );
                    btnGrid.setAlpha(0.4f);
                }
                break;
            }
        }
    }

    /**
     * isNoti is only read for TORCH. Flash modes not listed here leave the icon unchanged, and OFF
     * is the only one shown dimmed.
     */
    private void updateFlashIcon(final FlashMode flashMode, boolean isNoti) {
        if (getContext() == null) {
            return;
        }
        final Context context = getContext();
        if (btnFlash != null) {
            switch (flashMode) {
                case OFF:
                    btnFlash.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_flash),
                            null,
                            null
                    );
                    btnFlash.setAlpha(0.4f);
                    break;
                case AUTO:
                    btnFlash.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_auto),
                            null,
                            null
                    );
                    btnFlash.setAlpha(1f);
                    break;
                case TORCH:
                    if (isNoti) {
                        showFrontFlashNoti();
                    }
                    btnFlash.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_torch),
                            null,
                            null
                    );
                    btnFlash.setAlpha(1f);
                    break;
            }
        }
    }

    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable eventDisposables = new CompositeDisposable();


    private boolean isVideoMode = false;


    private int photoCount;
    private int newVideoCount;


    private void onShotTaken(final int id, ArrayList<String> orgPaths, ArrayList<String> galleryPaths, boolean success) {
        if (id == 11) {
            boolean marginShown = CameraConfig.marginShown;
            // Swapped captures count as two photos, so the counter drops by 2 instead of 1. The
            // album badge only stays on while the count is above zero.
            photoCount -= CameraConfig.isSwapped ? 2 : 1;
            setAlbumButtonState(photoCount > 0);
            animateTopButtons(true);
        }
    }

    private boolean albumHasNew = false;


    private boolean blingEnabled = false;


    private int bottomOffset = 0;

    /**
     * Tapping a page scrolls the pager to it with smooth scrolling.
     */
    private final CameraPageFragment.PageClickListener pageClickListener = new CameraPageFragment.PageClickListener() {
        @Override
        public void onPageClick(int position) {
            if (viewPager != null) {
                viewPager.setCurrentItem(position, true);
            }
        }
    };

    /**
     * Builds a fresh list of shot-mode pages on every call, each wired to the shared page click
     * listener.
     */
    private List<CameraPageFragment> buildFilterItems() {
        return new DefaultShotModeFactory().createModes(getActivity(), pageClickListener);
    }


    /**
     * Runs only the most recently pushed action and discards it. An empty stack does nothing.
     */
    private void runPendingAction(final Stack<Runnable> stack) {
        if (stack.size() > 0) {
            stack.pop().run();
        }
    }


    private void applyCaptureType(final CameraMode mode, final boolean b) {
        // The exposure bar and any open filter fragment are closed before the mode changes, so
        // neither stays on screen over the new mode.
        if (exposureVisible) {
            setExposureBarVisible(false);
        }

        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
        }

        // This is an assignment, not a comparison. It records the mode in isVideoMode, and
        // everything below, including the pager page and the delayed shutter, reads that field.
        if (isVideoMode = (mode == CameraMode.VIDEO)) {
            if (cameraController != null) {
                setFaceData(null);
            }
            // Video mode keys the album badge on newVideoCount and photo mode keys it on
            // photoCount, so switching modes can change the badge.
            setAlbumButtonState(newVideoCount > 0);
            CameraConfig.isTransparentBar = false;
            if (btnShowResult != null) {
                btnShowResult.setButtonEnabled(false);
                btnShowResult.setAlpha(0.4f);
            }
        } else {
            setAlbumButtonState(photoCount > 0);
            // Photo mode reads the transparent-bar setting from the "isPreviewPicture2"
            // preference, defaulting to false. Video mode always forces it off and disables the
            // result button.
            CameraConfig.isTransparentBar = getPref().getBoolean("isPreviewPicture2", false);
            if (btnShowResult != null) {
                if (CameraConfig.isTransparentBar) {
                    btnShowResult.setAlpha(1f);
                } else {
                    btnShowResult.setAlpha(0.4f);
                }
                btnShowResult.setButtonEnabled(true);
            }
        }

        // Page 1 is the video page and page 0 is the photo page. viewPager, rootLayout and
        // filterList are used here without a null check, so they must already be bound.
        viewPager.setCurrentItem(isVideoMode ? 1 : 0);
        final ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        // A width of 0 in ConstraintSet means match-constraint. The filter list stretches between
        // its constraints for photos and wraps its content for video.
        set.constrainWidth(
                filterList.getId(),
                isVideoMode ? ConstraintSet.WRAP_CONTENT : 0);
        set.applyTo(rootLayout);


        setVideoShutterVisible(isVideoMode);
        if (collageListener != null) {
            collageListener.setCollageMode(isVideoMode ? RatioListAdapter.CollageMode.excludeCollage : RatioListAdapter.CollageMode.includeCollage);
        }

        if (b) {
            // The shutter fires 300 ms later on the main thread. The handle replaces whatever
            // disposable was stored before.
            disposable = Completable.timer(300L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(()->{
                        onShutterClick();
            });
        } else {
            showShotModeIndicator();
        }
    }

    /**
     * In video mode the shutter drives recording, and in photo mode it dismisses the overlays.
     */
    private void onShutterClick() throws Exception {
        if (isVideoMode) {
            onVideoShutterTapped();
        } else {
            dismissOverlays();
        }
    }


    private boolean exposureVisible = false, lightUi = false, isWhiteTheme = false;
    private CameraListener listener = null;

    private void applyPictureRatio(final CameraListener pictureRatio, final FaceData cameraController) {
        final CameraListener prevRatio = this.listener;
        this.listener = pictureRatio;
        // A null ratio is still stored in the field, but none of the layout or icons are updated.
        if (pictureRatio != null) {
            // lightUi picks the white or black variants of the top buttons, and isWhiteTheme picks
            // them for the rest. Only PIC_FULL turns both on, and PIC_1X1 leaves both off.
            switch (pictureRatio) {
                case PIC_1X1:
                    lightUi = false;
                    isWhiteTheme = false;
                    break;
                case PIC_4X3:
                    lightUi = true;
                    isWhiteTheme = false;
                    break;
                case PIC_FULL:
                    lightUi = true;
                    isWhiteTheme = true;
                    break;
                default:
                    break;
            }

            setFaceData(cameraController);

            final ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            double height = CameraConfig.previewSize.x;
            // Scales the preview width by the chosen aspect ratio, and square frames get the extra
            // layout padding. With previewSize.x = 1080, PIC_4X3 gives 1080 * 1.33333333333333 ≈
            // 1439.99, which truncates to 1439. PIC_FULL gives 1920 and PIC_1X1 gives 1080 + (int)
            // layoutPaddingX.
            height *= (pictureRatio == CameraListener.PIC_FULL) ? 1.77777777777778 : ((pictureRatio == CameraListener.PIC_4X3) ? 1.33333333333333 : 1.0);
            final int ratioHeight = ((int) height) + ((pictureRatio == CameraListener.PIC_1X1) ? ((int) CameraConfig.layoutPaddingX) : 0);
            // The height is capped at bottomOffset. bottomOffset starts at 0, and ConstraintSet
            // reads a size of 0 as match-constraint. So until bottomOffset is set, any positive
            // ratio height becomes a match-constraint frame.
            set.constrainHeight(
                    frameCamera.getId(),
                    (ratioHeight > bottomOffset) ?
                            bottomOffset :
                            ratioHeight);
            set.applyTo(rootLayout);

            if (filterButton != null) {
                filterButton.setImageResource(lightUi ? R.drawable.camera_btn_more_w : R.drawable.camera_btn_more_b);
            }
            if (btnHome != null) {
                btnHome.setImageResource(lightUi ? R.drawable.camera_btn_main_w : R.drawable.camera_btn_main_b);
            }
            if (btnSwitchCam != null) {
                btnSwitchCam.setImageResource(lightUi ? R.drawable.camera_btn_switch_w : R.drawable.camera_btn_switch_b);
            }
            if (albumButton != null) {
                if (albumHasNew) {
                    albumButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_album_w_new : R.drawable.camera_btn_album_b_new);
                } else {
                    albumButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_album_w : R.drawable.camera_btn_album_b);
                }
            }
            if (galleryButton != null) {
                galleryButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_sticker_w : R.drawable.camera_btn_sticker_b);
            }
            if (filterButton2 != null) {
                filterButton2.setImageResource(isWhiteTheme ? R.drawable.camera_btn_filter_w : R.drawable.camera_btn_filter_b);
            }
            if (randomButton != null) {
                randomButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_random_w : R.drawable.camera_btn_random_b);
            }
            if (beautyButton != null) {
                beautyButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_beauty_w : R.drawable.camera_btn_beauty_b);
            }
            if (addFilterButton != null) {
                addFilterButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_add_filter_w : R.drawable.camera_btn_add_filter_b);
            }
            if (blingButton != null) {
                // The "on" bling icon is shared by both themes, and only the "off" icon follows
                // isWhiteTheme.
                blingButton.setImageResource(
                        blingEnabled ?
                                R.drawable.camera_btn_bling_on :
                                isWhiteTheme ?
                                        R.drawable.camera_btn_bling_off_w :
                                        R.drawable.camera_btn_bling_off_b
                );
            }
            if (effectsController != null) {
                effectsController.setSelection(effectsController.getSelectedPosition(), isWhiteTheme);
            }
            if (marginText != null) {
                // The margin text turns white for the white theme, and also on screens that are
                // not tall whenever the frame isn't square. Otherwise it uses the light theme
                // color.
                marginText.setTextColor(isWhiteTheme || (!CameraConfig.isTallScreen && pictureRatio != CameraListener.PIC_1X1) ? Color.WHITE : CameraConfig.themeColorLight);
            }
            if (btnVideoSave != null) {
                btnVideoSave.setTextColor(isWhiteTheme ? Color.WHITE : CameraConfig.themeColorAccent);
            }
            if (btnVideoCancel != null) {
                btnVideoCancel.setTextColor(isWhiteTheme ? Color.WHITE : CameraConfig.themeColorAccent);
            }
            if (zoomView != null) {
                zoomView.setIsSquare(pictureRatio == CameraListener.PIC_1X1);
            }
            // Run after the theme flags change, so the filter button picks up the current theme.
            setFilterButtonState(filterActive);
        }
    }


    /**
     * Only 0, 3, 5, 10 and 15 seconds are handled, and any other value changes nothing. rotateText
     * is used without a null check, so callers must make sure it exists.
     */
    private void updateTimerIcon(final int type) {
        if (getContext() == null) {
            return;
        }

        switch (type) {
            case 0: {
                rotateText.setVisibility(View.INVISIBLE);
                if (beautyLabel != null) {
                    beautyLabel.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer),
                            null,
                            null);
                    beautyLabel.setAlpha(0.4f);
                }
                break;
            }
            case 3: {
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 3));
                if (beautyLabel != null) {
                    beautyLabel.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_3s),
                            null,
                            null);
                    beautyLabel.setAlpha(1f);
                }
                break;
            }
            case 5: {
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 5));
                if (beautyLabel != null) {
                    beautyLabel.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_5s),
                            null,
                            null);
                    beautyLabel.setAlpha(1f);
                }
                break;
            }
            case 10: {
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 10));
                if (beautyLabel != null) {

                    beautyLabel.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_10s),
                            null,
                            null);
                    beautyLabel.setAlpha(1f);
                }
                break;
            }
            case 15: {
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 15));
                if (beautyLabel != null) {
                    beautyLabel.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_15s),
                            null,
                            null);
                    beautyLabel.setAlpha(1f);
                }
                break;
            }
        }
    }

    /**
     * A count of zero or less hides the text and makes it fully transparent, but still writes the
     * number into it.
     */
    private void showCountdown(int count) {
        if (count > 0) {
            rotateText.setVisibility(View.VISIBLE);
            rotateText.setText(String.valueOf(count));
            rotateText.setAlpha(1f);
        } else {
            rotateText.setVisibility(View.INVISIBLE);
            rotateText.setText(String.valueOf(count));
            rotateText.setAlpha(0f);
        }
    }


    /**
     * Resets every piece of countdown state, so choosing a timer value also abandons any countdown
     * or pending timed shot in progress.
     */
    private void setTimerSeconds(final int timerMode) {
        if (getContext() == null) {
            return;
        }
        timerCounting = false;
        // The chosen timer length in seconds becomes the count for the next countdown.
        pendingCount = timerMode;
        timerShotPending = false;
        // Cancel runs before removeAllListeners. Existing listeners still get their cancel and end
        // callbacks, and only then are they detached and the set dropped.
        if (countdownAnimatorSet != null) {
            if (countdownAnimatorSet.isRunning() || countdownAnimatorSet.isStarted()) {
                countdownAnimatorSet.cancel();
            }
            countdownAnimatorSet.removeAllListeners();
            countdownAnimatorSet = null;
        }
        if (delayedAnimatorSet != null) {
            if (delayedAnimatorSet.isRunning() || delayedAnimatorSet.isStarted()) {
                delayedAnimatorSet.cancel();
            }
            delayedAnimatorSet.removeAllListeners();
            delayedAnimatorSet = null;
        }
        if (rotateText != null) {
            // A cancelled countdown animation can leave the text faded or scaled, so full opacity
            // and scale are restored before the new icon is shown.
            rotateText.setAlpha(1f);
            rotateText.setScaleX(1f);
            rotateText.setScaleY(1f);
            updateTimerIcon(timerMode);
        }

    }
}
