/*
 * Shows a captured photo after a shot, with share and back buttons and a banner ad slot. The host
 * calls showResult with the bitmap and save time, then showSaveSuccess or showSaveError. Each of
 * these sets saveFinished, which gates the back button and tap-to-dismiss on the root view. The
 * end of the enter animation runs onPostEnterAnim, which attaches the ad view, and the animating
 * flag blocks remove() while either animation runs. Button taps go to a LandingListener together
 * with the saved path and URI.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.circleprogress.CandyCircleProgress;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import io.reactivex.disposables.CompositeDisposable;

public class FragmentLanding extends CandyFragment {

    public static final String TAG = "FragmentLanding";

    public interface LandingListener {
        void onClickView(int id, String originPath, String uri);
    }

    public static FragmentLanding newInstance() {
        return new FragmentLanding();
    }

    private CompositeDisposable disposables = new CompositeDisposable();

    private ConstraintLayout rootLayout;
    private ImageView resultView;

    private ImageView shareButton;
    private ImageView backButton;

    private CandyCircleProgress progressView;

    private LandingListener listener;

    /**
     * Starts false and becomes true after showResult, showSaveError or showSaveSuccess. Until then
     * the back button and tap-to-dismiss do nothing.
     */
    private boolean saveFinished;

    private FrameLayout adContainer;

    /**
     * Both are derived from the save time in showResult and stay null if a button is forwarded
     * before that call.
     */
    private String savedPath;
    private String savedUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_landing;
    }

    @Override
    protected void findViews(View rootView) {
        rootLayout = rootView.findViewById(R.id.container);
        resultView = rootView.findViewById(R.id.iv_result);

        shareButton = rootView.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);

        backButton = rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        progressView = rootView.findViewById(R.id.pb_save);

        adContainer = rootView.findViewById(R.id.frame_ad_view);
    }

    /**
     * Picks the ad container height from the screen height against two scaled thresholds. At or
     * below scaled 400 the height is scaled 32, above scaled 720 it is scaled 90, and in between
     * it is scaled 50. The set is cloned from rootLayout first, so applyTo keeps every other
     * constraint.
     */
    @Override
    protected void init() {
        if (getContext() != null) {
            int largeH = (int) ScreenLayoutManager.getInstance(getContext()).getScaledSize(400);
            int middleH = (int) ScreenLayoutManager.getInstance(getContext()).getScaledSize(720);
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            if (CameraConfig.screenSize.y <= largeH) {
                set.constrainHeight(adContainer.getId(), (int) ScreenLayoutManager.getInstance(getContext())
                        .getScaledSize(32));
            } else if (CameraConfig.screenSize.y > middleH) {
                set.constrainHeight(adContainer.getId(), (int) ScreenLayoutManager.getInstance(getContext())
                        .getScaledSize(90));
            } else {
                set.constrainHeight(adContainer.getId(), (int) ScreenLayoutManager.getInstance(getContext())
                        .getScaledSize(50));
            }
            set.applyTo(rootLayout);
        }
    }

    @Override
    protected void onPostEnterAnim() {
        super.onPostEnterAnim();

        attachAdView();
    }

    private void attachAdView() {
        View ad = AdManager.getInstance().getAdView(getContext(), "place_shot_landing");
        // The ad view may still belong to another container, and a view with a parent cannot be
        // added again, so it is detached first.
        if (ad != null && adContainer != null) {
            try {
                ViewParent vp = ad.getParent();
                if (vp instanceof ViewGroup)
                    ((ViewGroup) vp).removeView(ad);

                adContainer.addView(ad);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales the bitmap so that its longer side matches the matching screen dimension. Example:
     * 4000x3000 on a 1080-wide screen gives ratio 3.7037 and a 1080x810 result. A 3000x4000 bitmap
     * on a 1920-high screen gives 1440x1920. A null or recycled bitmap leaves the image source
     * null.
     */
    public void showResult(Bitmap bitmap, long saveTime) {
        savedPath = CameraUtils.getImagePath(saveTime);
        savedUri = CameraUtils.getSecondImagePath(saveTime);

        Bitmap responsed = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            float ratio = 0f;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                ratio = (float) bitmap.getWidth() / (float) CameraConfig.screenSize.x;
            } else {
                ratio = (float) bitmap.getHeight() / (float) CameraConfig.screenSize.y;
            }

            responsed = Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth() / ratio), (int) ((float) bitmap.getHeight() / ratio), false);
        }

        // Hiding the progress view is what enables the share button, whose click handler ignores
        // taps while it is visible.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }

        if (resultView != null) {
            GlideApp.with(this)
                    .load(responsed)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(resultView);
        }
        saveFinished = true;
    }

    /**
     * The share button is dimmed and disabled because no saved file is available to share.
     */
    public void showSaveError() {
        showToast(true, getString(R.string.error_camera_save));
        if (shareButton != null) {
            shareButton.setAlpha(0.4f);
            shareButton.setEnabled(false);
        }
        saveFinished = true;
    }

    public void showSaveSuccess() {
        showToast(false, getString(R.string.saved));
        if (shareButton != null) {
            shareButton.setAlpha(1f);
            shareButton.setEnabled(true);
        }
        saveFinished = true;
    }

    public boolean isSaving() {
        return !saveFinished;
    }

    /**
     * True while the enter or exit animation runs; remove() returns early during that time.
     */
    private boolean animating;

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        // Fades in over 300 ms while scaling from 0.6 past 1.1 back to 1, which gives a slight
        // overshoot.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(root, View.ALPHA, 0f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(root, View.SCALE_X, 0.6f, 1.1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(root, View.SCALE_Y, 0.6f, 1.1f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.playTogether(alpha, scaleX, scaleY);
        set.removeAllListeners();
        if (listener != null) {
            set.addListener(listener);
        }
        // Runs after any caller listener. It triggers onPostEnterAnim, which attaches the ad,
        // clears animating, and only then installs the root click that removes the fragment once
        // saving has finished.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onPostEnterAnim();
                animating = false;

                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (saveFinished) {
                            remove();
                        }
                    }
                });
            }
        });

        animating = true;
        set.start();
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        // A 200 ms fade-out. The end listener removes itself before it clears animating.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(root, View.ALPHA, 1f, 0f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(200);
        set.playTogether(alpha);
        if (listener != null) {
            set.addListener(listener);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                super.onAnimationEnd(animation);
                animating = false;
            }
        });
        animating = true;
        set.start();
    }

    @Override
    public void remove() {
        if (animating) return;
        super.remove();
    }

    public void setListener(LandingListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        switch (view.getId()) {
            case R.id.btn_share: {
                // Share is ignored while the progress view is missing or still visible, which is
                // until showResult hides it.
                if (progressView == null || progressView.getVisibility() == View.VISIBLE) {
                    break;
                }

                if (listener != null) {
                    listener.onClickView(view.getId(), savedPath, savedUri);
                }
                break;
            }

            case R.id.btn_back: {
                // Back is forwarded only after saving has finished, so the host never gets a null
                // path from an early tap.
                if (saveFinished) {
                    if (listener != null) {
                        listener.onClickView(view.getId(), savedPath, savedUri);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (resultView != null) {
            // Clears the pending Glide load for the result view before the fragment is torn down.
            GlideApp.with(this).clear(resultView);
        }
        super.onDestroy();
    }
}
