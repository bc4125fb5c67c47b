package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.collage.CollageItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollagueIconView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.FocusCirclularView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateTextView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VerticalSeekBar;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.ZoomView;
import com.jpbrothers.base.ui.ArcProgress;
import com.jpbrothers.base.ui.LetterSpacingTextView;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.RoundedImageView;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.ui.TouchableViewPager;
import com.jpbrothers.base.util.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    /**
     * The fragment's state starts as IDLE.
     */
    private enum RecordingState {
        RECORDING,
        PAUSED,
        IDLE
    }

    public static String TAG = "CameraUIFragment";
    private Date recordDate;
    private SimpleDateFormat timeFormat;
    //Animation
    private Animation animation;
    // ui
    private ConstraintLayout rootLayout;
    private FrameLayout frameCamera;
    private View goneView;
    private View brightnessMask;
    private View layoutTouch;
    private ScaleImageView btnHome;
    private ScaleImageView btnSwitchCam;
    private ScaleImageView btnAction;
    private ScaleImageView filterButton;
    private ScaleImageView filterMenuButton;
    private ScaleImageView blingButton;
    private ScaleImageView beautyButton;
    private ScaleImageView btnPanel;
    private ScaleImageView btnShot;
    private ScaleImageView addFilterButton;
    private ScaleImageView btnErase;
    private CollagueIconView collageIcon;
    private ConstraintLayout layoutBeauty;
    private ConstraintLayout bottomPanel2;
    private ConstraintLayout bottomPanel;
    private ConstraintLayout bottomBar;
    private ConstraintLayout controlsLayout;
    private TextView marginText;
    private TextView cykikGuide;
    private TextView beautyGuide;
    private TextView filterGuide;
    private TextView tvFilterFavorSub;
    private LetterSpacingTextView tvCykik;
    private LetterSpacingTextView tvBeauty;
    private ZoomView zoomView;
    private ImageView fadeImage;
    private NumberSeekbar fineSeekBar;
    private NumberSeekbar exposureSeekBar;
    private CollageView collageView;
    private ArcProgress arcProgress;
    private RoundedImageView miniBestImage;
    private FocusCirclularView focusView;
    private RotateTextView rotateText;
    private VerticalSeekBar sbExposure;
    private ScaleImageView albumButton;
    private ScaleImageView galleryButton;
    private View seekBarLayout;
    private NumberSeekbar beautySeekBar;
    private Boolean isFastFlashCache;
    private Boolean is533UserCache;
    private boolean isLocked;
    private ConstraintLayout greetingLayout;
    // camera button ui
    private ScaleTextView btnGrid;
    private ScaleTextView btnFlash;
    private ScaleTextView btnTouchShot;
    private ScaleTextView btnTimer;
    private ScaleTextView beautyLabel;
    private ScaleTextView btnFilters;
    private ScaleTextView btnSetting;
    private ScaleTextView btnPortrait;
    private ScaleTextView btnVideoCancel;
    private ScaleTextView btnVideoSave;
    private ScaleTextView btnResult;
    private TouchableViewPager viewPager;
    private ImageView ivCykikTail;
    private ImageView guideIcon;
    private RecyclerView filterList;
    private VideoShutterView videoShutter;
    private FrameLayout frameSocial;
    private ImageView ivMoreBalloonTail;
    private ImageView ivFilterFavor;
    private ImageView flashIcon;
    private ImageView galleryIcon;
    private TextView shotModeTitle;
    private TextView shotModeSubtitle;
    private TextView greetingText;
    private TextView titleText;

    private int photoCount;
    private int newVideoCount;
    private int previewTop;
    private float filterBarHeight;
    private int captureDelay;
    private long recordStartTime;
    private long pausedDuration;
    private boolean animationPending;
    private int timerSeconds;
    private boolean isCapturing;
    private float savedBrightness;
    private CandyFilterManager filterManager;
    private boolean filterBadgeShown;
    private boolean zoomEnabled;
    private boolean blingEnabled;
    private boolean zoomBarVisible;
    private boolean recordingActive;
    private CameraUIListener uiListener;
    private RatioListAdapter collageListener;
    private CameraPagerAdapter effectsController;
    private Intent intent;
    private CollageItem selectedCollage;
    private ObjectAnimator goneAlphaAnim;
    private ObjectAnimator fadeOutAnim;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private ValueAnimator valueAnimator;
    private Disposable timerDisposable;
    private Disposable recordTimerDisposable;
    private Disposable hideDisposable;
    private AnimatorSet goneAlphaAnimSet;
    private AnimatorSet showAnimSet;
    private ObjectAnimator bottomAnim;
    private ObjectAnimator fadeAnim;
    private ObjectAnimator topAnim;
    private ObjectAnimator bottomHideAnim;
    private ObjectAnimator fadeHideAnim;
    private ObjectAnimator topHideAnim;
    private FragmentGuide.GuideListener guideListener;
    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable uiDisposables = new CompositeDisposable();
    private CameraRatio listener = null;
    private RecordingState state = RecordingState.IDLE;

    //ViewState
    private boolean filterActive = false;
    private boolean guideDismissed = false;
    private boolean hintShown = false;
    private boolean showFilterRequested = false;
    private boolean progressHidden = false;
    private boolean switchFilterGuidePending = true;
    private boolean shutterEnabled = true;
    private boolean isBeautyMode = false;
    private boolean guideShownThisSession = false;
    private boolean exposureHidden = false;
    private boolean collageMode = false;
    private boolean ratioListShown = false;
    private boolean isWhiteTheme = false;
    private boolean zoomBarShown = false;
    private boolean timerRunning = false;
    private boolean isPaused = false;
    private boolean isCandyCall = false;
    private boolean isRecording = false;
    private boolean guideSuppressed = false;
    private boolean isMuted = false;
    private boolean cykikEnabled = false;
    private boolean cykikTracking = false;
    private boolean firstLaunch = true;
    private boolean panelOpened = false;
    private boolean settingOpened = false;
    private boolean isShotModeShown = false;
    private boolean gridShown = false;
    private boolean simpleMode = false;
    private boolean touchShotEnabled = false;
    private boolean bottomHidden = false;

    // setting value
    private float targetZoom = 1.0F;
    private int zoomLevel = 0;
    private int collageCount = 0;
    private int bottomOffset = 0;
    private float dimBrightness = 0.5F;
    private int selectedFilterIndex = 0;

    /**
     * Handles taps in the ratio and collage list. Once the adapter exists, both callbacks close
     * the list after handling the tap.
     */
    private RatioListAdapter.RatioListener ratioSelectListener = new RatioListAdapter.RatioListener() {
        @Override
        public boolean onRatioSelected(CameraRatio ratio) {
            // Before init creates the adapter, a tap is ignored and reported as unhandled (false),
            // and the list stays open.
            if (CameraUIFragment.this.collageListener == null) {
                return false;
            }
            if (CameraUIFragment.this.uiListener != null) {
                // true marks a plain ratio choice. The collage path passes false together with the
                // chosen collage.
                CameraUIFragment.this.uiListener.onRatioSelected(ratio, null, true);
            }
            CameraUIFragment.this.setRatioListVisible(false);
            return true;
        }

        @Override
        public void onCollageSelected(CameraRatio ratio, int position) {
            if (CameraUIFragment.this.collageListener == null) {
                return;
            }
            if (CameraUIFragment.this.uiListener != null) {
                // collage items follow the ratio items in the list
                int collageIndex = position - CameraUIFragment.this.collageListener.getRatioItemCount();
                // Example: with 4 ratio items, position 6 maps to collage index 2. An index out of
                // range, an empty collage list or a missing collage icon sends nothing, but the
                // list still closes.
                if (CameraUIFragment.this.collageIcon != null
                        && CameraConfig.collageList.size() > 0 && collageIndex >= 0
                        && collageIndex < CameraConfig.collageList.size()) {
                    CollageItem collage = CameraConfig.collageList.get(collageIndex);
                    // Only collages with a layout index of 0 or more are forwarded.
                    if (collage.layoutIndex > -1) {
                        CameraUIFragment.this.uiListener.onRatioSelected(ratio, collage, false);
                    }
                }
            }
            CameraUIFragment.this.setRatioListVisible(false);
        }
    };

    private ModeFragment.OnModeClickListener modeClickListener = new ModeFragment.OnModeClickListener() {
        @Override
        public void onModeClick(int position) {
            if (CameraUIFragment.this.viewPager != null) {
                CameraUIFragment.this.viewPager.setCurrentItem(position, true);
            }
        }
    };

    /**
     * Tracks which page the swipe is closest to and tells the pager adapter to highlight it,
     * skipping repeated calls for the same page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int lastPosition = -1;
        boolean scrolled = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int screenWidth = CameraConfig.displaySize.x;
            // -1 means no scroll has been seen yet, so the first callback takes its own position
            // as the starting point.
            if (lastPosition == -1) {
                lastPosition = position;
            }
            // Past the halfway point the next page counts as current. For example, position 1 at
            // offset 0.6 selects page 2, while at offset 0.4 it stays on page 1.
            if (positionOffset > 0.5) {
                position++;
            }
            // After the first highlight, only a change of the rounded page reaches setSelection.
            // The first call always passes because scrolled is still false.
            if (scrolled && lastPosition == position) {
                return;
            }
            lastPosition = position;
            // effectsController is null when init hides the pager for a capture intent, and
            // scrolled then stays false.
            if (CameraUIFragment.this.effectsController != null) {
                scrolled = true;
                CameraUIFragment.this.effectsController.setSelection(position, CameraUIFragment.this.isWhiteTheme);
            }
        }

        // Page 0 is picture mode and every other page is video mode.
        @Override
        public void onPageSelected(int position) {
            CameraUIListener currentListener = CameraUIFragment.this.uiListener;
            boolean enabled = false;
            if (currentListener != null) {
                CameraUIFragment.this.uiListener.onCameraModeChanged(position == 0
                        ? CameraMode.PICTURE
                        : CameraMode.VIDEO, false);
            }
            // Page 2 turns the top buttons off and passes enabled, which stays false here, to the
            // bottom buttons. Every other page turns both on.
            CameraUIFragment.this.updateTopButtonsForPage(position != 2);
            CameraUIFragment.this.updateBottomButtonsForPage(position != 2 ? true : enabled);
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {}
    };

    /**
     * The beauty and cykik bars share this listener. Change events from any other bar id are
     * dropped, while start and stop events are forwarded for every bar.
     */
    private StartPointSeekBar.OnSeekBarChangeListener startPointSeekListener = new StartPointSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(StartPointSeekBar bar, double value) {
            int id = bar.getId();
            if (id != R.id.sb_beauty) {
                if (id == R.id.sb_cykik) {
                    // Any value above zero counts as enabled. The flag is stored before the
                    // listener is told, and updateCykikState runs after it.
                    CameraUIFragment.this.cykikEnabled = value > 0.0;
                    if (CameraUIFragment.this.uiListener != null) {
                        CameraUIFragment.this.uiListener.onSeekBarChanged(bar.getId(), (int) value, SeekAction.CHANGE);
                    }
                    CameraUIFragment fragment = CameraUIFragment.this;
                    fragment.updateCykikState(fragment.cykikEnabled);
                }
            } else if (CameraUIFragment.this.uiListener != null) {
                CameraUIFragment.this.uiListener.onSeekBarChanged(bar.getId(), (int) value, SeekAction.CHANGE);
            }
        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar bar) {
            if (CameraUIFragment.this.uiListener != null) {
                CameraUIFragment.this.uiListener.onSeekBarChanged(bar.getId(), bar.getProgress(), SeekAction.START);
            }
            // cykikTracking is true only between the start and the stop of a touch on the cykik
            // bar.
            if (bar.getId() == R.id.sb_cykik) {
                CameraUIFragment.this.cykikTracking = true;
            }
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar bar) {
            if (CameraUIFragment.this.uiListener != null) {
                CameraUIFragment.this.uiListener.onSeekBarChanged(bar.getId(), bar.getProgress(), SeekAction.STOP);
            }
            if (bar.getId() == R.id.sb_cykik) {
                CameraUIFragment.this.cykikTracking = false;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (CameraUIFragment.this.uiListener != null) {
                CameraUIFragment.this.uiListener.onSeekBarChanged(bar.getId(), progress, SeekAction.CHANGE);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (CameraUIFragment.this.uiListener != null) {
                CameraUIFragment.this.uiListener.onSeekBarChanged(bar.getId(), bar.getProgress(), SeekAction.START);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (CameraUIFragment.this.uiListener != null) {
                CameraUIFragment.this.uiListener.onSeekBarChanged(bar.getId(), bar.getProgress(), SeekAction.STOP);
            }
        }
    };

    /**
     * Reads the launch intent, builds the ratio list, pager, gestures and label animation, applies
     * saved settings and subscribes to events. All subscriptions go into disposables so they can
     * be released together.
     */
    @Override
    protected void init() {
        Intent intent = this.intent;
        if (intent != null) {
            // isRecording is taken from the image-capture extra and guideSuppressed from the
            // video-capture extra, both defaulting to false.
            isRecording = intent.getBooleanExtra("isImageCaptureIntent", false);
            guideSuppressed = this.intent.getBooleanExtra("isVideoCaptureIntent", false);
            isCandyCall = this.intent.getBooleanExtra("candycall", false);
        }
        // filter list --------
        filterList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        collageListener = new RatioListAdapter(getActivity(), CameraUtils.isFullRatioSupported(getContext()));
        collageListener.setRatioListener(ratioSelectListener);
        filterList.setAdapter(collageListener);
        collageIcon.setSelect(true);
        collageIcon.enableShadow(true);
        //Gesture
        if (isRecording || guideSuppressed) {
            viewPager.setVisibility(View.GONE);
        } else {
            effectsController = new CameraPagerAdapter(getChildFragmentManager(), buildFilterItems());
            viewPager.setAdapter(effectsController);
            // Keeping every page within the offscreen limit means swiping between modes never
            // recreates a page fragment.
            viewPager.setOffscreenPageLimit(effectsController.getCount());
            viewPager.addOnPageChangeListener(pageChangeListener);
            viewPager.setCurrentItem(0);
        }
        gestureDetector = new GestureDetector(getActivity(), new CameraUIFragment.SwipeGestureListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new ZoomGestureListener());
        CameraUIFragment fragment = this;
        layoutTouch.setOnTouchListener((view, event) -> fragment.onPreviewTouch(view, event));
        //Animation
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_label);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // isShotModeShown is cleared when the fade starts. If it is set again before the
                // fade ends, bottomPanel2 stays visible.
                CameraUIFragment.this.isShotModeShown = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (CameraUIFragment.this.bottomPanel2 != null && !CameraUIFragment.this.isShotModeShown) {
                    CameraUIFragment.this.bottomPanel2.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        //Setting
        updateConshotButton(true, CameraConfig.isTransparentBar);
        setTimerSeconds(CameraConfig.burstCount);
        setZoomBarVisible(CameraConfig.isMuted);
        setModeButtonActive(CameraConfig.zoomStep == 0);
        updateGridIcon(CameraConfig.lastPosition);
        setTextAlpha(CameraConfig.isRecordingGif);
        applyPictureRatio(listener, null);
        // At most one badge key is written per init. The first launch stores isFilterBadge02 and a
        // later one stores pref_new_filter_03, and each of these shows the filter badge once.
        // After both are stored, no badge is set here.
        if (getPref() != null) {
            if (!getPref().getBoolean("isFilterBadge02", false)) {
                getPref().edit().putBoolean("isFilterBadge02", true).apply();
                setFilterButtonState(true);
            } else if (!getPref().getBoolean("pref_new_filter_03", false)) {
                getPref().edit().putBoolean("pref_new_filter_03", true).apply();
                setFilterButtonState(true);
            }
            // The value is stored as a percentage. The default 50 gives 0.5, the same as the
            // field's initial value.
            dimBrightness = getPref().getInt("flash_bright", 50) / 100.0F;
        }
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ZoomLevel.class, this::onZoomLevelEvent));
        // second subscriber to the same event, which does nothing
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ZoomLevel.class, new Consumer() {
            @Override
            public void accept(Object event) throws Exception {
                onEvent((CameraEvents.ZoomLevel) event);
            }

            public void onEvent(CameraEvents.ZoomLevel event) throws Exception {}
        }));
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ShutterSound.class, this::onShutterSoundChanged));
    }

    /**
     * Every touch goes to the scale detector. The gesture detector only gets it while zoomView is
     * absent or its zoom mode is 11.
     */
    private boolean onPreviewTouch(View view, MotionEvent event) {
        ScaleGestureDetector detector = scaleDetector;
        if (detector != null && gestureDetector != null) {
            try {
                detector.onTouchEvent(event);
                if (zoomView == null || zoomView.getZoomMode() == 11) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            } catch (Exception e) {
                // If a detector throws, the touch is turned into a click on layoutTouch instead.
                return layoutTouch.performClick();
            }
        }
        // Before init creates the detectors, the touch is not consumed.
        return false;
    }

    private void onZoomLevelEvent(CameraEvents.ZoomLevel event) throws Exception {
        // Level 3000 clears any pending animation and shows the not-saved toast. The context check
        // skips the toast once the fragment is detached.
        if (event.getLevel() == 3000) {
            animationPending = false;
            if (getContext() != null) {
                showToast(true, getString(R.string.not_saved_error));
            }
        }
    }

    private void onShutterSoundChanged(CameraEvents.ShutterSound event) throws Exception {
        finishRecording(event.isEnabled());
    }
}
