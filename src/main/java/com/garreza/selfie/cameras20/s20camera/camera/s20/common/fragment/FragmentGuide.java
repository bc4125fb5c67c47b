/*
 * Shows a guide overlay that fades in, fades out and then queues itself to show again. exitAnim
 * fades the root view to transparent over 350 ms and then calls finishGuide. finishGuide reports
 * finishResult to the OnGuideFinishListener, sets the state to CAMERA_SHOW_FILTER and posts a show
 * message 100 ms later, which handleMessage answers with enterAnim, a 700 ms fade-in. dismiss
 * decides whether finishGuide also removes the fragment. The fadingIn and fadingOut flags carry
 * fade state between these calls, and the animator fields are started in onResume, cancelled in
 * onPause and cleared in onDestroyView.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.MessageHandler;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

/**
 * Implements MessageListener so the delayed show request posted by finishGuide comes back to
 * handleMessage on this fragment.
 */
public class FragmentGuide extends CandyFragment implements MessageHandler.MessageListener {

    public static final String TAG = "FragmentGuide";
    /**
     * Durations are in milliseconds: fade-in takes 700, fade-out 350, and showDelay is the 100 ms
     * gap before the next fade-in.
     */
    private final int fadeInDuration = 700;
    private final int fadeOutDuration = 350;
    /**
     * One message code serves to post the show request and to clear pending ones in handleMessage
     * and onStop.
     */
    private final int msgShowGuide = 11;
    private final int showDelay = 100;
    /**
     * Each animator field is null-checked before every use, because onDestroyView sets them back
     * to null.
     */
    private AnimationDrawable frameAnimation;
    private AnimatorSet setAnimator;
    private ObjectAnimator arrowAnimator, alphaAnimator;
    private ConstraintLayout layoutGuide;
    private ImageView guideImage;
    private ImageView arrowImage;
    private TextView hintText;
    /**
     * Starts as NONE; finishGuide switches it to CAMERA_SHOW_FILTER, and both animator listeners
     * and dismiss branch on it.
     */
    private GuideState state = GuideState.NONE;
    private Resources resources;
    private ScreenLayoutManager fontManager;

    /**
     * When a show animation ends, the next step depends on the state: CAMERA_SWITCH_FILTER and
     * EDIT_BACK_TO_PREVIEW start the arrow animator, CAMERA_SHOW_FILTER starts the set, and any
     * other state replays the same animation after 300 ms, so it loops.
     */
    private AnimatorListener showAnimListener = new AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            switch (state) {
                case CAMERA_SWITCH_FILTER:
                case EDIT_BACK_TO_PREVIEW:
                    if (arrowAnimator != null) {
                        arrowAnimator.start();
                    }
                    break;
                case CAMERA_SHOW_FILTER:
                    if (setAnimator != null) {
                        setAnimator.start();
                    }
                    break;
                default:
                    // A Handler made with no arguments binds to the looper of the thread
                    // delivering this callback, so the replay runs on that thread.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animation.start();
                        }
                    }, 300);
                    break;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Only CAMERA_SHOW_FILTER gets cleanup: the listeners are removed so they get no
            // further callbacks from this animation, and with the duration set to zero each
            // ObjectAnimator child is reversed to jump back to its start values.
            if (state == GuideState.CAMERA_SHOW_FILTER) {
                animation.removeAllListeners();
                animation.setDuration(0);
                if (animation instanceof AnimatorSet) {
                    for (Animator anim : ((AnimatorSet) animation).getChildAnimations()) {
                        if (anim != null && anim instanceof ObjectAnimator) {
                            ((ObjectAnimator) anim).reverse();
                        }
                    }
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    /**
     * When a hide animation ends, CAMERA_SHOW_FILTER first makes the guide image fully opaque
     * again and then falls through. CAMERA_SWITCH_FILTER and EDIT_BACK_TO_PREVIEW also start the
     * alpha animator. Any other state replays the animation after 300 ms.
     */
    private AnimatorListener hideAnimListener = new AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            switch (state) {
                case CAMERA_SHOW_FILTER:
                    if (guideImage != null) {
                        guideImage.setAlpha(1.0f);
                    }
                    // falls through
                case CAMERA_SWITCH_FILTER:
                case EDIT_BACK_TO_PREVIEW:
                    if (alphaAnimator != null) {
                        alphaAnimator.start();
                    }
                    break;
                default:
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animation.start();
                        }
                    }, 300);
                    break;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (state == GuideState.CAMERA_SHOW_FILTER) {
                animation.removeAllListeners();
                animation.setDuration(0);
                try {
                    if (animation instanceof AnimatorSet) {
                        // Every child is cast to ObjectAnimator without a type check. A child of
                        // another type ends the loop through the catch below, and the children
                        // after it are not reversed.
                        for (Animator anim : ((AnimatorSet) animation).getChildAnimations()) {
                            ((ObjectAnimator) anim).reverse();
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private OnGuideFinishListener finishListener;
    private int guideStyle;
    private MessageHandler handler;
    /**
     * Passed to the listener by both finishGuide and detachFragment; it stays false until
     * setFinishResult changes it.
     */
    private boolean finishResult = false;
    /**
     * Set only by dismiss; finishGuide reads it to decide whether to remove the fragment after the
     * fade-out.
     */
    private boolean removeOnExit = false;
    /**
     * Set when the fade-in starts. Cleared when a fade-out ends and again in finishGuide.
     */
    private boolean fadingIn = false;
    /**
     * Set when the fade-out starts and cleared when it ends. While set, exitAnim neither starts a
     * second fade-out nor finishes at once.
     */
    private boolean fadingOut = false;
    /**
     * onResume restarts setAnimator only while this is true; it starts out false.
     */
    private boolean shouldPlay;

    /**
     * The handler is made in the constructor so it exists before any lifecycle call. onStop sets
     * it to null and nothing makes it again, so after a stop finishGuide posts no further show
     * requests.
     */
    public FragmentGuide() {
        handler = new MessageHandler(this);
    }

    public static FragmentGuide newInstance() {
        FragmentGuide fragment = new FragmentGuide();
        return fragment;
    }

    private void prepare() {
    }

    @Override
    public void handleMessage(Message msg) {
        // Removing the queued copies of the message first means several finishGuide calls in a row
        // lead to one fade-in, not several.
        if (msg.what == msgShowGuide) {
            handler.removeMessages(msgShowGuide);
            enterAnim();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_guide;
    }

    @Override
    protected void init() {
        // With no context, fontManager and resources stay null: findViews then skips font styling,
        // and getStyledText tries again to get resources later.
        if (getContext() != null) {
            fontManager = ScreenLayoutManager.getInstance(getContext());
            resources = getContext().getApplicationContext().getResources();
        }
        prepare();
    }

    @Override
    protected void findViews(View v) {
        layoutGuide = (ConstraintLayout)v.findViewById(R.id.layout_guide);
        guideImage = (ImageView) v.findViewById(R.id.iv_guide);
        arrowImage = (ImageView) v.findViewById(R.id.iv_guide_arrow);
        hintText = (TextView)v.findViewById(R.id.tv_guide);
        if (fontManager != null) {
            // Applies the app typeface and the guide_hint_font_size dimension to the hint text
            // only.
            fontManager.applyTextStyle(FontUtils.getTypeface(getContext()), R.dimen.guide_hint_font_size, new TextView[]{hintText});
        }
    }

    @Override
    protected void enterAnim() {
        // Alpha is reset to 0 before animating to 1, so each show starts invisible even if the
        // view was left partly faded. With no root view nothing runs and fadingIn stays false.
        if (root != null) {
            root.setAlpha(0);
            root.animate().alpha(1).setListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    fadingIn = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).setDuration(fadeInDuration).start();
        }
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        // If root is missing, this finishes at once without animating. A fade-out already
        // running finishes on its own. The listener argument is not used.
        if (root != null && !fadingOut) {
            root.animate().alpha(0).setListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    fadingOut = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Both flags are cleared before finishGuide, so the next cycle can fade in and
                    // out again.
                    fadingOut = false;
                    fadingIn = false;
                    finishGuide();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).setDuration(fadeOutDuration).start();
        } else if (!fadingOut) {
            finishGuide();
        }
    }

    /**
     * Returns whether the fragment will be removed after fading out. In CAMERA_SWITCH_FILTER it
     * stays attached and the method returns false. Any other state, including NONE or null,
     * removes it and returns true. Example: with state CAMERA_SHOW_FILTER, removeOnExit becomes
     * true, the 350 ms fade runs, and finishGuide then removes the fragment.
     */
    public boolean dismiss() {
        if (state != null && state == GuideState.CAMERA_SWITCH_FILTER) {
            removeOnExit = false;
            exitAnim(null);
            return false;
        } else {
            removeOnExit = true;
            exitAnim(null);
            return true;
        }
    }

    public GuideState getState() {
        return state;
    }

    public void setState(GuideState state) {
        this.state = state;
    }

    /**
     * Order matters here: the listener first gets the current result, then the state is reset and
     * the next show is queued, and only after that is the fragment optionally removed. If removal
     * stops the fragment, onStop drops the message that was just queued.
     */
    private void finishGuide() {
        if (finishListener != null) {
            finishListener.onGuideFinishAnimation(finishResult);
        }
        state = GuideState.CAMERA_SHOW_FILTER;

        // 초기화
        prepare();
        fadingIn = false;

        if (handler != null) {
            handler.sendEmptyMessageDelayed(msgShowGuide, showDelay);
        }

        if (removeOnExit) {
            // detach
            if (getParentFragment() != null) {
                // A nested guide is removed through its parent's child fragment manager, and a
                // top-level one through the activity's support manager. Either way the fragment
                // removed is the one getCurrentFragment returns. commitNowAllowingStateLoss runs
                // the removal at once, even after state has been saved.
                getParentFragment().getChildFragmentManager().beginTransaction().remove(getCurrentFragment())
                        .commitNowAllowingStateLoss();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNowAllowingStateLoss();
            }
        }
    }

    public void setOnGuideFinishListener(OnGuideFinishListener listener) {
        this.finishListener = listener;
    }

    public void setGuideStyle(int guideStyle) {
        this.guideStyle = guideStyle;
    }

    /**
     * Reports finishResult to the listener before the base class detaches the fragment. A guide
     * that already went through finishGuide therefore notifies the listener a second time.
     */
    @Override
    public void detachFragment() {
        if (finishListener != null) {
            finishListener.onGuideFinishAnimation(finishResult);
        }
        super.detachFragment();
    }

    // Replaces the "-=" and "==" markers in the string with font color tags
    private String getStyledText(@StringRes int resId, String color) {
        try {
            if (resources == null && getContext() != null) {
                resources = getContext().getResources();
            }
            if (resources != null) {
                return resources.getString(resId).replace("-=", "<font color='" + color + "'>").replace("==", "</font>");
            }
        } catch (Exception e) {
            Logger.d("TK", "Exception : " + e.toString());
            e.printStackTrace();
        }
        return "";
    }

    public void setFinishResult(boolean finished) {
        finishResult = finished;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e("");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.e("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e("");

        // Resuming restarts the frame and alpha animations unconditionally and the set animator
        // only when shouldPlay is true. The arrow animator is not restarted here.
        if (frameAnimation != null) {
            frameAnimation.start();
        }
        if (alphaAnimator != null) {
            alphaAnimator.start();
        }
        if (setAnimator != null && shouldPlay) {
            setAnimator.start();
        }
    }

    @Override
    public void onPause() {
        Logger.e("");
        // Every running animation is stopped or cancelled before super.onPause. For the set in
        // CAMERA_SHOW_FILTER, this cancel triggers the reverse-to-start cleanup in the listeners.
        if (frameAnimation != null) {
            frameAnimation.stop();
        }
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }
        if (arrowAnimator != null) {
            arrowAnimator.cancel();
        }
        if (setAnimator != null) {
            setAnimator.cancel();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Clears any pending show request and drops the handler. From then on finishGuide skips
        // posting and handleMessage gets no more calls.
        if (handler != null) {
            handler.removeMessages(msgShowGuide);
            handler = null;
        }
        Logger.e("");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.e("");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.e("");
        // Animators and listeners are set to null before the root view is recycled. Later uses of
        // these fields all check for null, so they do nothing after this point.
        alphaAnimator = null;
        arrowAnimator = null;
        setAnimator = null;
        showAnimListener = null;
        hideAnimListener = null;

        ViewRecycler.recycle(root);
        frameAnimation = null;

        MemoryCleaner.clean();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.e("");
    }

    public boolean isFadingIn() {
        return fadingIn;
    }

    public interface OnGuideFinishListener {
        void onGuideFinishAnimation(boolean result);
    }

    /**
     * Enum constants exist only once each, so setCode on a constant changes the code for every
     * user of that constant. The code starts at 0.
     */
    public enum GuideState {
        CAMERA_SWITCH_FILTER, CAMERA_SHOW_FILTER, EDIT_BACK_TO_PREVIEW,
        ALBUM_CHOOSE_DIRECTORY, CAMERA_CHANGE_CAMERA, NONE;

        /**
         * These are mutable static ints, not constants; their values are 0 and 1 unless code
         * assigns them.
         */
        public static int DEFAULT_CODE = 0;
        public static int ALT_CODE = 1;
        private int code;

        public void setCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
