/*
 * Drives the camera screen's overlay. It lays out and themes the shutters, the mode pager, the
 * ratio and collage list, the filter and beauty panels and the guide balloons. User intents go to
 * a CameraCallback host, and the overlay reacts to state the host posts on the shared EventBus.
 * Preview touches pass through a GestureDetector and a ScaleGestureDetector: taps focus,
 * horizontal flings change filter, vertical flings open the filter panel or go back, and pinches
 * step the zoom. Most fades clone rootLayout into a ConstraintSet on every frame, so fades on
 * different views keep each other's current values. Subscriptions made in onStart are cleared in
 * onStop, while those made in init last until onDestroy.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterEngine;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui.FilterFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui.FilterSettingFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.GalleryLoader;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollagueIconView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.FocusCirclularView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateTextView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VerticalSeekBar;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.ZoomView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.PrepareStackNextEvent;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.anim.animators.AlphaAnimator;
import com.jpbrothers.base.anim.core.AnimationTechnique;
import com.jpbrothers.base.anim.core.ViewAnimation;
import com.jpbrothers.base.ui.ArcProgress;
import com.jpbrothers.base.ui.LetterSpacingTextView;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.RoundedImageView;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.ui.TouchableViewPager;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Camera control overlay. Taps route to the camera callback, and a long press on the shutter
 * switches to video.
 * Binds the camera screen's views and routes their taps here. setOnClickListener(this) compiles only
 * because CandyFragment makes this a View.OnClickListener; this class adds only the long-click listener.
 * Each panel and guide keeps a boolean next to its view's visibility. Show and hide calls close
 * the other overlays first, and isAnimating is true while a panel fade or slide runs.
 * Recording moves from IDLE to RECORDING, between RECORDING and PAUSED, and back to IDLE through
 * stopRecording or finishRecording.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    /**
     * Read by onFling to block filter changes while RECORDING, by onBackPressed to reopen the side
     * menu when not IDLE, and by the fade helpers to keep the album and gallery buttons from fully
     * returning during a session.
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

    /**
     * New photos since the album was last opened. queryNewMediaCount sets it from MediaStore. Each
     * saved shot adds one, or two when CameraConfig.isSwapped is set, and a taken-back shot
     * removes the same amount. finishCapture resets it in photo mode. Its sign decides the album
     * badge.
     */
    private int photoCount;
    /**
     * New videos since the album was last opened, filled by queryNewMediaCount and reset by
     * finishCapture in video mode; the badge uses it while isVideoMode is true.
     */
    private int newVideoCount;
    /**
     * Set in layoutControls to the 3:4 preview height minus the space above the bottom menu. A
     * 1080 by 2160 screen with a 300 px menu gives 1440 - 1860 = -420.
     */
    private int previewTop;
    /**
     * Thumb drawable height plus the filter seek bar font size, measured once in layoutControls.
     */
    private float filterBarHeight;
    /**
     * Target value for the save progress arc. It is set to 20 when the preview state arrives, 60
     * when the thumbnail is ready and 100 on the share request; an arc animation that ends with
     * this at 100 scales the ring out.
     */
    private int captureDelay;
    /**
     * Wall-clock millis of the last start or resume. updateTimeText adds pausedDuration to now
     * minus this value.
     */
    private long recordStartTime;
    /**
     * Millis recorded in earlier segments. pauseRecording adds the segment that just ended, and
     * startRecording resets it to 0.
     */
    private long pausedDuration;
    /**
     * True while a timer countdown runs, set by handleMessage for a non-zero count. While true,
     * onClickView drops taps and upward flings are ignored. A zero count, a ShareRequest or a
     * ZoomLevel event of 3000 clears it.
     */
    private boolean animationPending;
    private int timerSeconds;
    /**
     * Set when a collage capture reaches its LAST stage and cleared on RESET; dismissOverlays
     * returns early while it is set.
     */
    private boolean isCapturing;
    /**
     * Window brightness saved by raiseBrightness so restoreBrightness can put it back.
     */
    private float savedBrightness;
    /**
     * Filter list owner. It is used for next, previous and random filter, strength changes and the
     * filter panels, and is null-checked at most call sites.
     */
    private CandyFilterManager filterManager;
    private boolean filterBadgeShown;
    /**
     * Set once handleZoomEvent sees a non-zero maximum. Pinch and zoom keys do nothing until then.
     */
    private boolean zoomEnabled;
    /**
     * Mirrors whether the cykik bar is above zero, and picks the bling icon in applyPictureRatio.
     */
    private boolean blingEnabled;
    private boolean zoomBarVisible;
    private boolean recordingActive;
    /**
     * Adapter of the ratio and collage list, built in init. ratioSelectListener checks it for null
     * so taps before init reach no host.
     */
    private RatioListAdapter collageListener;
    /**
     * Adapter of the mode pager. It stays null for capture-intent launches, where init hides the
     * pager instead of building it.
     */
    private CameraPagerAdapter effectsController;
    private Intent intent;
    private FaceData selectedCollage;
    private ObjectAnimator goneAlphaAnim;
    private ObjectAnimator fadeOutAnim;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private ValueAnimator valueAnimator;
    /**
     * Per-second ticker of the recording clock. Pause, stop, finish and onDestroy dispose it, and
     * start and resume replace it.
     */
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
    /**
     * Subscriptions made in init, cleared only in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable uiDisposables = new CompositeDisposable();
    /**
     * Current recording stage, starting IDLE.
     */
    private RecordingState state = RecordingState.IDLE;

    //ViewState
    private boolean filterActive = false;
    /**
     * True after showGuide attaches a guide and false once a dismiss call reports success.
     */
    private boolean guideDismissed = false;
    private boolean hintShown = false;
    private boolean showFilterRequested = false;
    private boolean progressHidden = false;
    /**
     * Chooses the guide state when guideListener is null. It starts true and becomes false once
     * the switch-filter guide is dismissed, so later guides use the show-filter state.
     */
    private boolean switchFilterGuidePending = true;
    private boolean shutterEnabled = true;
    /**
     * Set by setTouchEnabled. When true, the beauty guide is offered instead of the cykik guide as
     * the first-run balloon.
     */
    private boolean isBeautyMode = false;
    /**
     * Allows at most one first-run balloon per fragment instance; showGuide also sets it.
     */
    private boolean guideShownThisSession = false;
    /**
     * Set from filterManager.isExposureHidden for the current face data. While true, closing
     * beauty or cykik panels doesn't bring the strength bar back.
     */
    private boolean exposureHidden = false;
    private boolean collageMode = false;
    private boolean ratioListShown = false;
    private boolean isWhiteTheme = false;
    private boolean zoomBarShown = false;
    private boolean timerRunning = false;
    private boolean isPaused = false;
    private boolean isCandyCall = false;
    /**
     * Holds the isImageCaptureIntent extra. Together with guideSuppressed it hides the mode pager
     * and skips the album query.
     */
    private boolean isRecording = false;
    /**
     * Holds the isVideoCaptureIntent extra. When true, the UI switches to video after the enter
     * animation and no first-run balloon is offered.
     */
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
    private boolean isFrontCamera = false;
    /**
     * Holds the show argument of the last animateBottomPanel call, so true means the more panel is
     * open or fading in.
     */
    private boolean bottomHidden = false;

    // setting value
    private float targetZoom = 1.0F;
    /**
     * Current zoom step sent to the host and drawn by zoomView; it moves 2 per pinch event or zoom
     * key.
     */
    private int zoomLevel = 0;
    /**
     * Number of cells in the selected collage, or 0 without one. handleCollageEvent and
     * fadeInIndicator compare indices against it.
     */
    private int collageCount = 0;
    /**
     * Tallest the camera frame may be, set in layoutControls as screen height minus half the
     * bottom menu minus 126 dp. On 2160 px with a 300 px menu at density 3 that is 2160 - 150 -
     * 378 = 1632.
     */
    private int bottomOffset = 0;
    /**
     * Window brightness used while the focus mask shows. It is read from the flash_bright
     * preference as a percentage, so the default 50 becomes 0.5.
     */
    private float dimBrightness = 0.5F;
    private int selectedFilterIndex = 0;

    /**
     * Callbacks from the ratio and collage list. Both return without effect before init has built
     * the adapter, and both close the list after a tap.
     */
    private RatioListAdapter.RatioSelectListener ratioSelectListener = new RatioListAdapter.RatioSelectListener() {
        @Override
        public boolean canSelectRatio(CameraListener ratio) {
            if (CameraUIFragment.this.collageListener == null) {
                return false;
            }
            if (CameraUIFragment.this.callback != null) {
                CameraUIFragment.this.callback.setCameraPreset(ratio, null, true);
            }
            CameraUIFragment.this.setFilterListVisible(false);
            return true;
        }

        @Override
        public void onRatioSelected(CameraListener ratio, int position) {
            if (CameraUIFragment.this.collageListener == null) {
                return;
            }
            if (CameraUIFragment.this.callback != null) {
                // collage items follow the ratio items in the list
                int collageIndex = position - CameraUIFragment.this.collageListener.getRatioCount();
                if (CameraUIFragment.this.collageIcon != null
                        && CameraConfig.cameraItems.size() > 0 && collageIndex >= 0
                        && collageIndex < CameraConfig.cameraItems.size()) {
                    FaceData collage = CameraConfig.cameraItems.get(collageIndex);
                    // Only collages with a count of 0 or more are forwarded.
                    if (collage.count > -1) {
                        CameraUIFragment.this.callback.setCameraPreset(ratio, collage, false);
                    }
                }
            }
            CameraUIFragment.this.setFilterListVisible(false);
        }
    };

    private CameraPageFragment.PageClickListener modeClickListener = new CameraPageFragment.PageClickListener() {
        @Override
        public void onItemClick(int position) {
            if (CameraUIFragment.this.viewPager != null) {
                CameraUIFragment.this.viewPager.setCurrentItem(position, true);
            }
        }
    };

    /**
     * Keeps the page strip highlight on the page nearest the finger during drags, and switches
     * camera mode once a page settles.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int lastPosition = -1;
        boolean scrolled = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int screenWidth = CameraConfig.screenSize.x;
            if (lastPosition == -1) {
                lastPosition = position;
            }
            if (positionOffset > 0.5) {
                position++;
            }
            if (scrolled && lastPosition == position) {
                return;
            }
            lastPosition = position;
            if (CameraUIFragment.this.effectsController != null) {
                scrolled = true;
                CameraUIFragment.this.effectsController.setSelection(position, CameraUIFragment.this.isWhiteTheme);
            }
        }

        @Override
        public void onPageSelected(int position) {
            CameraCallback currentListener = CameraUIFragment.this.callback;
            boolean enabled = false;
            if (currentListener != null) {
                CameraUIFragment.this.callback.changeCameraMode(position == 0
                        ? CameraMode.PICTURE
                        : CameraMode.VIDEO, false);
            }
            CameraUIFragment.this.animateTopButtons(position != 2);
            CameraUIFragment.this.animateBottomButtons(position != 2 ? true : enabled);
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {}
    };

    /**
     * Shared by the beauty bar (sb_beauty) and the cykik bar (sb_cykik). Values are truncated to
     * int before they go to the host. Bars with other ids send nothing on change but are still
     * forwarded on start and stop.
     */
    private StartPointSeekBar.OnSeekBarChangeListener startPointSeekListener = new StartPointSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(StartPointSeekBar bar, double value) {
            int id = bar.getId();
            if (id != R.id.sb_beauty) {
                if (id == R.id.sb_cykik) {
                    // Any value above zero counts as enabled. The flag is stored before the
                    // listener is told, and the bling button follows it after that.
                    CameraUIFragment.this.cykikEnabled = value > 0.0;
                    if (CameraUIFragment.this.callback != null) {
                        CameraUIFragment.this.callback.onSliderChanged(bar.getId(), (int) value, CameraAction.CHANGE);
                    }
                    CameraUIFragment fragment = CameraUIFragment.this;
                    // The assignment stores cykikEnabled into blingEnabled before the icon update
                    // reads it, so applyPictureRatio later draws the same icon.
                    fragment.setBlingButtonState(fragment.blingEnabled = fragment.cykikEnabled);
                }
            } else if (CameraUIFragment.this.callback != null) {
                CameraUIFragment.this.callback.onSliderChanged(bar.getId(), (int) value, CameraAction.CHANGE);
            }
        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar bar) {
            if (CameraUIFragment.this.callback != null) {
                CameraUIFragment.this.callback.onSliderChanged(bar.getId(), bar.getProgress(), CameraAction.START);
            }
            if (bar.getId() == R.id.sb_cykik) {
                // cykikTracking brackets a drag on the cykik bar: set on touch start and cleared
                // on release.
                CameraUIFragment.this.cykikTracking = true;
            }
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar bar) {
            if (CameraUIFragment.this.callback != null) {
                CameraUIFragment.this.callback.onSliderChanged(bar.getId(), bar.getProgress(), CameraAction.STOP);
            }
            if (bar.getId() == R.id.sb_cykik) {
                CameraUIFragment.this.cykikTracking = false;
            }
        }
    };

    /**
     * Listens to the vertical sbExposure bar. Each change, start and stop goes to the host with
     * the bar id, so the host tells bars apart by id.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (CameraUIFragment.this.callback != null) {
                CameraUIFragment.this.callback.onSliderChanged(bar.getId(), progress, CameraAction.CHANGE);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (CameraUIFragment.this.callback != null) {
                CameraUIFragment.this.callback.onSliderChanged(bar.getId(), bar.getProgress(), CameraAction.START);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (CameraUIFragment.this.callback != null) {
                CameraUIFragment.this.callback.onSliderChanged(bar.getId(), bar.getProgress(), CameraAction.STOP);
            }
        }
    };




    private ScaleImageView btnOk;
    private ScaleImageView filterButton2;
    private ScaleImageView btnRandom;
    private View overlayView;
    private NumberSeekbar beatSeekbar;
    private RoundedImageView ivSaveStatus;
    private ScaleTextView btnShowResult;
    private ScaleTextView btnVignette;
    private ScaleTextView btnBrightness;
    private ScaleTextView btnFilterSetting;
    private ScaleImageView btnExtra;
    /**
     * onClickView drops taps and onBackPressed consumes back while this is set. Each panel
     * animation sets it and clears it in its end listener.
     */
    private boolean isAnimating;
    /**
     * Host of all user actions. onDestroy sets it to null, so call sites check it and mostly log
     * to Crashlytics when it is missing.
     */
    private CameraCallback callback;
    /**
     * Current picture ratio, set by setPicMode before attach and by applyPictureRatio. It picks
     * the icon themes, the ratio icon and the bling off icon.
     */
    private CameraListener listener = null;
    /**
     * Pending 300 ms shutter from applyCaptureType; disposed in onDestroy.
     */
    private Disposable disposable;
    private SimpleDateFormat dateFormat;
    private ObjectAnimator fadeOut, fadeAnimator2;
    /**
     * Two-second timer that puts zoomView back into mode 11 after a zoom key step. Each step
     * disposes the previous timer, so it fires 2 s after the last step.
     */
    private Disposable exitDisposable;
    /**
     * True while the beauty layout is open or fading in.
     */
    private boolean beautyOn = false;
    /**
     * True while the ratio and collage list is open or fading in; setFilterListVisible stores its
     * argument here.
     */
    private boolean bottomBarShown=false;
    /**
     * True while the cykik bar is open or fading in.
     */
    private boolean bottomBarVisible = false;
    /**
     * Holds the last showSideMenu argument, so true means the video popup is slid in.
     */
    private boolean recording = false;
    private ObjectAnimator objectAnimator;
    private Disposable    subscription;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private boolean cykikGuideShown = false;
    private boolean beautyGuideShown = false;
    private boolean filterSettingGuideShown = false;
    /**
     * Remember the last requested state so animateTopButtons and animateBottomButtons skip
     * repeated requests instead of restarting a fade.
     */
    private boolean topButtonsVisible = true, bottomButtonsVisible = true;
    /**
     * Set in applyCaptureType from the mode the host reports. It decides which shutter is used,
     * which counter drives the badge and what the hardware keys do.
     */
    private boolean isVideoMode  = false;
  /**
   * Mirrors the last showBrightnessBar argument.
   */
  private boolean zoomVisible;
  private ValueAnimator zoomAnim;
  private Disposable delayDisposable;
  private Disposable recordDisposable;
  private ObjectAnimator blinkAnimator;
  /**
   * True after showExposureSeekBar made the strength bar visible, and false once a hide starts.
   */
  private boolean exposureVisible = false;
  private boolean locked = false;
    private Date lastDate;
    /**
     * Timer seconds from the last setTimerSeconds call. While above zero, thumbnails, record stops
     * and recording ends show the countdown number again.
     */
    private int pendingCount;
    /**
     * dismissOverlays returns early while set; onShareRequest clears it.
     */
    private boolean captureInProgress;
    private ObjectAnimator alphaAnimator;
    private ValueAnimator progressAnimator;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator translateAnimator;
    private CompositeDisposable viewDisposables = new CompositeDisposable();
    /**
     * True when the last capture request's quality wasn't NORMAL.
     */
    private boolean notifyChange = false;
    /**
     * Collage face data now selected, or null for a plain ratio; setCollageData keeps it and
     * collageCount in step.
     */
    private FaceData cameraController;
    private ObjectAnimator pulseAnimator;
    /**
     * Save-arc progress animator, replaced by each animateProgressToTarget call.
     */
    private ValueAnimator fadeAnimator;
    /**
     * Countdown pop and its delayed fade-out. setTimerSeconds cancels and drops both so their end
     * listeners can't start another step.
     */
    private AnimatorSet countdownAnimatorSet, delayedAnimatorSet;
    private ObjectAnimator bottomAnimator;
    private boolean timerCounting;
    private boolean timerShotPending;
    private CompositeDisposable eventDisposables = new CompositeDisposable();
    /**
     * Whether the album icon shows its new badge. applyPictureRatio reads it to keep the badge
     * when the theme changes.
     */
    private boolean albumHasNew = false;
    /**
     * Given to the shot-mode pages in buildFilterItems. A page tap scrolls the pager there, which
     * then fires onPageSelected.
     */
    private final CameraPageFragment.PageClickListener pageClickListener = new CameraPageFragment.PageClickListener() {
        @Override
        public void onItemClick(int position) {
            if (viewPager != null) {
                viewPager.setCurrentItem(position, true);
            }
        }
    };
    /**
     * Picks the light or dark icons for the top buttons; isWhiteTheme does the same for the bottom
     * ones.
     */
    private boolean lightUi;
    private ObjectAnimator previewAnimator;
    private ObjectAnimator buttonAnimator;
    private ObjectAnimator greetingAnimator;
    private ScaleImageView ratioButton;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Highest zoom step, taken from the ErrorCode event's code in handleZoomEvent.
     */
    private int maxZoom;
    private ObjectAnimator animator;
    /**
     * Guide state for the next showGuide. When null, showGuide chooses between switch-filter and
     * show-filter; showSecondGuide sets it to CAMERA_CHANGE_CAMERA.
     */
    private FragmentGuide.GuideState guideListener;
    private ObjectAnimator topAnimator;
    /**
     * Rotation duration in ms for rotateAllButtons.
     */
    private static final int ANIM_DURATION = 250;

    @Override
    protected void init() {
        Intent intent = this.intent;
        if (intent != null) {
            isRecording = intent.getBooleanExtra("isImageCaptureIntent", false);
            guideSuppressed = this.intent.getBooleanExtra("isVideoCaptureIntent", false);
            isCandyCall = this.intent.getBooleanExtra("candycall", false);
        }
        // filter list --------
        filterList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter is told whether the device supports the full ratio, so the entries it builds
        // can differ per device.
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
            // An offscreen limit equal to the page count keeps every page fragment attached, so
            // swiping never re-creates them.
            viewPager.setOffscreenPageLimit(effectsController.getCount());
            viewPager.addOnPageChangeListener(pageChangeListener);
            viewPager.setCurrentItem(0);
        }
        gestureDetector = new GestureDetector(getActivity(), new CameraUIFragment.SwipeGestureListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new ZoomGestureListener());
        CameraUIFragment fragment = this;
        // Preview touches go to onPreviewTouch, which feeds both gesture detectors.
        layoutTouch.setOnTouchListener((view, event) -> fragment.onPreviewTouch(view, event));
        //Animation
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_label);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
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
        setTimerSeconds(CameraConfig.timer);
        showBrightnessBar(CameraConfig.isBrightnessVisible);
        setModeButtonActive(CameraConfig.zoomStep == 0);
        updateGridIcon(CameraConfig.gridType);
        setTextAlpha(CameraConfig.isTouchShot);
        // Uses the ratio from setPicMode; with a null ratio nothing beyond the field is changed.
        applyPictureRatio(listener, null);
        if (getPref() != null) {
            // Each new-filter badge key shows the badge once. The first launch sets
            // isFilterBadge02, a later launch sets pref_new_filter_03, and after both are stored
            // the badge isn't raised here.
            if (!getPref().getBoolean("isFilterBadge02", false)) {
                getPref().edit().putBoolean("isFilterBadge02", true).apply();
                setFilterButtonState(true);
            } else if (!getPref().getBoolean("pref_new_filter_03", false)) {
                getPref().edit().putBoolean("pref_new_filter_03", true).apply();
                setFilterButtonState(true);
            }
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
        // The event's enabled flag is passed as saveFailed, so true ends recording with the save
        // error toast.
        disposables.add(EventBus.getInstance().subscribe(CameraEvents.ShutterSound.class, this::onShutterSoundChanged));
    }

    /**
     * The scale detector sees every event. The gesture detector only sees events when there is no
     * zoom view or its mode is 11, so taps and flings are dropped during a pinch. If a detector
     * throws, the touch becomes a click on layoutTouch.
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
                return layoutTouch.performClick();
            }
        }
        return false;
    }

    private void onZoomLevelEvent(CameraEvents.ZoomLevel event) throws Exception {
        // Level 3000 ends a pending countdown and reports that the picture wasn't saved.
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

    @Override
    protected void findViews(View view) {
        rootLayout = view.findViewById(R.id.layout_camera);
        frameCamera = view.findViewById(R.id.frame_camera);
        goneView = view.findViewById(R.id.view_softkey);
        filterButton = view.findViewById(R.id.btn_more);
        filterButton.setOnClickListener(this);

        btnHome = view.findViewById(R.id.btn_home);
        btnHome.setOnClickListener(this);

        collageIcon = view.findViewById(R.id.btn_change_ratio);
        collageIcon.setOnClickListener(this);

        btnSwitchCam = view.findViewById(R.id.btn_switch_cam);
        btnSwitchCam.setOnClickListener(this);

        bottomPanel = view.findViewById(R.id.ly_more);
        btnTouchShot = bottomPanel.findViewById(R.id.btn_touch_shot);
        btnTouchShot.setOnClickListener(this);
        btnShowResult = bottomPanel.findViewById(R.id.btn_show_result);
        btnShowResult.setOnClickListener(this);
        btnVignette = bottomPanel.findViewById(R.id.btn_vignette);
        btnVignette.setOnClickListener(this);
        btnGrid = bottomPanel.findViewById(R.id.btn_grid);
        btnGrid.setOnClickListener(this);
        btnFlash = bottomPanel.findViewById(R.id.btn_flash);
        btnFlash.setOnClickListener(this);
        btnBrightness = bottomPanel.findViewById(R.id.btn_brightness);
        btnBrightness.setOnClickListener(this);
        btnTimer = bottomPanel.findViewById(R.id.btn_timer);
        btnTimer.setOnClickListener(this);
        btnFilterSetting = bottomPanel.findViewById(R.id.btn_filter_setting);
        btnFilterSetting.setOnClickListener(this);
        btnSetting = bottomPanel.findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);

        viewPager = view.findViewById(R.id.pager_mode);
        filterList = view.findViewById(R.id.rv_ratio_collage);

        guideIcon = view.findViewById(R.id.iv_ratio_balloon_tail);
        ivMoreBalloonTail = view.findViewById(R.id.iv_more_balloon_tail);

        albumButton = view.findViewById(R.id.btn_album);
        albumButton.setOnClickListener(this);
        beautyButton = view.findViewById(R.id.btn_beauty);
        beautyButton.setEnabled(false);
        beautyButton.setOnClickListener(this);
        addFilterButton = view.findViewById(R.id.btn_filter_setting2);
        addFilterButton.setEnabled(false);
        addFilterButton.setOnClickListener(this);
        galleryButton = view.findViewById(R.id.btn_sticker);
        galleryButton.setOnClickListener(this);
        blingButton = view.findViewById(R.id.btn_cykik);
        blingButton.setEnabled(false);
        blingButton.setOnClickListener(this);
        filterButton2 = view.findViewById(R.id.btn_filter);
        filterButton2.setOnClickListener(this);
        btnRandom = view.findViewById(R.id.btn_random);
        btnRandom.setOnClickListener(this);
        btnShot = view.findViewById(R.id.btn_shot);
        btnShot.setOnClickListener(this);
        // Only the photo shutter gets a long-click listener, which onLongClick turns into a switch
        // to video.
        btnShot.setOnLongClickListener(this);
        videoShutter = view.findViewById(R.id.btn_video_shot);
        videoShutter.setOnClickListener(this);

        frameSocial = view.findViewById(R.id.frame_social);
        titleText = view.findViewById(R.id.tv_toast);

        overlayView = view.findViewById(R.id.view_bottom_sub);

        bottomPanel2 = view.findViewById(R.id.layout_filter_label);
        greetingLayout = view.findViewById(R.id.layout_filter_favor);
        ivFilterFavor = view.findViewById(R.id.iv_filter_favor);
        shotModeTitle = view.findViewById(R.id.tv_filter_label);
        // Label and guide texts get the fonts from FontUtils; the views have no font of their own
        // in code.
        shotModeTitle.setTypeface(FontUtils.getLabelTypeface(getContext()));
        shotModeSubtitle = view.findViewById(R.id.tv_filter_label_sub);
        shotModeSubtitle.setTypeface(FontUtils.getLabelTypeface(getContext()));
        greetingText = view.findViewById(R.id.tv_filter_favor);
        greetingText.setTypeface(FontUtils.getLabelTypeface(getContext()));
        tvFilterFavorSub = view.findViewById(R.id.tv_filter_favor_sub);
        tvFilterFavorSub.setTypeface(FontUtils.getLabelTypeface(getContext()));

        zoomView = view.findViewById(R.id.layout_zoomview);
        layoutTouch = view.findViewById(R.id.layout_touch);

        fadeImage = view.findViewById(R.id.layout_flash_frame);

        layoutBeauty = view.findViewById(R.id.layout_beauty);
        tvBeauty = layoutBeauty.findViewById(R.id.tv_beauty);
        tvBeauty.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        beatSeekbar = layoutBeauty.findViewById(R.id.sb_beauty);

        bottomBar = view.findViewById(R.id.layout_cykik);
        tvCykik = bottomBar.findViewById(R.id.tv_cykik);
        tvCykik.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        fineSeekBar = bottomBar.findViewById(R.id.sb_cykik);

        collageView = view.findViewById(R.id.view_collage);
        arcProgress = view.findViewById(R.id.pb_save);
        ivSaveStatus = view.findViewById(R.id.iv_save_status);
        marginText = view.findViewById(R.id.tv_recording_infinite);
        btnVideoCancel = view.findViewById(R.id.btn_video_cancel);
        btnVideoCancel.setOnClickListener(this);
        btnVideoSave = view.findViewById(R.id.btn_video_save);
        btnVideoSave.setOnClickListener(this);

        focusView = view.findViewById(R.id.focus_view);
        rotateText = view.findViewById(R.id.tv_timer);
        rotateText.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        sbExposure = view.findViewById(R.id.sb_exposure);
        controlsLayout = view.findViewById(R.id.layout_video_popup);

        btnAction = view.findViewById(R.id.btn_action);
        btnAction.setOnClickListener(this);
        // The OK button's id comes from the engine library's R class, not the app's.
        btnOk = view.findViewById(com.jpbrothers.android.engine.R.id.btn_ok);
        btnOk.setOnClickListener(this);

        cykikGuide = view.findViewById(R.id.cykik_guide);
        cykikGuide.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        cykikGuide.setOnClickListener(this);
        ivCykikTail = view.findViewById(R.id.iv_cykik_tail);

        beautyGuide = view.findViewById(R.id.beauty_guide);
        beautyGuide.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        beautyGuide.setOnClickListener(this);
        galleryIcon = view.findViewById(R.id.iv_beauty_tail);

        filterGuide = view.findViewById(R.id.filter_guide);
        filterGuide.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        filterGuide.setOnClickListener(this);
        flashIcon = view.findViewById(R.id.iv_filter_setting_tail);

        brightnessMask = view.findViewById(R.id.flash_view);
        exposureSeekBar = view.findViewById(R.id.sb_strength);

        // Sizes and configures the views bound above; it has to run after every lookup.
        layoutControls();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void layoutControls() {
        if(getActivity() == null) {
            Crashlytics.logException(new Throwable("no activity"));
            return;
        }
        ScreenLayoutManager layoutManager = ScreenLayoutManager.getInstance(getActivity());
        ConstraintSet applySet = new ConstraintSet();
        applySet.clone(rootLayout);
        // The soft-key spacer is removed from the layout, and the button heights below come from
        // the shared menu and padding metrics.
        applySet.setVisibility(goneView.getId(), View.GONE);
        applySet.constrainHeight(overlayView.getId(), CameraConfig.bottomMenuHeight);
        applySet.constrainHeight(filterButton.getId(), (int) CameraConfig.layoutPaddingX);
        applySet.constrainHeight(btnHome.getId(), (int) CameraConfig.layoutPaddingX);
        applySet.constrainHeight(collageIcon.getId(), (int) CameraConfig.layoutPaddingX);
        applySet.constrainHeight(btnSwitchCam.getId(), (int) CameraConfig.layoutPaddingX);
        applySet.constrainHeight(btnShot.getId(), CameraConfig.bottomMenuHeight / 2);
        applySet.constrainHeight(btnVideoCancel.getId(), CameraConfig.bottomMenuHeight);
        applySet.constrainHeight(btnVideoSave.getId(), CameraConfig.bottomMenuHeight);
        applySet.constrainHeight(titleText.getId(), (int) CameraConfig.layoutPaddingX);
        // A 34 dp square for the save ring and its thumbnail. The pivots are set to the center so
        // the scale animations in applyProgressScale grow from the middle.
        int size = (int) layoutManager.dpToPx(34);
        applySet.constrainWidth(ivSaveStatus.getId(), size);
        applySet.constrainHeight(ivSaveStatus.getId(), size);
        applySet.constrainWidth(arcProgress.getId(), size);
        applySet.constrainHeight(arcProgress.getId(), size);
        int rotateSize = (int) layoutManager.dpToPx(80);
        applySet.constrainWidth(rotateText.getId(), rotateSize);
        applySet.constrainHeight(rotateText.getId(), rotateSize);
        // With isHeaderFits the timer text sits twice bottomMenuCenterY above the bottom, so a
        // center of 150 gives 300. Otherwise the full menu height is used. The gone margin
        // matches, so the spacing holds if its anchor is GONE.
        applySet.setMargin(marginText.getId(), ConstraintSet.BOTTOM, CameraConfig.isHeaderFits ? CameraConfig.bottomMenuCenterY * 2: CameraConfig.bottomMenuHeight);
        applySet.setGoneMargin(marginText.getId(), ConstraintSet.BOTTOM, CameraConfig.isHeaderFits ? CameraConfig.bottomMenuCenterY * 2: CameraConfig.bottomMenuHeight);
        applySet.setMargin(rotateText.getId(), ConstraintSet.TOP, (int) CameraConfig.layoutPaddingX);
        applySet.setTransformPivot(arcProgress.getId(), size / 2f, size / 2f);
        applySet.setTransformPivot(ivSaveStatus.getId(), size / 2f, size / 2f);
        applySet.setTransformPivot(rotateText.getId(), rotateSize / 2f, rotateSize / 2f);
        // For example, 2160 - 300 / 2 - 126 dp at density 3 gives 2160 - 150 - 378 = 1632.
        bottomOffset = (int) (CameraConfig.screenSize.y - CameraConfig.bottomMenuHeight/2 - layoutManager.dpToPx(126));
        applySet.applyTo(rootLayout);

        collageView.setINTERVAL(0);

        sbExposure.setOnSeekBarChangeListener(seekBarChangeListener);
        // The same 20 dp goes to the thumb offset and both side paddings. The bar starts at 50 and
        // half transparent, and onExposureSeekTouch makes it opaque while touched.
        int value = (int)layoutManager.dpToPx(20);
        sbExposure.setThumbOffset(value);
        sbExposure.setPadding(value, 0, value, 0);
        sbExposure.setProgressAndThumb(50);

        sbExposure.setAlpha(.5f);
        sbExposure.setOnTouchListener((View v, MotionEvent event) -> onExposureSeekTouch(v, event));

        beatSeekbar.setVisibility(View.VISIBLE);
        beatSeekbar.setTypeface(FontUtils.getTypeface(getContext()));
        beatSeekbar.setOnSeekBarChangeListener(startPointSeekListener);
        beatSeekbar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb));
        beatSeekbar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek));
        beatSeekbar.setFontSize(layoutManager.dpToPx(11));
        // Zero is labelled OFF, and magnetic is turned on for the beauty bar; the cykik bar below
        // gets the same setup.
        beatSeekbar.setZero("OFF");
        beatSeekbar.setMagnetic(true);
        beatSeekbar.setBackgroundColor(0x77ffffff);
        beatSeekbar.setRangeColor(0xffffffff);

        fineSeekBar.setVisibility(View.VISIBLE);
        fineSeekBar.setTypeface(FontUtils.getTypeface(getContext()));
        fineSeekBar.setOnSeekBarChangeListener(startPointSeekListener);
        fineSeekBar.setFontSize(40);
        fineSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb));
        fineSeekBar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek));
        fineSeekBar.setFontSize(layoutManager.dpToPx(11));
        fineSeekBar.setZero("OFF");
        fineSeekBar.setMagnetic(true);
        fineSeekBar.setBackgroundColor(0x77ffffff);
        fineSeekBar.setRangeColor(0xffffffff);

        // Side padding is (screen width - shutter height) / 1.93. For 1080 and 200 that is 455 px
        // per side, leaving 170 px for the centered page, and clipToPadding false keeps the
        // neighbouring pages visible in the padding.
        final int padding = (int) ((CameraConfig.screenSize.x - CameraConfig.shutterHeight) / 1.93f);
        viewPager.setPadding(padding, 0, padding, 0);
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(0);
        filterBarHeight = ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb).getIntrinsicHeight() + getResources().getDimension(R.dimen.filter_sb_font_size);
        // preview height at a 3:4 ratio minus the space left above the shutter area
        previewTop = (int) (CameraConfig.screenSize.x * 1.33333333333333) - (CameraConfig.screenSize.y - CameraConfig.bottomMenuHeight);
        Math.abs(previewTop);


        exposureSeekBar.setTypeface(FontUtils.getTypeface(getContext()));
        exposureSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        exposureSeekBar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        exposureSeekBar.setSuffix("%");
        exposureSeekBar.setMagnetic(false);
        exposureSeekBar.setRangeColor(0xffffffff);
        // This bar sets filter strength, not exposure. Each change writes the int value to the
        // global FilterEngine and the filter manager, and finishAdjust runs on release. Nothing is
        // applied when no engine exists.
        exposureSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                final FilterEngine engine = FilterEngine.FilterEngineProvider.getEngine();
                if (engine != null) {
                        // The value is written back to the bar with false as the second argument,
                        // then applied.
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
                if (filterManager != null)
                    filterManager.finishAdjust();
            }
        });

    }

    // Makes the exposure bar fully opaque while it is touched.
    private boolean onExposureSeekTouch(View v, MotionEvent event) {
        // Returning false on down, up and cancel lets the bar handle those events itself. Every
        // other action is turned into performClick.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sbExposure.setAlpha(1f);
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            sbExposure.setAlpha(.5f);
            return false;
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
        super.onPostEnterAnim();
        refreshAlbumState();

        if (callback != null) callback.onCameraFragmentReady();

        if (guideSuppressed) switchToVideoMode();

    }

    /**
     * Builds the fragment with its intent, callback and filter manager. setCallback only
     * stores the callback.
     */
    public static CameraUIFragment newInstance(Intent intent, CandyFilterManager filterManager, CameraCallback callback) {
        CameraUIFragment fragment = new CameraUIFragment();
        fragment.setIntent(intent);
        fragment.setCallback(callback);
        fragment.setFilterManager(filterManager);
        return fragment;
    }

    /**
     * Stores the ratio that init applies; returns this for chaining after newInstance.
     */
    public CameraUIFragment setPicMode(CameraListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only stores the facing, which CameraSwitched events also update.
     */
    public void setFrontCamera(boolean isFrontCamera) {
        this.isFrontCamera = isFrontCamera;
    }

    /**
     * Navigation mode opens the filter panel as soon as the camera is ready.
     */
    public void setNavigationMode(boolean isNavigation) {
        // Does nothing before the view exists, since the filter panel needs the fragment's child
        // container.
        if (isNavigation && getView() != null) {
            showFilterFragment(false);
        }
    }

    /**
     * Stores the flag in isBeautyMode, which decides between the beauty and cykik first-run
     * balloons.
     */
    public CameraUIFragment setTouchEnabled(boolean isTouch) {
        isBeautyMode = isTouch;
        return this;
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    public void setFilterManager(CandyFilterManager filterManager) {
        // An open filter panel was built with the old manager, so it is closed and the capture
        // controls restored before the manager is replaced.
        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
        }
        this.filterManager = filterManager;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    // Switches between the front and back camera.
    private void notifyCancel() {
        if (callback != null) {
            callback.onCameraSwitched();
        } else Crashlytics.logException(new Throwable("callback is null"));
    }

    @Override
    public boolean onLongClick(View v) {
        if(v == null) {
            Logger.e( "!! error");
            return false;
        }
        if (v.getId() == R.id.btn_shot) {
            if (callback != null) {
                callback.changeCameraMode(CameraMode.VIDEO, true);
                return true;
            } else Crashlytics.logException(new Throwable("callback is null"));
        }
        return false;
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);

        if (animationPending) return;
        if(isAnimating) return;

        if(v == null) {
            Logger.e( "!! error");
            return;
        }

        if(isGuideShowing()) {
            // guideDismissed returns to false only when the dismiss call reports success.
            if (findGuideFragment().dismiss()) {
                guideDismissed = false;
            }
            return;
        }
        switch (v.getId()) {
            case R.id.btn_home:
                releaseCameraController();
                break;
            case R.id.btn_cykik:
                // The bling button toggles the cykik bar from its current flag.
                showBottomBar(!bottomBarVisible);
                break;
            case R.id.btn_timer:
                if (callback != null) callback.changeTimer();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_vignette:
                if (callback != null) callback.toggleVignette();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_flash:
                if (callback != null) callback.changeFlashMode();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_grid:
                if (callback != null) callback.changeGridType();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_random:
                // The host has no random-filter call, so a random filter of the manager's list is
                // selected here.
                if (filterManager != null && filterManager.getList() != null && !filterManager.getList().isEmpty())
                    filterManager.selectFilter(new Random().nextInt(filterManager.getList().size()));
                else Crashlytics.logException(new Throwable("filterManager is null"));
                break;
            case R.id.btn_beauty:
                showBeautyLayout(!beautyOn);
                break;
            case R.id.btn_touch_shot: {
                if (callback != null) callback.toggleTouchShot();
                else Crashlytics.logException(new Throwable("callback is null"));
                break;
            }
            case R.id.btn_setting:
                if (callback != null) {
                    callback.openSettings();
                }
                // falls through to toggle the bottom panel
            case R.id.btn_more:
                animateBottomPanel(!bottomHidden);
                break;
            case R.id.btn_change_ratio:
                // The ratio button toggles the list from its current flag.
                setFilterListVisible(!bottomBarShown);
                break;
            case R.id.btn_filter_setting2:
                showFilterSetting();
                break;
            case R.id.btn_filter:
                showFilterFragment(false);
                break;

            case R.id.btn_show_result:
                if (callback != null) {
                    callback.onResultToggled();
                } else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.cykik_guide:
                showBottomBar(true);
                break;
            case R.id.beauty_guide:
                showBeautyLayout(true);
                break;
            case R.id.filter_guide:
                showFilterSetting();
                break;
            case R.id.btn_filter_setting:
                showFilterSetting();
                break;
            case R.id.btn_album:
                // The album button opens the gallery without force and resets the current mode's
                // new-media counter.
                finishCapture(false);
                break;
            case R.id.btn_video_cancel:
                // The video cancel label toggles the side popup.
                showSideMenu(!recording);
                break;
            case R.id.btn_switch_cam:
                notifyCancel();
                break;
            case R.id.btn_sticker:
                notifyRecording(false);
                break;
            case com.jpbrothers.android.engine.R.id.btn_ok:
                // The OK button closes an open side popup, brings the top buttons back and tells
                // the host to release the picture.
                if(recording) {
                    showSideMenu(false);
                }
                animateTopButtons(true);
                if (callback != null) {
                    callback.onPictureRelease();
                } else Crashlytics.logException(new Throwable("callback is null"));
                break;
            case R.id.btn_video_save:
                if (callback != null) {
                    callback.onVideoStop();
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
            case R.id.btn_shot:

                // The photo shutter closes any open overlay, and dismissOverlays then calls the
                // host's onHomePressed.
                dismissOverlays();

                break;
            case com.jpbrothers.android.engine.R.id.btn_agree:
                notifyCallbackReady();
                break;
            case R.id.btn_brightness:
                if (callback != null) {
                    callback.changeBrightness();
                } else Crashlytics.logException(new Throwable("callback is null"));
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (getFrontFlashNotiFragment() != null) {
            getFrontFlashNotiFragment().remove();
            return true;
        } else if (isGuideShowing()) {
            if (findGuideFragment().dismiss()) {
                guideDismissed = false;
            }
            return true;
        } else if (filterSettingGuideShown) {
            showFilterGuide(false);
            return true;
        } else if (cykikGuideShown) {
            showCykikGuide(false);
            return true;
        } else if (beautyGuideShown) {
            showBeautyGuide(false);
            return true;
        } else if (bottomHidden) {
            animateBottomPanel(false);
            return true;
        } else if (bottomBarShown) {
            setFilterListVisible(false);
            return true;
        } else if (beautyOn) {
            showBeautyLayout(false);
            return true;
        } else if (bottomBarVisible) {
            showBottomBar(false);
            return true;
        } else if (recording) {
            showSideMenu(false);
            return true;
        }else if (findFilterSettingFragment() != null) {
            // The filter setting screen handles back itself first and is removed only when it
            // returns false; the filter panel below works the same way.
            if (!findFilterSettingFragment().onBackPressed()) {
                findFilterSettingFragment().remove();
            }
            return true;
        } else if (getFilterFragment() != null) {

            if (!getFilterFragment().onBackPressed()) {
                // The strength bar belongs to the filter panel, so it is hidden when the panel
                // closes.
                if (exposureVisible) {
                    showExposureSeekBar(false);
                }
                animateCaptureButtons(false);
                getFilterFragment().remove();
            }
            return true;
        } else if (state != RecordingState.IDLE) {
            showSideMenu(true);
            return true;
        } else if (isVideoMode) {
            viewPager.setCurrentItem(0, true);
            return true;
        } else if (isAnimating) {
            return true;
        }
        return super.onBackPressed();
    }

    private void releaseCameraController() {
        // The home button asks the host to finish; nothing else changes here.
        CameraCallback callback = this.callback;
        if (callback != null) {
            callback.onFinishRequested();
        }
    }

    /**
     * Fades the more panel and its balloon tail together over 250 ms after closing the ratio list.
     * GONE views are first made INVISIBLE so they are laid out, and the fade starts from a post so
     * it runs after that layout pass.
     */
    private void animateBottomPanel(final boolean show) {
        isAnimating = true;

        if (bottomBarShown) {
            setFilterListVisible(false);
        }
        if (bottomPanel != null && rootLayout != null) {
            bottomHidden = show;

            if (ivMoreBalloonTail != null && ivMoreBalloonTail.getVisibility() == View.GONE) {
                ivMoreBalloonTail.setVisibility(View.INVISIBLE);
            }

            if (bottomPanel.getVisibility() == View.GONE) {
                bottomPanel.setVisibility(View.INVISIBLE);
            }

            bottomPanel.post(new Runnable() {
                @Override
                public void run() {
                    bottomPanel.setVisibility(View.VISIBLE);
                    ivMoreBalloonTail.setVisibility(View.VISIBLE);
                    ConstraintSet set = new ConstraintSet();
                    // A show runs alpha 0 to 1 and a hide runs 1 to 0; each frame rewrites both
                    // views' alpha through the cloned set.
                    final ValueAnimator animator = ValueAnimator.ofFloat(show ? 0F : 1F, show ? 1F : 0F);
                    animator.setDuration(250);
                    animator.addUpdateListener(animator1 -> {
                        float alpha = (float) animator1.getAnimatedValue();
                        set.clone(rootLayout);

                        set.setAlpha(bottomPanel.getId(), alpha);
                        set.setAlpha(ivMoreBalloonTail.getId(), alpha);
                        set.applyTo(rootLayout);
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // The views go GONE only if no later call reopened the panel during
                            // the fade.
                            if (!bottomHidden && bottomPanel != null) {
                                bottomPanel.setVisibility(View.GONE);
                                ivMoreBalloonTail.setVisibility(View.GONE);
                            }
                            isAnimating = false;
                        }
                    });

                    animator.start();
                }
            });


        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }

    }

    // Top buttons fade animation
    private void animateTopButtons(final boolean show) {
        // Skips when already in the requested state, so repeated calls from paging and capture
        // stages don't restart the fade. The buttons change enabled state only at the end, so a
        // hide leaves them tappable for the 250 ms fade and a show enables them afterwards.
        if (topButtonsVisible == show) {
            return;
        }

        topButtonsVisible = show;
        if (rootLayout != null) {
            ConstraintSet set = new ConstraintSet();
            final ValueAnimator animator = ValueAnimator.ofFloat(show ? 0F : 1F, show ? 1F : 0F);
            animator.setDuration(250);
            animator.addUpdateListener(animation -> applyTopButtonsAlpha(set, animation));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (filterButton != null) {
                        filterButton.setEnabled(show);
                    }

                    if (btnHome != null) {
                        btnHome.setEnabled(show);
                    }

                    if (btnSwitchCam != null) {
                        btnSwitchCam.setEnabled(show);
                    }

                    if (collageIcon != null) {
                        collageIcon.setEnabled(show);
                    }
                }
            });
            animator.start();


        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    /**
     * Called on every frame: the live layout is cloned, only the four top buttons' alpha is
     * replaced, and the set is applied back.
     */
    private void applyTopButtonsAlpha(ConstraintSet set, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue();
        set.clone(rootLayout);

        set.setAlpha(filterButton.getId(), alpha);
        set.setAlpha(btnHome.getId(), alpha);
        set.setAlpha(btnSwitchCam.getId(), alpha);
        set.setAlpha(collageIcon.getId(), alpha);


        set.applyTo(rootLayout);
    }

    // Bottom buttons fade animation
    private void animateBottomButtons(final boolean show) {
        // Same pattern as animateTopButtons for the album, filter, shutters, gallery and random
        // buttons; both shutters get the same alpha whichever mode is active.
        if (bottomButtonsVisible == show) {
            return;
        }

        bottomButtonsVisible = show;
        if (rootLayout != null) {
            ConstraintSet set = new ConstraintSet();
            final ValueAnimator animator = ValueAnimator.ofFloat(show ? 0F : 1F, show ? 1F : 0F);
            animator.setDuration(250);
            animator.addUpdateListener(animation -> applyBottomButtonsAlpha(set, animation));

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (albumButton != null) {
                        albumButton.setEnabled(show);
                    }

                    if (filterButton2 != null) {

                        filterButton2.setEnabled(show);
                    }

                    if (btnShot != null) {
                        btnShot.setEnabled(show);
                    }

                    if (videoShutter != null) {
                        videoShutter.setEnabled(show);
                    }

                    if (galleryButton != null) {
                        galleryButton.setEnabled(show);
                    }

                    if (btnRandom != null) {
                        btnRandom.setEnabled(show);
                    }
                }
            });
            animator.start();


        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    private void applyBottomButtonsAlpha(ConstraintSet set, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue();
        set.clone(rootLayout);

        set.setAlpha(albumButton.getId(), alpha);
        set.setAlpha(filterButton2.getId(), alpha);
        set.setAlpha(btnShot.getId(), alpha);
        set.setAlpha(videoShutter.getId(), alpha);
        set.setAlpha(galleryButton.getId(), alpha);
        set.setAlpha(btnRandom.getId(), alpha);

        set.applyTo(rootLayout);
    }

    // Shows the video save/cancel labels and fades the side buttons
    private void animateFilterButtons(final boolean show) {
        if (btnVideoSave != null && btnVideoSave.getVisibility() == View.GONE ) {
            btnVideoSave.setVisibility(View.VISIBLE);
        }

        if (btnVideoCancel != null && btnVideoCancel.getVisibility() == View.GONE ) {
            btnVideoCancel.setVisibility(View.VISIBLE);
        }
        if (marginText != null && marginText.getVisibility() == View.GONE){
            marginText.setVisibility(View.VISIBLE);
        }

        ConstraintSet set = new ConstraintSet();
        final PropertyValuesHolder filterButtonAlpha = PropertyValuesHolder.ofFloat("pvh_a", show ? 0F : 1F, !show ? 0F : 1F);
        final PropertyValuesHolder otherButtonAlpha = PropertyValuesHolder.ofFloat("pvh_a2", show ? 0F :0.5F , show ? 0.5F :0F);
        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(filterButtonAlpha, otherButtonAlpha);
        animator.addUpdateListener(animation -> applyFilterButtonsAlpha(filterButtonAlpha, otherButtonAlpha, set, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (galleryButton != null) {
                    galleryButton.setEnabled(show);
                }
                if (filterButton2 != null) {

                    filterButton2.setEnabled(show);
                }

                if (btnRandom != null) {
                    btnRandom.setEnabled(show);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void applyFilterButtonsAlpha(PropertyValuesHolder filterButtonAlpha, PropertyValuesHolder otherButtonAlpha,
                                         ConstraintSet set, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(filterButtonAlpha.getPropertyName());
        float alpha2 = (float) animation.getAnimatedValue(otherButtonAlpha.getPropertyName());


        set.clone(rootLayout);

        set.setAlpha(albumButton.getId(), alpha2);
        set.setAlpha(galleryButton.getId(), alpha);
        set.setAlpha(filterButton2.getId(), alpha);
        set.setAlpha(btnRandom.getId(), alpha);

        set.applyTo(rootLayout);
    }

    // Cross-fades the view pager and bottom buttons with the video save/cancel labels
    private void animateViewPager(final boolean show) {
        if (btnVideoSave != null && btnVideoSave.getVisibility() == View.GONE ) {
            btnVideoSave.setVisibility(View.VISIBLE);
        }

        if (btnVideoCancel != null && btnVideoCancel.getVisibility() == View.GONE ) {
            btnVideoCancel.setVisibility(View.VISIBLE);
        }
        if (marginText != null && marginText.getVisibility() == View.GONE){
            marginText.setVisibility(View.VISIBLE);
        }
        ConstraintSet set = new ConstraintSet();
        final PropertyValuesHolder pageAlpha = PropertyValuesHolder.ofFloat("pvh_a", show ? 1F : 0F, show ? 0F : 1F);
        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pageAlpha);
        animator.addUpdateListener(animation -> applyViewPagerAlpha(pageAlpha, set, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // ViewPager
                if (viewPager != null) {
                    viewPager.setEnabled(!show);
                    viewPager.setVisibility(show ? View.GONE : View.VISIBLE);
                }

                // Bottom Buttons
                if (albumButton != null) {

                    albumButton.setEnabled(!show);
                }

                if (galleryButton != null) {

                    galleryButton.setEnabled(!show);
                }
                if (filterButton2 != null) {

                    filterButton2.setEnabled(!show);
                }

                if (btnRandom != null) {

                    btnRandom.setEnabled(!show);
                }

                // video buttons
                if (btnVideoSave != null) {

                    btnVideoSave.setEnabled(show);
                    if (!show) {
                        btnVideoSave.setVisibility(View.GONE);
                    }
                }

                if (btnVideoCancel != null) {

                    btnVideoCancel.setEnabled(show);
                    if (!show) {
                        btnVideoCancel.setVisibility(View.GONE);
                    }
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void applyViewPagerAlpha(PropertyValuesHolder pageAlpha, ConstraintSet set, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(pageAlpha.getPropertyName());
        set.clone(rootLayout);

        set.setAlpha(albumButton.getId(), alpha);
        set.setAlpha(galleryButton.getId(), alpha);
        set.setAlpha(filterButton2.getId(), alpha);
        set.setAlpha(btnRandom.getId(), alpha);

        set.setAlpha(viewPager.getId(), alpha);

        // The labels take 1 - alpha, so at 0.3 they are at 0.7 and the two groups cross-fade.
        set.setAlpha(btnVideoSave.getId(), 1F - alpha);
        set.setAlpha(btnVideoCancel.getId(), 1F - alpha);
        set.setAlpha(marginText.getId(), 1F - alpha);

        set.applyTo(rootLayout);
    }

    // Slides and scales the capture buttons, then shows a first-run guide if one is pending
    private void animateCaptureButtons(final boolean show) {
        if (rootLayout != null) {
            if (blingButton != null && blingButton.getVisibility() == View.GONE) {
                blingButton.setVisibility(View.VISIBLE);
            }
            if (beautyButton != null && beautyButton.getVisibility() == View.GONE) {
                beautyButton.setVisibility(View.VISIBLE);
            }
            if (addFilterButton != null && addFilterButton.getVisibility() == View.GONE) {
                addFilterButton.setVisibility(View.VISIBLE);
            }
            ScreenLayoutManager layoutManager = ScreenLayoutManager.getInstance(getActivity());
            ConstraintSet set = new ConstraintSet();
            final PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("pvh_ty", show ? 0F : layoutManager.dpToPx(50F),
                    show ? layoutManager.dpToPx(50F) : 0F);
            final PropertyValuesHolder scale = PropertyValuesHolder.ofFloat("pvh_sxy", show ? 1F : 0.8F, !show ? 1F : 0.8F);
            final PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("pvh_a", show ? 1F : 0F, !show ? 1F : 0F);
            final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(scale, translationY, alpha);
            animator.addUpdateListener(animation -> onModeSwitchAnimate(translationY, scale, alpha, set, animation));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isAnimating = false;
                    // The buttons' default and target scales become 0.8 and 0.7 while the panel is
                    // open, and 1 and 0.9 after it closes, matching the scale the animation ended
                    // at.
                    float defaultScale = show ? 0.8F : 1F;
                    float targetScale = show ? 0.7F : 0.9F;

                    if (viewPager != null) {
                        viewPager.setEnabled(!show);
                    }
                    if (btnShot != null) {
                        btnShot.setDefaultScale(defaultScale);
                        btnShot.setTargetScale(targetScale);
                    }
                    if (albumButton != null) {
                        albumButton.setDefaultScale(defaultScale);
                        albumButton.setTargetScale(targetScale);
                        // During a recording session the album button keeps its enabled state.
                        if (state == RecordingState.IDLE) {
                            albumButton.setEnabled(!show);
                        }
                    }
                    if (galleryButton != null) {
                        galleryButton.setDefaultScale(defaultScale);
                        galleryButton.setTargetScale(targetScale);
                        galleryButton.setEnabled(!show);
                    }
                    if (filterButton2 != null) {
                        filterButton2.setDefaultScale(defaultScale);
                        filterButton2.setTargetScale(targetScale);
                        filterButton2.setEnabled(!show);
                    }
                    if (btnRandom != null) {
                        btnRandom.setDefaultScale(defaultScale);
                        btnRandom.setTargetScale(targetScale);
                    }
                    if (beautyButton != null) {
                        beautyButton.setDefaultScale(defaultScale);
                        beautyButton.setTargetScale(targetScale);
                        beautyButton.setEnabled(show);
                        if (!show) {
                            beautyButton.setVisibility(View.GONE);
                        }
                    }
                    if (addFilterButton != null) {
                        addFilterButton.setDefaultScale(defaultScale);
                        addFilterButton.setTargetScale(targetScale);
                        addFilterButton.setEnabled(show);
                        if (!show) {
                            addFilterButton.setVisibility(View.GONE);
                        }
                    }
                    if (blingButton != null) {
                        blingButton.setDefaultScale(defaultScale);
                        blingButton.setTargetScale(targetScale);
                        blingButton.setEnabled(show);
                        if (!show) {
                            blingButton.setVisibility(View.GONE);
                        }
                    }

                    // At most one first-run balloon appears per session: the filter-setting guide
                    // first, then the beauty guide when isBeautyMode is set, otherwise the cykik
                    // guide. Each key is stored false after its balloon shows, so it doesn't
                    // return on later launches.
                    if (show) {
                        if (!guideSuppressed) {
                            if (getPref() != null
                                    && getPref().getBoolean("filter_setting_guide", true)
                                    && !guideShownThisSession) {
                                guideShownThisSession = true;
                                showFilterGuide(true);
                                getPref().edit().putBoolean("filter_setting_guide", false).apply();
                            } else if (isBeautyMode) {
                                if (getPref() != null
                                        && getPref().getBoolean("beauty_guide", true)
                                        && !guideShownThisSession) {
                                    guideShownThisSession = true;
                                    showBeautyGuide(true);
                                    getPref().edit().putBoolean("beauty_guide", false).apply();
                                }
                            } else if (getPref() != null
                                    && getPref().getBoolean("cykik_guide", true)
                                    && !guideShownThisSession) {
                                guideShownThisSession = true;
                                showCykikGuide(true);
                                getPref().edit().putBoolean("cykik_guide", false).apply();
                            }
                        }
                    } else {
                        // Closing the panel also closes any guide balloon that points at its
                        // buttons.
                        if (cykikGuideShown) {
                            showCykikGuide(false);
                        }
                        if (beautyGuideShown) {
                            showBeautyGuide(false);
                        }
                        if (filterSettingGuideShown) {
                            showFilterGuide(false);
                        }
                    }
                }
            });
            animator.setDuration(300);
            animator.start();
            isAnimating = true;
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

  // Scales, fades and shifts the capture controls while switching between capture modes.
  private void onModeSwitchAnimate(PropertyValuesHolder translationHolder, PropertyValuesHolder scaleHolder,
      PropertyValuesHolder alphaHolder, ConstraintSet cs, ValueAnimator animation) {
    float translation = (Float) animation.getAnimatedValue(translationHolder.getPropertyName());
    float scale = (Float) animation.getAnimatedValue(scaleHolder.getPropertyName());
    float alpha = (Float) animation.getAnimatedValue(alphaHolder.getPropertyName());
    cs.clone(rootLayout);
    cs.setScaleX(btnShot.getId(), scale);
    cs.setScaleY(btnShot.getId(), scale);
    cs.setScaleX(videoShutter.getId(), scale);
    cs.setScaleY(videoShutter.getId(), scale);
    cs.setScaleX(galleryButton.getId(), scale);
    cs.setScaleY(galleryButton.getId(), scale);
    cs.setScaleX(filterButton.getId(), scale);
    cs.setScaleY(filterButton.getId(), scale);
    cs.setScaleX(beautyButton.getId(), scale);
    cs.setScaleY(beautyButton.getId(), scale);
    cs.setScaleX(albumButton.getId(), scale);
    cs.setScaleY(albumButton.getId(), scale);
    cs.setScaleX(addFilterButton.getId(), scale);
    cs.setScaleY(addFilterButton.getId(), scale);
    cs.setScaleX(filterButton2.getId(), scale);
    cs.setScaleY(filterButton2.getId(), scale);
    cs.setScaleX(blingButton.getId(), scale);
    cs.setScaleY(blingButton.getId(), scale);
    cs.setAlpha(viewPager.getId(), alpha);
    cs.setAlpha(btnVideoCancel.getId(), alpha);
    cs.setAlpha(btnVideoSave.getId(), alpha);
    cs.setAlpha(beautyButton.getId(), 1.0f - alpha);
    // While not IDLE, gallery alpha is written only for values up to 0.5, so during a session the
    // button never fades back above about half.
    if (state != RecordingState.IDLE) {
      if (alpha <= 0.5f) {
        cs.setAlpha(galleryButton.getId(), alpha);
      }
    } else {
      cs.setAlpha(galleryButton.getId(), alpha);
    }
    cs.setAlpha(filterButton.getId(), alpha);
    int id = addFilterButton.getId();
    // The second button group fades opposite to the first. At alpha 0.25, the add-filter, beauty
    // and bling buttons are set to 0.75.
    float inverseAlpha = 1.0f - alpha;
    cs.setAlpha(id, inverseAlpha);
    cs.setAlpha(filterButton2.getId(), alpha);
    cs.setAlpha(blingButton.getId(), inverseAlpha);
    cs.setTranslationY(btnShot.getId(), translation);
    cs.setTranslationY(videoShutter.getId(), translation);
    cs.setTranslationY(galleryButton.getId(), translation);
    cs.setTranslationY(filterButton.getId(), translation);
    cs.setTranslationY(beautyButton.getId(), translation);
    cs.setTranslationY(albumButton.getId(), translation);
    cs.setTranslationY(addFilterButton.getId(), translation);
    cs.setTranslationY(filterButton2.getId(), translation);
    cs.setTranslationY(blingButton.getId(), translation);
    // The guides and their tails move with the buttons so the balloons stay attached to what they
    // point at.
    cs.setTranslationY(cykikGuide.getId(), translation);
    cs.setTranslationY(beautyGuide.getId(), translation);
    cs.setTranslationY(filterGuide.getId(), translation);
    cs.setTranslationY(flashIcon.getId(), translation);
    cs.setTranslationY(galleryIcon.getId(), translation);
    cs.setTranslationY(ivCykikTail.getId(), translation);
    cs.applyTo(rootLayout);
  }

  /**
   * Closes every other panel and guide first so only the beauty layout is open, then fades it over
   * 300 ms. The strength bar is hidden while the layout is open, and comes back on close unless
   * the current filter hides it.
   */
  private void showBeautyLayout(boolean visible) {
    if (bottomBarVisible) {
      showBottomBar(false);
    }
    if (bottomBarShown) {
      setFilterListVisible(false);
    }
    if (bottomHidden) {
      animateBottomPanel(false);
    }
    if (cykikGuideShown) {
      showCykikGuide(false);
    }
    if (filterSettingGuideShown) {
      showFilterGuide(false);
    }
    if (beautyGuideShown) {
      showBeautyGuide(false);
    }
    isAnimating = true;
    beautyOn = visible;
    if (visible) {
      if (layoutBeauty != null) {
        layoutBeauty.setVisibility(View.VISIBLE);
        // The fade restarts from its edge value, so reversing mid-fade jumps to 0 or 1 first.
        layoutBeauty.clearAnimation();
        layoutBeauty.setAlpha(0.0f);
        layoutBeauty.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            isAnimating = false;
          }
        }).start();
        if (exposureVisible) {
          showExposureSeekBar(false);
        }
      }
    } else {
      if (layoutBeauty != null) {
        layoutBeauty.clearAnimation();
        layoutBeauty.setAlpha(1.0f);
        layoutBeauty.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (layoutBeauty != null) {
              layoutBeauty.setVisibility(View.GONE);
            }
            isAnimating = false;
          }
        }).start();
        if (!exposureHidden) {
          showExposureSeekBar(true);
        }
      }
    }
  }

  /**
   * Does nothing while locked. Otherwise it follows the same pattern as showBeautyLayout for the
   * cykik bar, closing the beauty layout, more panel, ratio list and balloons first.
   */
  private void showBottomBar(boolean visible) {
    if (locked) return;
    if (beautyOn) {
      showBeautyLayout(false);
    }
    if (bottomHidden) {
      animateBottomPanel(false);
    }
    if (bottomBarShown) {
      setFilterListVisible(false);
    }
    if (cykikGuideShown) {
      showCykikGuide(false);
    }
    if (filterSettingGuideShown) {
      showFilterGuide(false);
    }
    if (beautyGuideShown) {
      showBeautyGuide(false);
    }
    isAnimating = true;
    bottomBarVisible = visible;
    if (visible) {
      if (cykikGuideShown) {
        showCykikGuide(false);
      }
      if (filterSettingGuideShown) {
        showFilterGuide(false);
      }
      if (beautyGuideShown) {
        showBeautyGuide(false);
      }
      if (bottomBar != null) {
        bottomBar.setVisibility(View.VISIBLE);
        bottomBar.clearAnimation();
        bottomBar.setAlpha(0.0f);
        bottomBar.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            isAnimating = false;
          }
        }).start();
        if (exposureVisible) {
          showExposureSeekBar(false);
        }
      }
    } else {
      if (bottomBar != null) {
        bottomBar.clearAnimation();
        bottomBar.setAlpha(1.0f);
        bottomBar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (bottomBar != null) {
              bottomBar.setVisibility(View.GONE);
            }
            isAnimating = false;
          }
        }).start();
        if (!exposureHidden) {
          showExposureSeekBar(true);
        }
      }
    }
  }

  /**
   * The bar shows only while the filter panel exists. Showing an already VISIBLE bar or hiding a
   * GONE one returns without changing exposureVisible.
   */
  private void showExposureSeekBar(boolean visible) {
    if (visible) {
      if (getFilterFragment() == null) return;
      if (exposureSeekBar != null) {
        if (exposureSeekBar.getVisibility() == View.VISIBLE) return;
        exposureVisible = visible;
        exposureSeekBar.setVisibility(View.VISIBLE);
        exposureSeekBar.clearAnimation();
        exposureSeekBar.setAlpha(0.0f);
        exposureSeekBar.animate().alpha(1.0f).setDuration(300).setListener(null).start();
      }
    } else {
      if (exposureSeekBar != null && exposureSeekBar.getVisibility() == View.GONE) return;
      if (exposureSeekBar != null) {
        exposureVisible = visible;
        exposureSeekBar.clearAnimation();
        exposureSeekBar.setAlpha(1.0f);
        exposureSeekBar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (exposureSeekBar != null) {
              exposureSeekBar.setVisibility(View.GONE);
            }
          }
        }).start();
      }
    }
  }

  /**
   * Stores the state in recording, then makes a GONE popup INVISIBLE so it is measured. The slide
   * starts from a post because animateSideMenu needs the laid-out height.
   */
  private void showSideMenu(boolean visible) {
    isAnimating = true;
    recording = visible;
    if (controlsLayout != null) {
      if (controlsLayout.getVisibility() == View.GONE) {
        controlsLayout.setVisibility(View.INVISIBLE);
      }
      controlsLayout.post(() -> animateSideMenu(visible));
    }
  }

  private void animateSideMenu(boolean show) {
    if (controlsLayout != null) {
      controlsLayout.setVisibility(View.VISIBLE);
      ConstraintSet cs = new ConstraintSet();
      // Slides from the current translation to minus the popup height when shown (a 240 px popup
      // ends at -240) and back to 0 when hidden. Starting from the current value keeps a reversal
      // smooth.
      ValueAnimator va = ValueAnimator.ofInt((int) controlsLayout.getTranslationY(), show ? -controlsLayout.getHeight() : 0);
      va.setDuration(300);
      va.addUpdateListener(animation -> onSideMenuAnimate(cs, animation));
      va.setInterpolator(new AccelerateDecelerateInterpolator());
      va.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          if (!show && controlsLayout != null) {
            controlsLayout.setVisibility(View.GONE);
          }
          if (btnAction != null) {
            // The popup's action and OK buttons accept taps only after a show has finished, and a
            // hide disables them at its end.
            btnAction.setEnabled(show);
          }
          if (btnOk != null) {
            btnOk.setEnabled(show);
          }
          isAnimating = false;
        }
      });

      va.start();
    }
  }

  private void onSideMenuAnimate(ConstraintSet cs, ValueAnimator animation) {
    if (rootLayout != null && controlsLayout != null) {
      int value = (int) animation.getAnimatedValue();
      cs.clone(rootLayout);
      cs.setTranslationY(controlsLayout.getId(), value);
      cs.applyTo(rootLayout);
    }
  }

  /**
   * Fades the cykik balloon and its tail from the balloon's current alpha, so a reversal mid-fade
   * continues from where it was. On a hide both go GONE at the end; the flag is set before the
   * post.
   */
  private void showCykikGuide(boolean visible) {
    if (cykikGuide != null && ivCykikTail != null) {
      cykikGuideShown = visible;
      if (cykikGuide.getVisibility() == View.GONE) {
        cykikGuide.setVisibility(View.INVISIBLE);
      }
      if (ivCykikTail.getVisibility() == View.GONE) {
        ivCykikTail.setVisibility(View.INVISIBLE);
      }

      cykikGuide.post(new Runnable() {
        @Override
        public void run() {
          cykikGuide.setVisibility(View.VISIBLE);
          ivCykikTail.setVisibility(View.VISIBLE);
          ConstraintSet cs = new ConstraintSet();
          ValueAnimator va = ValueAnimator.ofFloat(cykikGuide.getAlpha(), visible ? 1.0f : 0.0f);
          va.setDuration(300);
          va.addUpdateListener(animation -> {
            if (cykikGuide != null && ivCykikTail != null) {
              float value = (float) animation.getAnimatedValue();
              cs.clone(rootLayout);
              cs.setAlpha(cykikGuide.getId(), value);
              cs.setAlpha(ivCykikTail.getId(), value);
              cs.applyTo(rootLayout);
            }
          });
          va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              if (!visible) {
                if (cykikGuide != null) {
                  cykikGuide.setVisibility(View.GONE);
                }
                if (ivCykikTail != null) {
                  ivCykikTail.setVisibility(View.GONE);
                }
              }
            }
          });
          va.start();
        }
      });
    }
  }

  /**
   * Same pattern as showCykikGuide for the beauty balloon and its tail.
   */
  private void showBeautyGuide(boolean visible) {
    if (beautyGuide != null && galleryIcon != null) {
      beautyGuideShown = visible;
      if (beautyGuide.getVisibility() == View.GONE) {
        beautyGuide.setVisibility(View.INVISIBLE);
      }
      if (galleryIcon.getVisibility() == View.GONE) {
        galleryIcon.setVisibility(View.INVISIBLE);
      }

      beautyGuide.post(new Runnable() {
        @Override
        public void run() {
          beautyGuide.setVisibility(View.VISIBLE);
          galleryIcon.setVisibility(View.VISIBLE);
          ConstraintSet cs = new ConstraintSet();
          ValueAnimator va = ValueAnimator.ofFloat(beautyGuide.getAlpha(), visible ? 1.0f : 0.0f);
          va.setDuration(300);
          va.addUpdateListener(animation -> {
            if (beautyGuide != null && galleryIcon != null) {
              float value = (float) animation.getAnimatedValue();
              cs.clone(rootLayout);
              cs.setAlpha(beautyGuide.getId(), value);
              cs.setAlpha(galleryIcon.getId(), value);
              cs.applyTo(rootLayout);
            }
          });
          va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              if (!visible) {
                if (beautyGuide != null) {
                  beautyGuide.setVisibility(View.GONE);
                }
                if (galleryIcon != null) {
                  galleryIcon.setVisibility(View.GONE);
                }
              }
            }
          });
          va.start();
        }
      });
    }
  }

  /**
   * Same pattern as showCykikGuide for the filter-setting balloon and its tail.
   */
  private void showFilterGuide(boolean visible) {
    if (filterGuide != null && flashIcon != null) {
      filterSettingGuideShown = visible;
      if (filterGuide.getVisibility() == View.GONE) {
        filterGuide.setVisibility(View.INVISIBLE);
      }
      if (flashIcon.getVisibility() == View.GONE) {
        flashIcon.setVisibility(View.INVISIBLE);
      }

      filterGuide.post(new Runnable() {
        @Override
        public void run() {
          filterGuide.setVisibility(View.VISIBLE);
          flashIcon.setVisibility(View.VISIBLE);
          ConstraintSet cs = new ConstraintSet();
          ValueAnimator va = ValueAnimator.ofFloat(filterGuide.getAlpha(), visible ? 1.0f : 0.0f);
          va.setDuration(300);
          va.addUpdateListener(animation -> {
            if (filterGuide != null && flashIcon != null) {
              float value = (float) animation.getAnimatedValue();
              cs.clone(rootLayout);
              cs.setAlpha(filterGuide.getId(), value);
              cs.setAlpha(flashIcon.getId(), value);
              cs.applyTo(rootLayout);
            }
          });
          va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              if (!visible) {
                if (filterGuide != null) {
                  filterGuide.setVisibility(View.GONE);
                }
                if (flashIcon != null) {
                  flashIcon.setVisibility(View.GONE);
                }
              }
            }
          });
          va.start();
        }
      });
    }
  }

  /**
   * Shows or removes the vertical brightness bar and dims the brightness button to 0.4 while the
   * bar is off.
   */
  private void showBrightnessBar(boolean visible) {
    zoomVisible = visible;
    if (visible) {
      if (btnBrightness != null) {
        btnBrightness.setAlpha(1f);
      }
      if (sbExposure != null) {
        sbExposure.setVisibility(View.VISIBLE);
      }
    } else {
      if (btnBrightness != null) {
        btnBrightness.setAlpha(0.4f);
      }
      if (sbExposure != null) {
        sbExposure.setVisibility(View.GONE);
      }
    }
  }

  private void switchToVideoMode() {
    if (callback != null) {
      callback.changeCameraMode(CameraMode.VIDEO, false);
    } else {
      Crashlytics.logException(new Throwable("callback is null"));
    }
  }

  private void requestVideoToggle() {
    if (callback != null) {
      callback.onShutterPressed();
    } else {
      Crashlytics.logException(new Throwable("callback is null"));
    }
  }

  /**
   * Resets only the counter of the current mode before opening the gallery, so the other mode's
   * badge count remains.
   */
  private void finishCapture(boolean force) {
    if (isVideoMode) {
      newVideoCount = 0;
    } else {
      photoCount = 0;
    }

    setAlbumButtonState(false);
    if (callback != null) {
      callback.openGallery(force);
    } else {
      Crashlytics.logException(new Throwable("callback is null"));
    }
  }

  public void notifyRecording(boolean recording) {
    if (callback != null) {
      callback.openStickerPanel(recording);
    }
  }

  private void hideFilterFragment() {
    showFilterFragment(false);
  }

  /**
   * Closes the more panel and balloons, then replaces the filter setting screen. commitNow runs
   * the transaction at once, so findFilterSettingFragment in onBackPressed can find it right away.
   */
  private void showFilterSetting() {
    if (bottomHidden) {
      animateBottomPanel(false);
    }
    if (cykikGuideShown) {
      showCykikGuide(false);
    }
    if (filterSettingGuideShown) {
      showFilterGuide(false);
    }
    if (beautyGuideShown) {
      showBeautyGuide(false);
    }
    getChildFragmentManager().beginTransaction()
        .replace(R.id.frame_filter_setting, FilterSettingFragment.Companion.newInstance(filterManager, new FilterSettingFragment.Callback() {
          @Override
          public void onClosed(boolean isApply) {
            // Applying saves the setting and posts a StartEvent; endFilterSetting runs whether or
            // not the change was applied.
            if (isApply) {
              filterManager.saveFilterSetting();
              EventBus.getInstance().post(new CameraEvents.StartEvent());
            }
            filterManager.endFilterSetting();
          }

          @Override
          public void onFilterSelected(CandyFilter candyFilter) {
            filterManager.updateFilter(candyFilter);
          }
        }), FilterSettingFragment.class.getSimpleName()).commitNowAllowingStateLoss();
  }

    /**
     * Returns while a collage capture is finishing or a capture is in progress. Otherwise it
     * closes every overlay and the filter panel, then calls the host's onHomePressed. The photo
     * shutter, the hardware keys and the delayed shutter all reach it.
     */
    private void dismissOverlays() {
        if (isCapturing) return;
        if (captureInProgress) return;

        if (beautyOn) showBeautyLayout(false);
        if (exposureVisible) showExposureSeekBar(false);
        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
        }

        if (bottomBarVisible) showBottomBar(false);
        if (bottomHidden) animateBottomPanel(false);
        if (bottomBarShown) setFilterListVisible(false);

        if (callback != null) {
            callback.onHomePressed();
        } else {
            Crashlytics.logException(new Throwable("callback is null"));
        }
    }

    private void onVideoShutterTapped() {
        // Refuses during a phone call (any call state other than idle) with a toast, and ignores
        // taps while the shutter view animates.
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            showToast(true, getString(R.string.cant_capture_video_during_call));
            return;
        }

        if (videoShutter != null && videoShutter.isAnimating()) return;

        if (bottomBarShown) setFilterListVisible(false);
        if (bottomHidden) animateBottomPanel(false);
        if (bottomBarVisible) showBottomBar(false);
        if (beautyOn) showBeautyLayout(false);
        if (exposureVisible) showExposureSeekBar(false);
        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
        }

        if (videoShutter != null) {
            // The shutter's mode picks the host call: NORMAL calls onShutterPressed, PAUSE calls
            // onPreviewStart and RESUME calls onPreviewStop. The mode changes with start, pause
            // and resume.
            switch (videoShutter.getMode()) {
                case NORMAL:
                    if (callback != null) {
                        callback.onShutterPressed();
                    } else {
                        Crashlytics.logException(new Throwable("callback is null"));
                    }
                    break;
                case PAUSE:
                    if (callback != null) {
                        callback.onPreviewStart();
                    } else {
                        Crashlytics.logException(new Throwable("callback is null"));
                    }
                    break;
                case RESUME:
                    if (callback != null) {
                        callback.onPreviewStop();
                    } else {
                        Crashlytics.logException(new Throwable("callback is null"));
                    }
                    break;
            }
        }
    }

    /**
     * Sets isAnimating before anything else, closes the more panel, then fades the ratio list and
     * its balloon tail over 250 ms. On a hide both go GONE at the end only if the list wasn't
     * reopened during the fade.
     */
    private void setFilterListVisible(final boolean visible) {

        isAnimating = true;


        if (bottomHidden) animateBottomPanel(false);

        if (guideIcon != null && filterList != null && rootLayout != null) {
            bottomBarShown = visible;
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
                    ValueAnimator fadeAnimator = ValueAnimator.ofFloat(visible ? 0f : 1f, visible ? 1.0f : 0f);
                    fadeAnimator.setDuration(250);
                    fadeAnimator.addUpdateListener(animation -> {
                        float value = (float) animation.getAnimatedValue();
                        set.clone(rootLayout);
                        set.setAlpha(filterList.getId(), value);
                        set.setAlpha(guideIcon.getId(), value);
                        set.applyTo(rootLayout);
                    });
                    fadeAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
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
     * Cross-fades the photo and video shutters over 250 ms. Both are disabled while the fade runs,
     * and the video shutter is reset to NORMAL at the start. At the end the video shutter is
     * enabled according to isVideoMode and the photo shutter when it is the one shown.
     */
    private void setVideoShutterVisible(final boolean visible) {
        isAnimating = true;
        if (btnShot != null && videoShutter != null && rootLayout != null) {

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
                                videoShutter.setEnabled(isVideoMode);
                                if (!visible) {
                                    videoShutter.setVisibility(View.GONE);
                                }
                            }
                            if (btnShot != null) {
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

        // All subscriptions go into eventDisposables so onStop can dispose them together. If onStart
        // ran again without disposing the earlier ones, every handler would run once per subscription.
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FlashChange.class, event -> onFlashChange(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.PairHolder.class, event -> onPairHolder(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ErrorCode.class, event -> onErrorCode(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FocusIndex.class, event -> onFocusIndex(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FileListResult.class, event -> onFileListResult(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ThumbnailReady.class, event -> onThumbnailReady(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.GridVisibility.class, event -> onGridVisibility(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FocusEvent.class, event -> onFocusEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ShutterEvent.class, event -> onShutterEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.SeekPosition.class, event -> onSeekPosition(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.SizeChange.class, event -> onSizeChange(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.PreviewStateEvent.class, event -> onPreviewState(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ShareRequest.class, event -> onShareRequest(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ScreenEvent.class, event -> onScreenEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FocusRequest.class, event -> onFocusRequest(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ResumeEvent.class, event -> onResumeEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.PreviewSize.class, event -> onPreviewSize(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.Orientation.class, event -> onOrientation(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.TouchState.class, event -> onTouchState(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.CancelEvent.class, event -> onCancelEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.DismissEvent.class, event -> onDismissEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.TimerTick.class, event -> onTimerTick(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ProgressValue.class, event -> onProgressValue(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FilterState.class, event -> onFilterState(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ModeChange.class, event -> onModeChange(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ExposureLock.class, event -> onExposureLock(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.RecordingState.class, event -> onRecordingState(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.MuteState.class, event -> onMuteState(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.CaptureRequest.class, event -> onCaptureRequest(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.RecordStopEvent.class, event -> onRecordStopEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.RecordStartEvent.class, event -> onRecordStartEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ActivityResult.class, event -> onActivityResultEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ItemCount.class, event -> onItemCount(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.MessageHolder.class, event -> onMessageHolder(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ReadyEvent.class, event -> onReadyEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ErrorEvent.class, event -> onErrorEvent(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(PrepareStackNextEvent.class, event -> onPrepareStackNext(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.LabelState.class, event -> onLabelState(event)));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FaceDataChanged.class, event -> onCameraConfigChanged(event)));
        // The brightness and show-result buttons follow the state the activity reports after a tap,
        // and a camera switch carries the new facing.
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.BrightnessVisibility.class, event -> showBrightnessBar(event.isVisible())));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ShowResultEvent.class, event -> updateConshotButton(false, event.isShowResult())));
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.CameraSwitched.class, event -> setFrontCamera(event.isFront())));
        // The flash icon starts from the mode the camera reports once it is open.
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FlashState.class, event -> updateFlashIcon(event.getFlashMode(), false)));
        // The activity's first-run startup task shows the camera guide.
        eventDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FirstRunEvent.class, event -> showGuide()));
    }

    private void onFlashChange(CameraEvents.FlashChange event) throws Exception {
        updateFlashIcon(event.getFlashMode(), event.isEnabled());
    }

    private void onPairHolder(CameraEvents.PairHolder event) throws Exception {
        applyPictureRatio(event.getCamera(), event.getEffect());
    }

    private void onErrorCode(CameraEvents.ErrorCode event) throws Exception {
        handleZoomEvent(event);
    }

    private void onFocusIndex(CameraEvents.FocusIndex event) throws Exception {
        setBeatValue(event.getIndex());
    }

    private void onFileListResult(CameraEvents.FileListResult event) throws Exception {
        onShotTaken(event.getSelectedIndex(), event.getNames(), event.getPaths(), event.isSorted());
    }

    private void onThumbnailReady(CameraEvents.ThumbnailReady event) throws Exception {
        // Shows the timer number again when a countdown is set and the transparent bar is off.
        // Then, unless the preferences suppress the ring, the save arc moves to 60.
        if (!CameraConfig.isTransparentBar) {
            if (pendingCount > 0) {
                showCountdown(pendingCount);
            }
        }
        // The two preferences are read once and cached in Boolean fields, where null means not
        // read yet; the next two handlers use the same cache.
        if (is533UserCache == null) {
            is533UserCache = getPref().getBoolean("is533User", false);
        }
        if (isFastFlashCache == null) {
            isFastFlashCache = getPref().getBoolean("pref_is_fast_flash", false);
        }
        // With fast flash on, this runs whenever isTransparentBar is false. Otherwise it runs
        // unless both is533User and isTransparentBar are set.
        if (isFastFlashCache) {
            if (!is533UserCache && !CameraConfig.isTransparentBar || !CameraConfig.isTransparentBar) {
                captureDelay = 60;
                animateProgressToTarget();
            }
        } else if (!is533UserCache || !CameraConfig.isTransparentBar) {
            captureDelay = 60;
            animateProgressToTarget();
        }
    }

    // Posted after the grid button changed CameraConfig.gridType.
    private void onGridVisibility(CameraEvents.GridVisibility event) throws Exception {
        updateGridIcon(CameraConfig.gridType);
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
        handleCollageEvent(event);
    }

    /**
     * First stage of the save ring: a 43 dp thumbnail of the shot is shown and the ring scales in,
     * and animateProgressRing then moves the arc to 20. Each shot adds one to photoCount, or two
     * with isSwapped, and marks the album badge.
     */
    private void onPreviewState(CameraEvents.PreviewStateEvent event) throws Exception {
        if (is533UserCache == null) {
            is533UserCache = getPref().getBoolean("is533User", false);
        }
        if (isFastFlashCache == null) {
            isFastFlashCache = getPref().getBoolean("pref_is_fast_flash", false);
        }
        if (isFastFlashCache) {
            if (!is533UserCache && !CameraConfig.isTransparentBar || !CameraConfig.isTransparentBar) {
                if (event.getState().mainBitmap != null && !event.getState().mainBitmap.isRecycled()) {
                    int size = (int) ScreenLayoutManager.getInstance(getActivity()).dpToPixel(43.0F);
                    // A recycled or missing bitmap is skipped, and the ring still appears without
                    // a new thumbnail.
                    Bitmap previewThumb = Bitmap.createScaledBitmap(event.getState().mainBitmap, size, size, false);
                    ivSaveStatus.setImageBitmap(previewThumb);
                }
                captureDelay = 20;
                showProgressRing(true);
            }
        } else if (!is533UserCache || !CameraConfig.isTransparentBar) {
            if (event.getState().mainBitmap != null && !event.getState().mainBitmap.isRecycled()) {
                int size = (int) ScreenLayoutManager.getInstance(getActivity()).dpToPixel(43.0F);
                Bitmap previewThumb = Bitmap.createScaledBitmap(event.getState().mainBitmap, size, size, false);
                ivSaveStatus.setImageBitmap(previewThumb);
            }
            captureDelay = 20;
            showProgressRing(true);
        }
        if (CameraConfig.isSwapped) {
            photoCount++;
        }
        photoCount++;
        setAlbumButtonState(true);
    }

    /**
     * Final stage: captureDelay 100 makes the arc animation hide the ring when it ends. The two
     * flags are cleared first so taps and the shutter work again.
     */
    private void onShareRequest(CameraEvents.ShareRequest event) throws Exception {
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

    // Posted after the vignette button changed CameraConfig.zoomStep (0 = on).
    private void onScreenEvent(CameraEvents.ScreenEvent event) throws Exception {
        setModeButtonActive(CameraConfig.zoomStep == 0);
    }

    // Posted by the activity's OrientationMonitor when the device shifts.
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
        rotateAllButtons(event.getDegrees());
    }

    private void onTouchState(CameraEvents.TouchState event) throws Exception {
        updateConshotButton(false, event.isPressed());
    }

    /**
     * CancelEvent pauses the recording clock and DismissEvent resumes it.
     */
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
        handleKeyCode(event.getValue());
    }

    private void onFilterState(CameraEvents.FilterState event) throws Exception {
        applyCaptureType(event.getFilter(), event.isActive());
    }

    private void onModeChange(CameraEvents.ModeChange event) throws Exception {
        updateItemSelection(event.getFlashMode(), event.isAnimated(), event.isFlipped());
    }

    private void onExposureLock(CameraEvents.ExposureLock event) throws Exception {
        setModeButtonActive(event.isLocked());
    }

    private void onRecordingState(CameraEvents.RecordingState event) throws Exception {
        animateViews(event.isRecording());
    }

    private void onMuteState(CameraEvents.MuteState event) throws Exception {
        setTextAlpha(event.isMuted());
    }

    private void onCaptureRequest(CameraEvents.CaptureRequest event) throws Exception {
        // A silent capture request (normal quality is the mute-shutter mode) leaves notifyChange false.
        notifyChange = event.getQuality() != CameraConfig.QualityLevel.NORMAL.ordinal();
        applyPictureRatio(event.getConfig(), cameraController);
    }

    private void onRecordStopEvent(CameraEvents.RecordStopEvent event) throws Exception {
        resetCollageState();
    }

    /**
     * Takes back the count added for a shot, two with isSwapped and one otherwise; the badge then
     * follows the current mode's counter.
     */
    private void onRecordStartEvent(CameraEvents.RecordStartEvent event) throws Exception {
        photoCount -= (CameraConfig.isSwapped ? 2 : 1);
        setAlbumButtonState(isVideoMode ? newVideoCount > 0 : photoCount > 0);
    }

    private void onActivityResultEvent(CameraEvents.ActivityResult event) throws Exception {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    private void onItemCount(CameraEvents.ItemCount event) throws Exception {
        onVideoStateChanged(event.getCount());
    }

    private void onMessageHolder(CameraEvents.MessageHolder event) throws Exception {
        handleMessage(event.getMessage());
    }

    /**
     * ReadyEvent starts the recording UI and ErrorEvent returns it to idle.
     */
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

    /**
     * The manager says whether this face data hides the strength bar; the bar follows that, then
     * the collage is applied.
     */
    private void onCameraConfigChanged(CameraEvents.FaceDataChanged evt) throws Exception {
        exposureHidden = filterManager.isExposureHidden(evt.getFaceData().index);
        showExposureSeekBar(!exposureHidden);
        setCollageData(evt.getFaceData());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing resets the cykik bar to 0 and turns the bling icon off.
        if (fineSeekBar != null) {
            fineSeekBar.setValue(0.0);
            blingEnabled = false;
            setBlingButtonState(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Clears only the onStart subscriptions, so the next onStart doesn't double them; the init
        // subscriptions stay until onDestroy.
        super.onStop();
        eventDisposables.clear();
    }

    // state 4 puts the video shutter into its pause mode
    private void onVideoStateChanged(int state) {
        if (state == 4) {
            if (videoShutter != null) {
                videoShutter.setTouchAnimation(true);
                videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
            }
        }
    }

    /**
     * The vignette button is at full alpha when active and 0.4 otherwise.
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
     * 0 shows the plain grid icon, 1 the circle grid and -1 the plain icon at 0.4 alpha. Any other
     * value leaves the button as it is.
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
     * OFF dims the icon to 0.4, and AUTO and TORCH show their own icons at full alpha. TORCH with
     * isNoti set also opens the front-flash notice. Other values leave the icon unchanged.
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

    private void onShotTaken(final int id, ArrayList<String> orgPaths, ArrayList<String> galleryPaths, boolean success) {
        // For result id 11, one shot's count is taken back (two with isSwapped), the badge is
        // updated and the top buttons return.
        if (id == 11) {
            boolean marginShown = CameraConfig.marginShown;
            photoCount -= CameraConfig.isSwapped ? 2 : 1;
            setAlbumButtonState(photoCount > 0);
            animateTopButtons(true);
        }
    }

    private List<CameraPageFragment> buildFilterItems() {
        return new DefaultShotModeFactory().createModes(getActivity(), pageClickListener);
    }

    /**
     * Runs only the top runnable; an empty stack does nothing.
     */
    private void runPendingAction(final Stack<Runnable> stack) {
        if (stack.size() > 0) {
            stack.pop().run();
        }
    }

    /**
     * Switches the UI between photo and video. It closes the strength bar and filter panel, drops
     * any collage for video, and picks the badge from the mode's counter. Video forces
     * CameraConfig.isTransparentBar off and disables the show-result button, while photo reloads
     * the flag from isPreviewPicture2. When b is true the shutter fires after 300 ms; otherwise
     * the mode label flashes.
     */
    private void applyCaptureType(final CameraMode mode, final boolean b) {
        if (exposureVisible) {
            showExposureSeekBar(false);
        }

        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
        }

        // The assignment inside the condition updates isVideoMode before anything below reads it.
        if (isVideoMode = (mode == CameraMode.VIDEO)) {
            if (cameraController != null) {
                setCollageData(null);
            }
            setAlbumButtonState(newVideoCount > 0);
            CameraConfig.isTransparentBar = false;
            if (btnShowResult != null) {
                btnShowResult.setButtonEnabled(false);
                btnShowResult.setAlpha(0.4f);
            }
        } else {
            setAlbumButtonState(photoCount > 0);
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

        viewPager.setCurrentItem(isVideoMode ? 1 : 0);
        final ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        // Width 0 makes ConstraintLayout size the ratio list from its constraints in photo mode;
        // video uses wrap content.
        set.constrainWidth(
                filterList.getId(),
                isVideoMode ? ConstraintSet.WRAP_CONTENT : 0);
        set.applyTo(rootLayout);


        setVideoShutterVisible(isVideoMode);
        if (collageListener != null) {
            // Video mode leaves collage entries out of the list, since collages are dropped above.
            collageListener.setCollageMode(isVideoMode ? RatioListAdapter.CollageMode.excludeCollage : RatioListAdapter.CollageMode.includeCollage);
        }

        if (b) {
            disposable = Completable.timer(300L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(()->{
                        onShutterClick();
            });
        } else {
            showShotModeIndicator();
        }
    }

    private void onShutterClick() throws Exception {
        if (isVideoMode) {
            onVideoShutterTapped();
        } else {
            dismissOverlays();
        }
    }

    /**
     * A null ratio only clears listener; nothing else changes. 1:1 uses dark icons at top and
     * bottom, 4:3 light top icons with dark bottom ones, and full light icons everywhere.
     */
    private void applyPictureRatio(final CameraListener pictureRatio, final FaceData cameraController) {
        final CameraListener prevRatio = this.listener;
        this.listener = pictureRatio;
        if (pictureRatio != null) {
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

            setCollageData(cameraController);

            final ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            double height = CameraConfig.screenSize.x;
            // On a 1080 px wide screen the frame is 1920 for full, 1440 for 4:3, and 1080 plus
            // layoutPaddingX for 1:1. It is capped at bottomOffset, so with an offset of 1632 the
            // full ratio gets 1632.
            height *= (pictureRatio == CameraListener.PIC_FULL) ? 1.77777777777778 : ((pictureRatio == CameraListener.PIC_4X3) ? 1.33333333333333 : 1.0);
            final int ratioHeight = ((int) height) + ((pictureRatio == CameraListener.PIC_1X1) ? ((int) CameraConfig.layoutPaddingX) : 0);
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
            if (btnRandom != null) {
                btnRandom.setImageResource(isWhiteTheme ? R.drawable.camera_btn_random_w : R.drawable.camera_btn_random_b);
            }
            if (beautyButton != null) {
                beautyButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_beauty_w : R.drawable.camera_btn_beauty_b);
            }
            if (addFilterButton != null) {
                addFilterButton.setImageResource(isWhiteTheme ? R.drawable.camera_btn_add_filter_w : R.drawable.camera_btn_add_filter_b);
            }
            if (blingButton != null) {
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
                // The recording time is white on the full theme or on a screen that isn't tall
                // with a non-square ratio, and themeColorLight otherwise.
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
            // Redraws the filter badge icon in the new theme without changing the badge state.
            setFilterButtonState(filterActive);
        }
    }

    /**
     * 0 hides the number and dims the button, and 3, 5, 10 and 15 show that number and their own
     * icon. Other values change nothing.
     */
    private void updateTimerIcon(final int type) {
        if (getContext() == null) {
            return;
        }

        switch (type) {
            case 0: {
                rotateText.setVisibility(View.INVISIBLE);
                if (btnTimer != null) {
                    btnTimer.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer),
                            null,
                            null);
                    btnTimer.setAlpha(0.4f);
                }
                break;
            }
            case 3: {
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 3));
                if (btnTimer != null) {
                    btnTimer.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_3s),
                            null,
                            null);
                    btnTimer.setAlpha(1f);
                }
                break;
            }
            case 5: {
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 5));
                if (btnTimer != null) {
                    btnTimer.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_5s),
                            null,
                            null);
                    btnTimer.setAlpha(1f);
                }
                break;
            }
            case 10: {
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 10));
                if (btnTimer != null) {

                    btnTimer.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_10s),
                            null,
                            null);
                    btnTimer.setAlpha(1f);
                }
                break;
            }
            case 15: {
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 15));
                if (btnTimer != null) {
                    btnTimer.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_15s),
                            null,
                            null);
                    btnTimer.setAlpha(1f);
                }
                break;
            }
        }
    }

    /**
     * A count of zero or less hides the number and clears its alpha.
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
     * Resets the countdown. Both animator sets are cancelled and dropped with their listeners so
     * neither can start another step. The number's alpha and scale are restored and the icon is
     * redrawn; pendingCount takes the new seconds.
     */
    private void setTimerSeconds(final int timerMode) {
        if (getContext() == null) {
            return;
        }
        timerCounting = false;
        pendingCount = timerMode;
        timerShotPending = false;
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
            rotateText.setAlpha(1f);
            rotateText.setScaleX(1f);
            rotateText.setScaleY(1f);
            updateTimerIcon(timerMode);
        }

    }

    private void showFrontFlashNoti() {
        // Shown only on Android O or later and while front_flash_noti is true.
        // commitAllowingStateLoss is asynchronous, so getFrontFlashNotiFragment finds the notice
        // only after the transaction has run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPref().getBoolean("front_flash_noti", true)) {
            FrontFlashNotiFragment fragment = FrontFlashNotiFragment.newInstance();
            fragment.setDismissListener(view -> dismissFrontFlashNoti(fragment, view));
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
     * The animators are built once and reused, and each call makes a new set. The number fades in
     * while scaleX and scaleY pop from 0.8 through 1.1 to 1.0 over 350 ms. If the countdown is
     * still pending at the end, a second set waits 300 ms, then fades out while growing to 1.1.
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

    private void updateConshotButton(boolean useLongClick, boolean isConshotOn) {
        // Sets the show-result button alpha from the flag. A toast, chosen by the flag, is shown
        // only when useLongClick is false.
        if (isConshotOn) {
                btnShowResult.setAlpha(1.0f);
        } else {
            btnShowResult.setAlpha(0.4f);
        }
        if(!useLongClick){
            showToast(false, getString(isConshotOn ? R.string.camera_conshot_off : R.string.camera_conshot));

        }
    }

    /**
     * btnFlash's tag holds a marker object after a long-press change and is cleared otherwise; the
     * icon then follows the reported mode.
     */
    private void updateItemSelection(FlashMode flashMode, boolean longPressed, boolean flashEnabled) {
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
     * Called by the host when a filter is chosen. It closes the cykik bar, the beauty layout and
     * the balloons, moves the strength bar to the filter's strength and flashes its name.
     */
    public void onFilterSelected(final CandyFilter filter){
        if(bottomBarVisible)
            showBottomBar(false);
        if(beautyOn)
            showBeautyLayout(false);
        if(cykikGuideShown)
            showCykikGuide(false);
        if(filterSettingGuideShown)
            showFilterGuide(false);
        if(beautyGuideShown)
            showBeautyGuide(false);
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

    /**
     * With a collage, the ratio icon draws it at 52 dp. Without one, the icon and list selection
     * fall back to the current ratio: list position 0 for full, 1 for 4:3 and 2 for 1:1. The pager
     * is hidden while any collage is set.
     */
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

    /**
     * The event's height field carries the collage cell index. An index below collageCount moves
     * the highlight there.
     */
    private void handleCollageEvent(CameraEvents.SizeChange event) {
            if(event.getHeight() < collageCount) {
                if (collageView != null) {
                    collageView.setSelPosition(event.getHeight());
                    collageView.invalidate();
                }
            }

        // RESET ends a collage capture and reapplies the collage. Any other stage counts one saved
        // shot; LAST marks isCapturing and restores the top buttons, and FIRST hides them.
        if(event.getStage() == CaptureStage.RESET){
            isCapturing = false;
            animateTopButtons(true);
            setCollageData(cameraController);
        }else{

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

    // True when every permission is already granted; nothing is requested.
    public boolean checkPermissionOnly(String[] permissions) {
        if (getContext() == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skipped for capture-intent launches or without both storage permissions. The media count
     * runs on the computation scheduler, and errors are ignored.
     */
    private void refreshAlbumState() {
        if (isRecording || (guideSuppressed || !checkPermissionOnly(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})))
            return;
        Completable.create(emitter -> queryNewMediaCount(emitter)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            public void onComplete() {
                Logger.e("get album new data update ui newPhoto : " + CameraUIFragment.this.photoCount + " newVideo : " + CameraUIFragment.this.newVideoCount);
                // Photo mode badges when photoCount is above 0, and video mode when newVideoCount
                // is. The counts are posted to the main thread before the completion, so this
                // handler sees them.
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

            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * Dates are stored in seconds. A missing last-capture date falls back to defDate2, which is
     * created as the current time the first time it is needed, so the first query counts nothing
     * older than that moment. The video check then reuses the same stored defDate2.
     */
    private void queryNewMediaCount(CompletableEmitter emitter) throws Exception {
        if (getPref() != null) {
            Logger.e("get album new data start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            long lastImageCaptureDate = getPref().getLong("lastImageDate2", -1L);
            long lastVideoCaptureDate = getPref().getLong("lastVideoDate2", -1L);
            if (lastImageCaptureDate == -1L) {
                lastImageCaptureDate = getPref().getLong("defDate2", -1L);
                if (lastImageCaptureDate == -1L) {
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
            final int newPhotos = GalleryLoader.countSince(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastImageCaptureDate);
            final int newVideos = GalleryLoader.countSince(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, lastVideoCaptureDate);
            // The counts are stored on the main thread, which also updates them after each shot.
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                this.photoCount = newPhotos;
                this.newVideoCount = newVideos;
            });
        }
        // Completes even without preferences, leaving both counts unchanged.
        emitter.onComplete();
    }

    /**
     * Sets the greeting word, clears a running label animation, then plays the greeting fade. The
     * animator is built once (hold at 1, then drop to 0 over 1 s) and restarted later; its
     * starting alpha is the one captured when it was built.
     */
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
            greetingAnimator = ObjectAnimator.ofFloat(greetingLayout, View.ALPHA,
                    greetingLayout.getAlpha(), 1f, 1f, 1f, 0f);
            greetingAnimator.setDuration(1000);
            greetingAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    super.onAnimationEnd(animation);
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

    /**
     * A filter named Soft with sub-name B shows as Soft and (B); an empty sub-name hides the
     * second line. The pulse animator is built once and reused.
     */
    private void showShotModeTitle(String title, String modeName) {
        shotModeTitle.setText(title);
        if (modeName != null && !modeName.isEmpty()) {
            shotModeSubtitle.setText("(" + modeName + ")");
            shotModeSubtitle.setVisibility(View.VISIBLE);
        } else {
            shotModeSubtitle.setVisibility(View.GONE);
        }
        if (pulseAnimator == null) {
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
            // Cancelling fires the end listener, which sets the label GONE, so VISIBLE has to be
            // set after the cancel.
            pulseAnimator.cancel();
        }
        bottomPanel2.setVisibility(View.VISIBLE);
        pulseAnimator.start();
    }

    /**
     * Shows Photo or Video on the label and starts the fade-in animation; its listener hides the
     * label at the end unless another call claimed it.
     */
    private void showShotModeIndicator() {
        if (bottomPanel2 == null) return;
        if (shotModeTitle != null) shotModeTitle.setText(isVideoMode ? R.string.camera_shot_mode_video : R.string.camera_shot_mode_photo);
        if (shotModeSubtitle != null) shotModeSubtitle.setVisibility(View.GONE);
        bottomPanel2.setAlpha(1f);
        bottomPanel2.setVisibility(View.VISIBLE);
        isShotModeShown = true;
        animation.cancel();
        bottomPanel2.clearAnimation();
        bottomPanel2.startAnimation(animation);
    }

    /**
     * Stores the badge flag and redraws the album icon in the current bottom theme.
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

    /**
     * The on icon is the same for every ratio. The off icon is dark for 1:1 and 4:3 and white for
     * full.
     */
    private void setBlingButtonState(boolean blingActive) {
        if (blingButton == null) return;
        if (blingActive) {
            blingButton.setImageResource(R.drawable.camera_btn_bling_on);
        } else {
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

    /**
     * The event's code becomes the highest zoom step. A non-zero value enables zoom and resets the
     * level to 0; zero leaves the zoom state unchanged.
     */
    private void handleZoomEvent(CameraEvents.ErrorCode event) {
        maxZoom = event.getCode();
        if (maxZoom != 0) {
            zoomEnabled = true;
            targetZoom = 1.0F;
            zoomLevel = 0;
            if (zoomView != null) {
                zoomView.setMaxZoom(maxZoom);
                zoomView.setMaxRectSize(CameraConfig.screenSize.x);
                zoomView.setZoomLevel(zoomLevel);
            }
        }
    }

    /**
     * Stores the new-filter badge flag and redraws the filter icon in the current bottom theme.
     */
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
     * Returns if the panel is already open. Otherwise it logs the click, slides the capture
     * controls and adds the panel. commitNow runs the transaction at once, which lets
     * showExposureSeekBar find the panel right after.
     */
    private void showFilterFragment(boolean isCaptureMode) {
        if (getFilterFragment() != null) {
            return;
        }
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
                                                             showToast(false, getString(R.string.filter_favor_explain_way));
                                                         }

                                                         @Override
                                                         public void onNoFilters() {
                                                             showToast(true, getString(R.string.problem_retry));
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
        showExposureSeekBar(true);
    }

    @Nullable
    private FilterFragment getFilterFragment() {
        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("FilterFragment");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * While IDLE, the top buttons, album and pager fade with the shutter group. During a session,
     * album alpha is written only below 0.4. Only the shutter of the current mode is faded.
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
        set.setAlpha(btnRandom.getId(), alpha2);
        set.applyTo(rootLayout);
    }

    /**
     * Fades the flash frame in over 150 ms. At the end it fades out again when a collage still has
     * cells left (previewHeight below collageCount) or adVisible is set; otherwise it stays shown.
     */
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
     * Saves the current window brightness, applies dimBrightness and shows the mask. FocusEvent
     * triggers this and ShutterEvent reverses it through restoreBrightness.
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
        brightnessMask.setVisibility(View.GONE);
    }

    private FilterSettingFragment findFilterSettingFragment() {
        try {
            return (FilterSettingFragment) this.getChildFragmentManager().findFragmentByTag(FilterSettingFragment.class.getSimpleName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs only while the frame is visible; it fades out over 150 ms and then hides the frame.
     */
    private void fadeOutIndicator() {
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

    /**
     * Recording true fades the shutter group to 0 and sets it INVISIBLE at the end. False makes it
     * VISIBLE at the start, so the fade-in is seen.
     */
    private void animateViews(final boolean uiop) {
        if (rootLayout != null) {
            final ConstraintSet constraintSet = new ConstraintSet();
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
        Crashlytics.logException(new Throwable("view is null"));
    }

    // The views faded by applyButtonAlpha stop taking taps while hidden.
    private void hide() {
        setFadedViewsVisibility(View.INVISIBLE);
    }

    private void show() {
        setFadedViewsVisibility(View.VISIBLE);
    }

    /**
     * Hides or shows the gallery, filter and random buttons and the shutter of the current mode,
     * so hidden buttons take no taps.
     */
    private void setFadedViewsVisibility(int visibility) {
        for (View view : new View[]{galleryButton, filterButton2, btnRandom, isVideoMode ? videoShutter : btnShot}) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Marks RECORDING, hides the top buttons and closes every panel. The zoom view leaves mode 10,
     * the focus view gets state 300, the clock restarts at 00:00:00 and ticks each second, the
     * shutter turns to its pause mode and the pager fades out.
     */
    private void startRecording() {
        state = RecordingState.RECORDING;
        animateTopButtons(false);
        if (bottomHidden) {
            animateBottomPanel(false);
        }
        if (bottomBarShown) {
            setFilterListVisible(false);
        }
        if (bottomBarVisible) {
            showBottomBar(false);
        }
        if (beautyOn) {
            showBeautyLayout(false);
        }
        if (exposureVisible) {
            showExposureSeekBar(false);
        }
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
            if (lastDate == null) {
                lastDate = new Date();
            }
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("hh:mm:ss");
            }
            // The interval runs on the main scheduler, so updateTimeText changes the view on the
            // main thread.
            timerDisposable = Observable.interval(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {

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

    /**
     * A new start time begins a segment while pausedDuration keeps the earlier ones, so after 10
     * s, a pause and a resume, the clock continues from 10 s.
     */
    private void resumeRecording() {
        state = RecordingState.RECORDING;
        recordStartTime = System.currentTimeMillis();
        timerDisposable = Observable.interval(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {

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

    /**
     * Adds the finished segment to pausedDuration before stopping the ticker, so the shown time
     * freezes at the pause.
     */
    private void pauseRecording() {
        state = RecordingState.PAUSED;
        pausedDuration += System.currentTimeMillis() - recordStartTime;
        if (!(timerDisposable == null || timerDisposable.isDisposed())) {
            timerDisposable.dispose();
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.RESUME);
        }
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

            private void removeListeners(Animator animator) {
                animator.removeAllListeners();
            }
        });
        fadeAnimator.setDuration(250);
        fadeAnimator.start();
    }

    /**
     * Returns to IDLE: stops the clock, resets the shutter, fades the pager back, restores the
     * timer number if a countdown is set and shows the top buttons.
     */
    private void stopRecording() {
        state = RecordingState.IDLE;
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }
        animateViewPager(false);
        // With a pending count, the timer seconds are restored from CameraConfig.timer once
        // recording ends.
        if (pendingCount > 0) {
            setTimerSeconds(CameraConfig.timer);
        }
        animateTopButtons(true);
    }

    /**
     * Like stopRecording, but also resets the shutter's touch animation and shows a saved or
     * failed toast. getString can throw once detached, so the toast is wrapped.
     */
    private void finishRecording(boolean saveFailed) {
        state = RecordingState.IDLE;
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        if (CameraConfig.adVisible) {
            fadeOutAndClear();
        }
        if (videoShutter != null) {
            videoShutter.setTouchAnimation(false);
        }
        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }
        try {
            if (saveFailed) {
                showToast(true, getString(R.string.error_camera_save));
            } else {
                showToast(false, getString(R.string.video_saved));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        animateViewPager(false);
        if (pendingCount > 0) {
            setTimerSeconds(CameraConfig.timer);
        }
        animateTopButtons(true);
    }

    /**
     * Codes 24, 25 and 27 act as the shutter, or as back while a guide is attached. Code 168
     * raises the zoom by 2 up to maxZoom and 169 lowers it by 2 to 0. Other codes and disabled
     * zoom do nothing; at level 5 with max 6, a raise goes to 6.
     */
    private void handleKeyCode(int keyCode) {
        if (keyCode == 24 || keyCode == 25 || keyCode == 27) {
            if (findGuideFragment() != null) {
                onBackPressed();
            } else if (isVideoMode) {
                onVideoShutterTapped();
            } else {
                dismissOverlays();
            }
        } else if (keyCode != 168) {
            if (keyCode == 169 && zoomEnabled) {
                targetZoom = (float) Math.max(zoomLevel - 2, 0);
                try {
                    if (((float) zoomLevel) > targetZoom) {
                        zoomLevel = (int) targetZoom;
                        zoomView.setZoomMode(10);
                        zoomView.setZoomLevel(zoomLevel);
                        zoomView.invalidate();
                        if (callback != null) {
                            callback.setZoomLevel(zoomLevel);
                        }
                        if (exitDisposable != null && !exitDisposable.isDisposed()) {
                            exitDisposable.dispose();
                        }
                        // Each step replaces the previous timer, so the zoom view returns to mode
                        // 11 two seconds after the last step.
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
            targetZoom = (float) Math.min(zoomLevel + 2, maxZoom);
            try {
                if (((float) zoomLevel) < targetZoom) {
                    zoomLevel = (int) targetZoom;
                    zoomView.setZoomMode(10);
                    zoomView.setZoomLevel(zoomLevel);
                    zoomView.invalidate();
                    if (callback != null) {
                        callback.setZoomLevel(zoomLevel);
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

    /**
     * Runs on RecordStopEvent: the collage highlight goes back to the first cell, a set countdown
     * is shown again and the host returns to preview.
     */
    private void resetCollageState() {
        if (cameraController != null && collageView != null) {
            collageView.setSelPosition(0);
            collageView.setVisible(true);
        }
        if (pendingCount > 0) {
            showCountdown(pendingCount);
        }
        if (callback != null) {
            callback.onBackToPreview();
        }
    }

    /**
     * The tick count is ignored. Elapsed time is recomputed from the timestamps, so a skipped tick
     * still shows the right time.
     */
    private void updateTimeText(long tick) {
        if (marginText != null && lastDate != null) {
            long currentTimeMillis = System.currentTimeMillis() - recordStartTime;
            long total = pausedDuration + currentTimeMillis;
            lastDate.setTime(total);
            // Elapsed time shown as hours, minutes and seconds, independent of the device time zone
            long totalSeconds = total / 1000L;
            // 65 000 ms paused plus a 3 725 000 ms segment gives 3790 s, shown as 01:03:10.
            marginText.setText(String.format("%02d:%02d:%02d", Long.valueOf(totalSeconds / 3600L), Long.valueOf((totalSeconds / 60L) % 60L), Long.valueOf(totalSeconds % 60L)));
        }
    }

    private void updateProgress(ValueAnimator valueAnimator) {
        if (arcProgress != null) {
            arcProgress.setProgress(((Integer) valueAnimator.getAnimatedValue()).intValue());
        }
    }

    /**
     * Scales the ring and thumbnail from 0 to 1 or from 1 to 0 over 150 ms. After a show the arc
     * moves to captureDelay; after a hide both go GONE and the arc resets to 0.
     */
    private void animateProgressRing(final boolean show) {
        final ConstraintSet constraintSet = new ConstraintSet();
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

    /**
     * Moves the arc from its current value to captureDelay over 200 ms, unless progressHidden is
     * set. A still-running earlier animator loses its listeners, so it no longer updates the arc
     * or fires its end action.
     */
    private void animateProgressToTarget() {
        if (!progressHidden) {
            if (arcProgress != null) {
                if (fadeAnimator != null && fadeAnimator.isRunning()) {
                    fadeAnimator.removeAllUpdateListeners();
                    fadeAnimator.removeAllListeners();
                }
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
                        // Only the final target of 100 scales the ring out; 20 and 60 leave it up.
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

    /**
     * Makes a GONE ring INVISIBLE so it is laid out, then starts the scale from a post so the
     * pivots apply to measured views.
     */
    private void showProgressRing(final boolean show) {
        if (!progressHidden) {
            if (arcProgress != null) {
                if (arcProgress.getVisibility() == 8) {
                    arcProgress.setVisibility(4);
                    ivSaveStatus.setVisibility(4);
                }
                arcProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        animateProgressRing(show);
                    }
                });
            }
        }
    }

    /**
     * A single tap closes the first open layer and consumes the tap. With nothing open it focuses
     * at the tap point through the focus view and the host.
     */
    protected boolean handleTouch(MotionEvent motionEvent) {
        if (isGuideShowing()) {
            if (findGuideFragment().dismiss()) {
                guideDismissed = false;
            }
            return true;
        }
        if (bottomHidden) {
            animateBottomPanel(false);
            return true;
        }
        if (bottomBarShown) {
            setFilterListVisible(false);
            return true;
        }
        if (beautyOn) {
            showBeautyLayout(false);
            return true;
        }
        if (bottomBarVisible) {
            showBottomBar(false);
            return true;
        }
        // Hiding the strength bar doesn't consume the tap; the checks below still run.
        if (exposureVisible) {
            showExposureSeekBar(false);
        }
        if (getFilterFragment() != null) {
            animateCaptureButtons(false);
            getFilterFragment().remove();
            return true;
        }
        if (callback != null) {
            focusView.setFocusState(301, (int) motionEvent.getX(), (int) motionEvent.getY());
            callback.onFocusTapped((int) motionEvent.getX(), (int) motionEvent.getY());
        }
        return true;
    }

    /**
     * Message 112 drives the countdown with arg1 as the remaining count. Zero ends it and hides
     * the number; any other value shows it and plays the pop.
     */
    private void handleMessage(Message message) {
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

    /**
     * Marks isCameraFirst and sizes the guide to the screen. It uses guideListener when set, and
     * otherwise chooses switch-filter or show-filter. commitNow attaches the guide at once so
     * isGuideShowing sees it.
     */
    private void showGuide() {
        guideShownThisSession = true;
        getPref().edit().putBoolean("isCameraFirst", true).apply();
        final FragmentGuide guideFragment = FragmentGuide.newInstance();
        guideFragment.setGuideStyle(CameraConfig.screenSize.y + CameraConfig.layoutOffsetX);
        FrameLayout guideLayout = (FrameLayout) root.findViewById(R.id.frame_guide);
        guideFragment.setOnGuideFinishListener(isCrarded -> onGuideDismissed(guideFragment, guideLayout, isCrarded));
        if (guideListener == null) {
            guideFragment.setState(switchFilterGuidePending ? FragmentGuide.GuideState.CAMERA_SWITCH_FILTER : FragmentGuide.GuideState.CAMERA_SHOW_FILTER);
        } else {
            guideFragment.setState(guideListener);
        }
        if (guideLayout != null) {
            guideLayout.setVisibility(View.VISIBLE);
            getChildFragmentManager().beginTransaction().replace(R.id.frame_guide, guideFragment, FragmentGuide.TAG).commitNowAllowingStateLoss();
            guideDismissed = true;
        }
    }

    /**
     * isCrarded true means the guide's action is performed. Dismissing the switch-filter guide
     * also clears switchFilterGuidePending, so the next showGuide uses the show-filter state. The
     * show-filter guide without the action dispatches NONE.
     */
    private void onGuideDismissed(FragmentGuide guideFragment, FrameLayout guideLayout, boolean isCrarded) {
        if (guideFragment != null) {
            if (guideFragment.getState() == FragmentGuide.GuideState.CAMERA_SWITCH_FILTER) {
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
                // Uses the direction onFling stored on the guide state before dismissing it:
                // DEFAULT_CODE selects the next filter and ALT_CODE the previous one.
                if (filterManager != null && findGuideFragment() != null && findGuideFragment().getState() != null) {
                    // Uses the action that onFling stored on the guide state before dismissing it:
                    // DEFAULT_CODE (next) or ALT_CODE (previous).
                    if (findGuideFragment().getState().getCode() == FragmentGuide.GuideState.DEFAULT_CODE) {
                        filterManager.nextFilter();
                    } else if (findGuideFragment().getState().getCode() == FragmentGuide.GuideState.ALT_CODE) {
                        filterManager.previousFilter();
                    }
                }
                break;
            case CAMERA_SHOW_FILTER:
                showFilterRequested = true;
                showFilterFragment(false);
                break;
            case CAMERA_CHANGE_CAMERA:
                if (callback != null) {
                    callback.onCameraSwitched();
                }
                break;
            case NONE:
                break;
            default:
                if (!hintShown) {
                    hintShown = true;
                    if (callback != null) {
                        callback.onFilterPanelOpened();
                    }
                }
                break;
        }
    }

    /**
     * Turns the listed controls to the absolute angle over ANIM_DURATION ms, so repeated events
     * with the same angle leave them still.
     */
    private void rotateAllButtons(int degree) {
        animateRotation(ANIM_DURATION, degree,
                btnHome, filterButton, btnSwitchCam, collageIcon,
                albumButton, filterButton2, btnShot, galleryButton, btnRandom,
                btnTouchShot, btnShowResult, btnVignette, btnGrid, btnFlash,
                btnBrightness, btnTimer, btnFilterSetting, btnSetting,
                beautyButton, blingButton, rotateText, bottomPanel2, greetingLayout);
    }

    /**
     * Every view passed must be non-null, because each one's animate() is called without a check.
     */
    private void animateRotation(int duration, int degree, View... views) {
        for (View view : views) {
            view.animate().setDuration(duration).rotation(degree);
        }
    }

    private boolean isGuideShowing() {
        // A guide still fading in counts as showing, so taps during the fade-in dismiss it too.
        return findGuideFragment() != null && (findGuideFragment().isVisible() || findGuideFragment().isFadingIn());
    }

    private FragmentGuide findGuideFragment() {
        try {
            return (FragmentGuide) getChildFragmentManager().findFragmentByTag(FragmentGuide.TAG);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resets the focus view, then shows the camera-change guide once per install, marked by
     * isCameraSecond.
     */
    private void showSecondGuide() {
        if (focusView != null) {
            focusView.setFocusState(300);
        }
        if (getPref() != null && !getPref().getBoolean("isCameraSecond", false)) {
            guideListener = FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA;
            showGuide();
            getPref().edit().putBoolean("isCameraSecond", true).apply();
        }
    }

    private void notifyCallbackReady() {
        if (callback != null) {
            callback.onSimilarStart();
        }
    }

    /**
     * Moves the beauty bar to the value the host reports.
     */
    private void setBeatValue(int value) {
        Logger.e("Alex sbBeat : " + value);
        if (beatSeekbar != null) {
            beatSeekbar.setValue(value);
        }
    }

    // Horizontal swipes change the filter, vertical swipes open or close panels.
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A distance in pixels, not a velocity: flings shorter than 120 px along their main axis
         * do nothing.
         */
        protected int flingThreshold = 120;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return handleTouch(e);
        }

        /**
         * Ignored while the zoom view is in mode 10. Distance along the larger axis sets the
         * direction, so a move of 200 px left and 40 px down counts as left.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (zoomView != null && zoomView.getZoomMode() == 10) {
                return false;
            }
            try {
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    // A left swipe selects the next filter and a right swipe the previous one. A
                    // showing guide is dismissed instead, and the swipe direction is stored in its
                    // state's code so dispatchGuideAction can follow it.
                    if (e1.getX() - e2.getX() > flingThreshold) {
                        if (isGuideShowing()) {
                            if (findGuideFragment() != null && findGuideFragment().getState() != null) {
                                if (findGuideFragment().getState() == FragmentGuide.GuideState.CAMERA_SWITCH_FILTER) {
                                    findGuideFragment().setFinishResult(true);
                                }
                                findGuideFragment().getState().setCode(FragmentGuide.GuideState.DEFAULT_CODE);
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
                            filterManager.nextFilter();
                        }
                    } else if (e2.getX() - e1.getX() > flingThreshold) {
                        if (isGuideShowing()) {
                            if (findGuideFragment() != null && findGuideFragment().getState() != null) {
                                if (findGuideFragment().getState() == FragmentGuide.GuideState.CAMERA_SWITCH_FILTER) {
                                    findGuideFragment().setFinishResult(true);
                                }
                                findGuideFragment().getState().setCode(FragmentGuide.GuideState.ALT_CODE);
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
                    // An upward swipe opens the filter panel when none is open, unless a guide,
                    // recording or countdown is active; an open ratio list or more panel is closed
                    // first instead.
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
                        // Downward swipes that start within 50 px of the top are ignored.
                        if (e1.getY() < 50) {
                            return false;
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

                        // Back handling runs when no guide is showing. If nothing consumed back,
                        // a cancel is notified.
                        if (!onBackPressed()) {
                            notifyCancel();
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            // Every path that reaches here returns false, including exceptions, which are
            // swallowed.
            return false;
        }
    }

    // Pinch zoom: steps the zoom level by 2 per scale event, bounded by maxZoom.
    private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Set in onScaleBegin from the host's isZoomAllowed; onScale does nothing while it is
         * false.
         */
        boolean scaleActive = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!scaleActive) {
                return false;
            }
            // Span changes under 4 px are ignored, so a steady two-finger hold doesn't step the
            // zoom.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4)
                return false;
            if (zoomEnabled) {
                if (detector.getScaleFactor() > 1.0) {
                    // At level 3 with a maximum of 4, a spread moves to 4; at the maximum no
                    // change is sent.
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
            // Returns the zoom view to mode 11 200 ms after the pinch ends.
            zoomView.postDelayed(() -> restoreZoomMode(), 200);
            super.onScaleEnd(detector);
        }

        private void restoreZoomMode() {
            zoomView.setZoomMode(11);
            zoomView.invalidate();
        }
    }

    /**
     * Disposes the init subscriptions, the delayed shutter and the recording clock, and clears
     * callback so late callbacks skip the host.
     */
    @Override
    public void onDestroy() {
        disposables.clear();
        if (disposable != null) disposable.dispose();
        if (timerDisposable != null) timerDisposable.dispose();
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
