package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollagueIconView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;
import com.crashlytics.android.Crashlytics;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.ui.TouchableViewPager;

import java.text.SimpleDateFormat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String  TAG = "CameraUIFragment";
    /**
     * Any state other than IDLE makes back open the side menu and keeps the album button disabled
     * after capture-button animations.
     */
    private enum State {
        RECORDING,
        PAUSED,
        IDLE
    }

    private GestureDetector gestureDetector;

    private ScaleGestureDetector scaleDetector;

    private ObjectAnimator objectAnimator;
    private ValueAnimator valueAnimator;

    private Disposable    disposable        = null;
    private Disposable    subscription;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private CameraListener listener = null;
    private State state = State.IDLE;


    private Animation animation;

    private CameraCallback              callback;


    private ConstraintLayout                bottomPanel;
    private ScaleImageView btnHome;
    private ScaleImageView filterButton;
    private ScaleImageView btnSwitchCam;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView galleryButton;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton2;
    private ScaleImageView sideButton;
    private ScaleImageView btnShot;
    private ScaleImageView addFilterButton;
    private CollagueIconView collageIcon;
    private VideoShutterView videoShutter;

    private boolean isAnimating;

    private ConstraintLayout rootLayout;

    private boolean guideDismissed;

    @Override
    public boolean onBackPressed() {
        // Back is handled by the first open layer in this chain, and that layer consumes it. Guide
        // and label overlays close before panels, bars and fragments, so moving a branch changes
        // which layer one press closes.
        if (getFrontFlashNotiFragment() != null) {
            getFrontFlashNotiFragment().remove();
            return true;
        } else if (isGuideShowing()) {
            // guideDismissed is reset only when the guide fragment reports that it handled back.
            // Back is consumed either way.
            if (findGuideFragment().handleBack()) {
                guideDismissed = false;
            }
            return true;
        } else if (filterSettingGuideShown) {
            setRatioLabelVisible(false);
            return true;
        } else if (cykikGuideShown) {
            setFlashLabelVisible(false);
            return true;
        } else if (beautyGuideShown) {
            setTimerLabelVisible(false);
            return true;
        } else if (bottomHidden) {
            animateBottomPanel(false);
            return true;
        } else if (mBottomBarShown) {
            setFilterListVisible(false);
            return true;
        } else if (beautyOn) {
            setTopBarVisible(false);
            return true;
        } else if (mBottomBarVisible) {
            setBottomBarVisible(false);
            return true;
        } else if (recording) {
            showSideMenu(false);
            return true;
        }else if (findFilterSettingFragment() != null) {
            if (!findFilterSettingFragment().onBackPressed()) {
                findFilterSettingFragment().remove();
            }
            return true;
        } else if (getFilterFragment() != null) {

            if (!getFilterFragment().onBackPressed()) {
                // The filter fragment declined the back press. The exposure bar is closed and the
                // capture buttons animate out before the fragment is removed.
                if (mExposureVisible) {
                    setExposureBarVisible(false);
                }
                animateCaptureButtons(false);
                getFilterFragment().remove();
            }
            return true;
        } else if (state != State.IDLE) {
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

    /**
     * Reads the field once into a local, so the null check and the release call use the same
     * reference.
     */
    private void releaseCameraController() {
        CameraCallback callback = this.callback;
        if (callback != null) {
            callback.release();
        }
    }

    private boolean bottomHidden = false;
    private boolean mBottomBarShown = false;
    private boolean beautyOn = false;
    private boolean mBottomBarVisible = false;
    private boolean mExposureVisible = false;
    private boolean cykikGuideShown = false;
    private boolean beautyGuideShown = false;
    private boolean filterSettingGuideShown = false;
    private boolean recording = false;
    private SimpleDateFormat dateFormat;
    private TextView marginText;


    private void animateBottomPanel(final boolean show) {
        isAnimating = true;

        if (mBottomBarShown) {
            setFilterListVisible(false);
        }
        if (bottomPanel != null && rootLayout != null) {
            bottomHidden = show;

            if (ivMoreBalloonTail != null && ivMoreBalloonTail.getVisibility() == View.GONE) {
                ivMoreBalloonTail.setVisibility(View.INVISIBLE);
            }

            // A GONE view is switched to INVISIBLE first, and the fade starts in post() on a later
            // pass. This keeps the panel and balloon tail hidden until the animator sets their
            // alpha.
            if (bottomPanel.getVisibility() == View.GONE) {
                bottomPanel.setVisibility(View.INVISIBLE);
            }

            bottomPanel.post(new Runnable() {
                @Override
                public void run() {
                    bottomPanel.setVisibility(View.VISIBLE);
                    ivMoreBalloonTail.setVisibility(View.VISIBLE);
                    ConstraintSet set = new ConstraintSet();
                    final ValueAnimator animator = ValueAnimator.ofFloat(show ? 0F : 1F, show ? 1F : 0F);
                    // Fades run for 250 ms. The filter, pager and capture-button animations below
                    // use 300 ms.
                    animator.setDuration(250);
                    animator.addUpdateListener(animator1 -> {
                        float alpha = (float) animator1.getAnimatedValue();
                        // Each frame re-clones rootLayout and then overrides only alpha.
                        // Constraint changes made elsewhere during the 250 ms fade are kept rather
                        // than overwritten by a stale set.
                        set.clone(rootLayout);

                        set.setAlpha(bottomPanel.getId(), alpha);
                        set.setAlpha(ivMoreBalloonTail.getId(), alpha);
                        set.applyTo(rootLayout);
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // bottomHidden holds the last show argument. When show was false, both
                            // views end GONE, so the next call must lift them out of GONE again.
                            if (!bottomHidden && bottomPanel != null) {
                                bottomPanel.setVisibility(View.GONE);
                                ivMoreBalloonTail.setVisibility(View.GONE);
                            }
                            // isAnimating is cleared only here, after the fade completes.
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
        // Repeating the current state does nothing, so a fade already running is never restarted
        // from its opposite end.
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

                    // Enabled state changes only after the fade ends, so during the 250 ms the
                    // buttons keep their previous state. On fade-out they stay tappable until
                    // fully transparent.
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

    private void applyTopButtonsAlpha(ConstraintSet set, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue();
        set.clone(rootLayout);

        set.setAlpha(filterButton.getId(), alpha);
        set.setAlpha(btnHome.getId(), alpha);
        set.setAlpha(btnSwitchCam.getId(), alpha);
        set.setAlpha(collageIcon.getId(), alpha);


        set.applyTo(rootLayout);
    }



    private boolean topButtonsVisible = true, bottomButtonsVisible = true;

    // Bottom buttons fade animation
    private void animateBottomButtons(final boolean show) {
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

                    if (sideButton != null) {
                        sideButton.setEnabled(show);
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
        set.setAlpha(sideButton.getId(), alpha);

        set.applyTo(rootLayout);
    }

    private ScaleTextView btnVideoCancel;

    private ScaleTextView btnVideoSave;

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
        // Two curves share one animator. With show true, the side buttons go 0 to 1 while the
        // album button goes 0 to 0.5. At an interpolated fraction of 0.5 that gives alphas of 0.5
        // and 0.25.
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

                if (sideButton != null) {
                    sideButton.setEnabled(show);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void applyFilterButtonsAlpha(PropertyValuesHolder filterButtonAlpha, PropertyValuesHolder otherButtonAlpha,
                                         ConstraintSet set, ValueAnimator animation) {
        // Values are looked up by holder name, so each name must stay unique within the animator.
        float alpha = (float) animation.getAnimatedValue(filterButtonAlpha.getPropertyName());
        float alpha2 = (float) animation.getAnimatedValue(otherButtonAlpha.getPropertyName());


        set.clone(rootLayout);

        set.setAlpha(albumButton.getId(), alpha2);
        set.setAlpha(galleryButton.getId(), alpha);
        set.setAlpha(filterButton2.getId(), alpha);
        set.setAlpha(sideButton.getId(), alpha);

        set.applyTo(rootLayout);
    }

    private TouchableViewPager  viewPager;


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
        // The direction is inverted here: show true fades the pager and bottom buttons from 1 to
        // 0. The save, cancel and margin labels get 1 minus that, so they go from 0 to 1.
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

                if (sideButton != null) {

                    sideButton.setEnabled(!show);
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
        set.setAlpha(sideButton.getId(), alpha);

        set.setAlpha(viewPager.getId(), alpha);

        set.setAlpha(btnVideoSave.getId(), 1F - alpha);
        set.setAlpha(btnVideoCancel.getId(), 1F - alpha);
        set.setAlpha(marginText.getId(), 1F - alpha);

        set.applyTo(rootLayout);
    }

    private ImageView ivMoreBalloonTail;
    private boolean isVideoMode  = false;
    private boolean guideSuppressed = false;
    private boolean isBeautyMode = false;
    private boolean guideShownThisSession = false;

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
            // With show true the buttons move down by 50 dp, shrink from 1 to 0.8 and fade from 1
            // to 0. Show false runs the same path in reverse.
            final PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("pvh_ty", show ? 0F : layoutManager.dpToPx(50F),
                    show ? layoutManager.dpToPx(50F) : 0F);
            final PropertyValuesHolder scale = PropertyValuesHolder.ofFloat("pvh_sxy", show ? 1F : 0.8F, !show ? 1F : 0.8F);
            final PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("pvh_a", show ? 1F : 0F, !show ? 1F : 0F);
            final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(scale, translationY, alpha);
            animator.addUpdateListener(animation -> applyCaptureButtonsTransform(translationY, scale, alpha, set, animation));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isAnimating = false;
                    // The resting scale matches the animation's end scale: 0.8 after show, 1 after
                    // hide. The pressed target stays 0.1 below it, at 0.7 or 0.9.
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
                        // The album button is re-enabled only when not recording or paused, so
                        // this animation cannot unlock it mid-capture.
                        if (state == State.IDLE) {
                            albumButton.setEnabled(!show);
                        }
                    }
                    if (galleryButton != null) {
                        galleryButton.setDefaultScale(defaultScale);
                        galleryButton.setTargetScale(targetScale);
                        // Gallery and second filter buttons are the inverse of the side buttons:
                        // disabled while the capture buttons are shown and enabled after hiding.
                        galleryButton.setEnabled(!show);
                    }
                    if (filterButton2 != null) {
                        filterButton2.setDefaultScale(defaultScale);
                        filterButton2.setTargetScale(targetScale);
                        filterButton2.setEnabled(!show);
                    }
                    if (sideButton != null) {
                        sideButton.setDefaultScale(defaultScale);
                        sideButton.setTargetScale(targetScale);
                    }
                    // Beauty, add-filter and bling buttons are enabled only in the shown state.
                    // After hiding they end GONE, which is why the method sets them VISIBLE again
                    // before animating.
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

                    if (show) {
                        // At most one first-run guide appears per session. The filter-setting
                        // guide comes first. After that, beauty mode only ever offers the beauty
                        // guide, and other modes offer the cykik guide. Each preference key
                        // defaults to true and is written false once its guide is shown, so each
                        // guide appears once per install.
                        if (!guideSuppressed) {
                            // With no preferences available, no guide is shown.
                            if (getPref() != null
                                    && getPref().getBoolean("filter_setting_guide", true)
                                    && !guideShownThisSession) {
                                guideShownThisSession = true;
                                setRatioLabelVisible(true);
                                getPref().edit().putBoolean("filter_setting_guide", false).apply();
                            } else if (isBeautyMode) {
                                if (getPref() != null
                                        && getPref().getBoolean("beauty_guide", true)
                                        && !guideShownThisSession) {
                                    guideShownThisSession = true;
                                    setTimerLabelVisible(true);
                                    getPref().edit().putBoolean("beauty_guide", false).apply();
                                }
                            } else if (getPref() != null
                                    && getPref().getBoolean("cykik_guide", true)
                                    && !guideShownThisSession) {
                                guideShownThisSession = true;
                                setFlashLabelVisible(true);
                                getPref().edit().putBoolean("cykik_guide", false).apply();
                            }
                        }
                    } else {
                        // Hiding the capture buttons also closes any guide label that was left
                        // open.
                        if (cykikGuideShown) {
                            setFlashLabelVisible(false);
                        }
                        if (beautyGuideShown) {
                            setTimerLabelVisible(false);
                        }
                        if (filterSettingGuideShown) {
                            setRatioLabelVisible(false);
                        }
                    }
                }
            });
            animator.setDuration(300);
            animator.start();
            // Set after start() and cleared in onAnimationEnd, so isAnimating is true while this
            // animation runs.
            isAnimating = true;
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

}
