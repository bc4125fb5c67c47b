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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui.FilterSettingFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VerticalSeekBar;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;
import com.crashlytics.android.Crashlytics;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.ui.TouchableViewPager;
import com.jpbrothers.base.util.EventBus;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Each panel and guide keeps a boolean next to its view's visibility. Show and hide calls close
 * the other overlays first, and isAnimating is true while a panel fade or slide runs.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
  public static String TAG = "CameraUIFragment";
  private ConstraintLayout rootLayout;
  private ScaleImageView galleryButton;
  private ScaleImageView addFilterButton;
  private ScaleImageView filterButton;
  private ScaleImageView blingButton;
  private ScaleImageView beautyButton;
  private ScaleImageView albumButton;
  private ScaleImageView btnShot;
  private ScaleImageView filterButton2;
  private ConstraintLayout layoutBeauty;
  private ConstraintLayout bottomBar;
  private TextView cykikGuide;
  private TextView beautyGuide;
  private TextView filterGuide;
  private VerticalSeekBar sbExposure;
  private ScaleImageView btnAction;
  private ScaleImageView btnOk;
  private NumberSeekbar exposureSeekBar;
  private boolean isAnimating;
  private ConstraintLayout controlsLayout;
  private ScaleTextView btnBrightness;
  private ScaleTextView btnVideoSave;
  private ScaleTextView btnVideoCancel;
  private TouchableViewPager viewPager;
  private VideoShutterView videoShutter;
  private ImageView flashIcon;
  private ImageView galleryIcon;
  private ImageView ivCykikTail;
  private int photoCount;
  private int newVideoCount;
  private CandyFilterManager filterManager;
  private boolean zoomVisible;
  private CameraCallback callback;
  private ObjectAnimator fadeAnimator;
  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleDetector;
  private ValueAnimator zoomAnim;
  private Disposable timerDisposable;
  private Disposable delayDisposable;
  private Disposable recordDisposable;
  private ObjectAnimator blinkAnimator;
  private FragmentGuide.GuideListener guideListener;
  private CompositeDisposable disposables = new CompositeDisposable();
  private UIEventListener uiEventListener = null;
  private RecordingState state = RecordingState.IDLE;
  private boolean bottomHidden = false;
  private boolean bottomBarShown = false;
  private boolean beautyOn = false;
  private boolean bottomBarVisible = false;
  private boolean exposureVisible = false;
  private boolean cykikGuideShown = false;
  private boolean beautyGuideShown = false;
  private boolean filterSettingGuideShown = false;
  private boolean recording = false;
  private boolean isVideoMode = false;
  private boolean locked = false;
  private boolean exposureHidden = false;

  // Scales, fades and shifts the capture controls while switching between capture modes.
  private void onModeSwitchAnimate(PropertyValuesHolder translationHolder, PropertyValuesHolder scaleHolder,
      PropertyValuesHolder alphaHolder, ConstraintSet cs, ValueAnimator animation) {
    float translation = (Float) animation.getAnimatedValue(translationHolder.getPropertyName());
    float scale = (Float) animation.getAnimatedValue(scaleHolder.getPropertyName());
    float alpha = (Float) animation.getAnimatedValue(alphaHolder.getPropertyName());
    // Cloning the root on every frame picks up alpha and translation values other animators have
    // applied since the last frame, so applyTo does not roll them back.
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
    cs.setAlpha(beautyButton.getId(), alpha);
    // While recording or paused, the gallery button keeps its current alpha until the animated
    // alpha falls to 0.5 or below, and only then follows the fade.
    if (state != RecordingState.IDLE) {
      if (alpha <= 0.5f) {
        cs.setAlpha(galleryButton.getId(), alpha);
      }
    } else {
      cs.setAlpha(galleryButton.getId(), alpha);
    }
    cs.setAlpha(filterButton.getId(), alpha);
    int id = addFilterButton.getId();
    // The second button group fades opposite to the first. At alpha 0.25, the add-filter, second
    // filter and bling buttons are set to 0.75.
    float inverseAlpha = 1.0f - alpha;
    cs.setAlpha(id, inverseAlpha);
    cs.setAlpha(filterButton2.getId(), inverseAlpha);
    cs.setAlpha(blingButton.getId(), inverseAlpha);
    // Guides and their icons move with the buttons so that they stay lined up with them during the
    // switch.
    cs.setTranslationY(btnShot.getId(), translation);
    cs.setTranslationY(videoShutter.getId(), translation);
    cs.setTranslationY(galleryButton.getId(), translation);
    cs.setTranslationY(filterButton.getId(), translation);
    cs.setTranslationY(beautyButton.getId(), translation);
    cs.setTranslationY(albumButton.getId(), translation);
    cs.setTranslationY(addFilterButton.getId(), translation);
    cs.setTranslationY(filterButton2.getId(), translation);
    cs.setTranslationY(blingButton.getId(), translation);
    cs.setTranslationY(cykikGuide.getId(), translation);
    cs.setTranslationY(beautyGuide.getId(), translation);
    cs.setTranslationY(filterGuide.getId(), translation);
    cs.setTranslationY(flashIcon.getId(), translation);
    cs.setTranslationY(galleryIcon.getId(), translation);
    cs.setTranslationY(ivCykikTail.getId(), translation);
    cs.applyTo(rootLayout);
  }

  /**
   * Closes the bottom bar, the sub menu, the bottom panel and all guides first, so the beauty
   * layout never opens over them.
   */
  private void showBeautyLayout(boolean visible) {
    if (bottomBarVisible) {
      showBottomBar(false);
    }
    if (bottomBarShown) {
      showSubMenu(false);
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
    // Stays true until the fade finishes.
    isAnimating = true;
    beautyOn = visible;
    if (visible) {
      if (layoutBeauty != null) {
        layoutBeauty.setVisibility(View.VISIBLE);
        layoutBeauty.clearAnimation();
        // Resetting alpha before the fade makes each fade start from fully transparent, even if an
        // earlier fade was cut short.
        layoutBeauty.setAlpha(0.0f);
        layoutBeauty.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            isAnimating = false;
          }
        }).start();
        // The exposure bar is hidden while the beauty layout is up. On closing, it comes back
        // unless exposureHidden is set.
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

  private void showBottomBar(boolean visible) {
    // While locked, calls are ignored: no flags change and nothing animates.
    if (locked) return;
    if (beautyOn) {
      showBeautyLayout(false);
    }
    if (bottomHidden) {
      animateBottomPanel(false);
    }
    if (bottomBarShown) {
      showSubMenu(false);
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
   * Does nothing if the bar is already in the requested state or missing. exposureVisible changes
   * only when a fade actually starts.
   */
  private void showExposureSeekBar(boolean visible) {
    if (visible) {
      // The bar is shown only when a filter fragment exists.
      if (getFilterFragment() == null) return;
      if (exposureSeekBar != null) {
        if (exposureSeekBar.getVisibility() == View.VISIBLE) return;
        exposureVisible = visible;
        exposureSeekBar.setVisibility(View.VISIBLE);
        exposureSeekBar.clearAnimation();
        exposureSeekBar.setAlpha(0.0f);
        // Passing null replaces the listener kept by this view's property animator, so a pending
        // hide listener cannot set the bar to GONE after this fade-in ends.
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

  private void showSideMenu(boolean visible) {
    // The recording flag follows the requested visibility as soon as this is called, before any
    // animation runs.
    isAnimating = true;
    recording = visible;
    if (controlsLayout != null) {
      // A GONE view is not laid out, so it is set to INVISIBLE first. The posted animation then
      // runs after layout and reads a real height.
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
      // Starts from the current offset so an interrupted slide continues without a jump. Showing
      // slides the layout up by its own height; a height of 200 animates from 0 to -200. The
      // current offset is truncated to an int.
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
          // The action and OK buttons are enabled only once the slide-in has finished, and are
          // disabled after a slide-out.
          if (btnAction != null) {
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
      // The offset goes through the ConstraintSet rather than the view directly, so the other
      // animators that clone the root keep it.
      cs.setTranslationY(controlsLayout.getId(), value);
      cs.applyTo(rootLayout);
    }
  }

  /**
   * Fades the guide and its tail together. Both are made VISIBLE even when hiding and are set to
   * GONE only when the fade-out ends.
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
          // Starts from the current alpha, so reversing halfway continues from where the fade
          // stands.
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
   * Fades the beauty guide together with the gallery icon, using the same GONE-to-INVISIBLE and
   * post steps as the other guides.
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
   * Fades the filter guide together with the flash icon, in the same way as the other guides.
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
   * When hidden, the brightness button stays on screen at 0.4 alpha. zoomVisible records the
   * current state.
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
      callback.toggleVideoRecording();
    } else {
      Crashlytics.logException(new Throwable("callback is null"));
    }
  }

  /**
   * Only the counter for the current mode is reset; the other mode's count is kept. The album
   * button is turned off before the callback runs.
   */
  private void finishCapture(boolean force) {
    if (isVideoMode) {
      newVideoCount = 0;
    } else {
      photoCount = 0;
    }

    setAlbumButtonState(false);
    if (callback != null) {
      callback.finishCapture(force);
    } else {
      Crashlytics.logException(new Throwable("callback is null"));
    }
  }

  /**
   * Unlike the other callback calls, a missing callback here is skipped without logging.
   */
  public void notifyRecording(boolean recording) {
    if (callback != null) {
      callback.notifyRecording(recording);
    }
  }

  private void hideFilterFragment() {
    showFilterFragment(false);
  }

  /**
   * Clears the bottom panel and any guides so the settings screen opens on its own.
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
    // The tagged replace keeps at most one settings fragment in the frame. The commit runs at once
    // and does not throw if state was already saved, but the change can then be lost.
    getChildFragmentManager().beginTransaction()
        .replace(R.id.frame_filter_setting, FilterSettingFragment.Companion.newInstance(filterManager, new FilterSettingFragment.Callback() {
          @Override
          public void onClosed(boolean isApply) {
            // Settings are saved and capture restarted only when the user applied them.
            // endFilterSetting runs in both cases.
            if (isApply) {
              filterManager.saveFilterSetting();
              EventBus.getInstance().post(new CameraEvents.StartEvent());
            }
            filterManager.endFilterSetting();
          }

          @Override
          public void onFilterSelected(CandyFilter candyFilter) {
            // Each selection is passed to the manager as it happens, before the screen is closed.
            filterManager.updateFilter(candyFilter);
          }
        }), FilterSettingFragment.class.getSimpleName()).commitNowAllowingStateLoss();
  }

  /**
   * IDLE is the starting state. Any other state changes how the gallery button fades during a mode
   * switch.
   */
  private enum RecordingState {
    RECORDING,
    PAUSED,
    IDLE,
  }
}
