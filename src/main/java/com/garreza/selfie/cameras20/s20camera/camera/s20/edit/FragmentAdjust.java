/*
 * Collapsible adjustment panel with seven start-point sliders, each paired with a reset button;
 * slider changes go to an AdjustListener as whole numbers. onViewCreated binds the views, computes
 * the opened and closed panel heights and starts an opening animation. After that, toggleExpanded
 * switches between those two heights, and close shrinks the panel before notifying the listener
 * and calling remove. Every height change goes through one shared ValueAnimator whose update
 * listener resizes adjustLayout and reports each height, but only while a listener is set, so
 * setListener2 must be called for the panel to resize at all. onRotationChanged turns and scales
 * the reset buttons.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.jpbrothers.base.ui.ScaleConstraintLayout;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

public class FragmentAdjust extends CandyFragment implements StartPointSeekBar.OnSeekBarChangeListener {

    /**
     * Receives slider values, the end of close(), and every intermediate panel height produced by
     * the height animation.
     */
    public interface AdjustListener {
        void onSeekBarChanged(StartPointSeekBar startPointSeekBar, int value, boolean fromUser);

        void onClose();

        void onHeightChanged(float height);
    }

    /**
     * Starts true because onViewCreated animates the panel open; toggleExpanded flips it.
     */
    private boolean expanded = true;

    // View Components
    private ConstraintLayout rootLayout; // Fragment global root layout.
    private ConstraintLayout adjustLayout; // Adjust layer area.
    private ScaleConstraintLayout closeButton;
    private ImageView closeIcon;
    private ConstraintLayout sliderLayout;

    private StartPointSeekBar brightnessBar;
    private StartPointSeekBar contrastBar;
    private StartPointSeekBar vibranceBar;
    private StartPointSeekBar whiteBalanceBar;
    private StartPointSeekBar saturationBar;
    private StartPointSeekBar noiseBar;
    private StartPointSeekBar vinetBar;

    private ScaleImageView brightnessButton;
    private ScaleImageView contrastButton;
    private ScaleImageView vibranceButton;
    private ScaleImageView whiteBalanceButton;
    private ScaleImageView saturationButton;
    private ScaleImageView noiseButton;
    private ScaleImageView vinetButton;

    private TextView brightnessLabel;
    private TextView contrastLabel;
    private TextView vibranceLabel;
    private TextView whiteBalanceLabel;
    private TextView saturationLabel;
    private TextView noiseLabel;
    private TextView lomoLabel;

    // Measure
    private float closeButtonHeight; // close button height
    private float openedHeight;         // close button height + sliders height + padding
    /**
     * Collapsed height: the close button, one extra pixel and the bottom menu height, computed in
     * onViewCreated.
     */
    private float closedHeight;

    /**
     * Seven seekbar heights stacked, one per slider.
     */
    private float sliderAreaHeight;

    private AdjustListener listener;
    /**
     * Single animator reused for opening, toggling and closing; each run starts from
     * adjustLayout's current height.
     */
    private ValueAnimator heightAnimator;
    /**
     * Looked up on the first slider touch and kept afterwards.
     */
    private FragmentEditImage editFragment;

    @Override
    public void onProgressChanged(StartPointSeekBar startPointSeekBar, double process) {
        if (listener != null) {
            listener.onSeekBarChanged(startPointSeekBar, (int) process, true);
        }
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar startPointSeekBar) {
        // The lookup runs only until a fragment is cached. If the "TAG_FRAG_EDIT" tag holds another
        // fragment type, the cast throws ClassCastException.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null && editFragment == null) {
            editFragment = (FragmentEditImage) getActivity().getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
        }
    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar startPointSeekBar) {
    }

    /**
     * Must be set before heights animate, because heightUpdateListener ignores updates while no
     * listener is present.
     */
    public void setListener2(AdjustListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        Logger.trace();
        // Recycles the view tree before the superclass tears down the view, then drops the
        // reference so a second call does nothing.
        if (rootLayout != null) {
            ViewRecycler.recycle(rootLayout);
            rootLayout = null;
        }
        super.onDestroyView();
    }

    /**
     * Requires onViewCreated to have run, since heightAnimator is used without a null check. It
     * animates to height 0, which animateToHeight turns into 1, over 500 ms. When the animation
     * ends, onClose fires once and the listener is cleared, so further height updates stop
     * resizing the panel; then remove() runs.
     */
    public void close() {
        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onClose();
                    listener = null;
                }
                remove();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        heightAnimator.setDuration(500);
        animateToHeight(0);
    }

    /**
     * toggleExpanded passes the state before flipping, so true (currently open) turns the arrow to
     * 180 degrees and false turns it to 360. After a turn to 360 the rotation is reset to 0, which
     * looks the same, so every turn to 180 starts from 0 and spins the same way.
     */
    public void rotateArrow(boolean expanded) {
        if (closeIcon != null) {
            closeIcon.animate()
                    .rotation(expanded ? 180f : 360f)
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!expanded && closeIcon != null) {
                                closeIcon.setRotation(0);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        }
    }

    /**
     * Drives the panel size: each animated value goes to the listener and is applied as
     * adjustLayout's height, truncated to int. Any positive value makes a hidden panel visible
     * again, and nothing happens while the listener or layout is null.
     */
    private ValueAnimator.AnimatorUpdateListener heightUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            if (listener != null && adjustLayout != null) {
                float value = (float) animator.getAnimatedValue();
                if (value > 0 && adjustLayout.getVisibility() != View.VISIBLE) {
                    adjustLayout.setVisibility(View.VISIBLE);
                }
                listener.onHeightChanged(value);
                ScreenLayoutManager.applyViewHeight((int) value, adjustLayout);
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ScreenLayoutManager sm = ScreenLayoutManager.getInstance(getContext());

        // Bind Components
        rootLayout = (ConstraintLayout) view;
        adjustLayout = rootLayout.findViewById(R.id.layout_adjust);

        closeButton = adjustLayout.findViewById(R.id.btn_adjust_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpanded();
            }
        });
        closeIcon = closeButton.findViewById(R.id.iv_adjust_close);
        Logger.trace();
        sliderLayout = rootLayout.findViewById(R.id.layout_sb);
        // Swallows taps on the slider area.
        sliderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        brightnessBar = findSeekBar(R.id.sb_brightness);
        contrastBar = findSeekBar(R.id.sb_contrast);
        vibranceBar = findSeekBar(R.id.sb_vibrance);
        whiteBalanceBar = findSeekBar(R.id.sb_white_balance);
        saturationBar = findSeekBar(R.id.sb_saturation);
        noiseBar = findSeekBar(R.id.sb_noise);
        vinetBar = findSeekBar(R.id.sb_vinet);

        brightnessLabel = sliderLayout.findViewById(R.id.tv_brightness);
        contrastLabel = sliderLayout.findViewById(R.id.tv_contrast);
        vibranceLabel = sliderLayout.findViewById(R.id.tv_vibrance);
        whiteBalanceLabel = sliderLayout.findViewById(R.id.tv_white_balance);
        saturationLabel = sliderLayout.findViewById(R.id.tv_saturation);
        noiseLabel = sliderLayout.findViewById(R.id.tv_noise);
        lomoLabel = sliderLayout.findViewById(R.id.tv_lomo);

        brightnessButton = findButton(R.id.btn_brightness);
        contrastButton = findButton(R.id.btn_contrast);
        vibranceButton = findButton(R.id.btn_vibrance);
        whiteBalanceButton = findButton(R.id.btn_white_balance);
        saturationButton = findButton(R.id.btn_saturation);
        noiseButton = findButton(R.id.btn_noise);
        vinetButton = findButton(R.id.btn_vinet);

        sm.applyTextPadding(FontUtils.getTypeface(getContext()), R.dimen.fragment_edit_adjust_font_size,
        brightnessLabel, contrastLabel, vibranceLabel, whiteBalanceLabel, saturationLabel, noiseLabel, lomoLabel);

        // Measure area height.
        float seekBarHeight = sm.getDimension(R.dimen.fragment_edit_adjust_seekbar_height);
        float sliderPadding = sm.getDimension(R.dimen.fragment_edit_adjust_seekbar_padding_tb);
        closeButtonHeight = sm.getDimension(R.dimen.fragment_edit_adjust_btn_close_height);
        sliderAreaHeight = seekBarHeight * 7;

        // Worked example: close button 40, seekbar 50 and padding 10 give opened 40 + 1 + 350 + 20
        // = 411; with a bottom menu of 120, closed is 40 + 1 + 120 = 161.
        openedHeight = (closeButtonHeight) + 1 + sliderAreaHeight + 2*sliderPadding;
        closedHeight = (closeButtonHeight) + 1 + CameraConfig.bottomMenuHeight;

        // Tablets get explicit label and button widths, a fixed close button height with vertical
        // padding, and slider padding equal to the sliderPadding value already counted in
        // openedHeight.
        if (sm.isTablet()) {

            // Apply more settings.
            ScreenLayoutManager.applyViewWidth((int) sm.getDimension(R.dimen.fragment_edit_adjust_tv_width),
                    brightnessLabel, contrastLabel, vibranceLabel, whiteBalanceLabel, saturationLabel, noiseLabel, lomoLabel);

            ScreenLayoutManager.applyViewHeight((int) closeButtonHeight, closeButton);

            int closeButtonPadding = (int) sm.getDimension(R.dimen.fragment_edit_adjust_btn_close_padding_tb);
            closeButton.setPadding(closeButton.getPaddingLeft(), closeButtonPadding, closeButton.getPaddingRight(), closeButtonPadding);

            int sliderLayoutPadding = (int) sliderPadding;
            sliderLayout.setPadding(sliderLayout.getPaddingLeft(), sliderLayoutPadding, sliderLayout.getPaddingRight(), sliderLayoutPadding);

            ScreenLayoutManager.applyViewWidth((int) sm.getDimension(R.dimen.fragment_edit_adjust_btn_width),
                    brightnessButton, contrastButton, vibranceButton, whiteBalanceButton, saturationButton, noiseButton, vinetButton);
        }

        // The slider area takes everything below the close button, 1 + 7 seekbars + both paddings;
        // 371 in the example above.
        ScreenLayoutManager.applyViewHeight((int) (openedHeight - closeButtonHeight), sliderLayout);

        // Set size animation.
        heightAnimator = new ValueAnimator();
        heightAnimator.setDuration(500);
        heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        heightAnimator.addUpdateListener(heightUpdateListener);
        // The first opening uses 500 ms. The 300 ms set right after it is what later toggles use,
        // and close sets 500 again.
        animateToHeight(openedHeight);
        heightAnimator.setDuration(300);
    }

    @Override
    protected void init() {
    }

    @Override
    protected void findViews(View v) {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_adjust;
    }

    @Override
    protected void onClickView(View v) {

        // Each reset button sets its own slider back to 0, passing true as setValue's second
        // argument. A null slider is skipped and unknown ids fall through.
        switch (v.getId()) {

            case R.id.btn_brightness: {
                if (brightnessBar != null) {
                    brightnessBar.setValue(0, true);
                }
                break;
            }
            case R.id.btn_contrast: {
                if (contrastBar != null) {
                    contrastBar.setValue(0, true);
                }
                break;
            }
            case R.id.btn_noise: {
                if (noiseBar != null) {
                    noiseBar.setValue(0, true);
                }
                break;
            }
            case R.id.btn_saturation: {
                if (saturationBar != null) {
                    saturationBar.setValue(0, true);
                }
                break;
            }
            case R.id.btn_vibrance: {
                if (vibranceBar != null) {
                    vibranceBar.setValue(0, true);
                }
                break;
            }
            case R.id.btn_vinet: {
                if (vinetBar != null) {
                    vinetBar.setValue(0, true);
                }
                break;
            }
            case R.id.btn_white_balance: {
                if (whiteBalanceBar != null) {
                    whiteBalanceBar.setValue(0, true);
                }
                break;
            }

        }
    }

    /**
     * Does nothing before onViewCreated or after adjustLayout is gone. Targets at or below zero
     * are raised to 1, so close(), which passes 0, ends with a 1-pixel panel. The start value is
     * adjustLayout's measured height, so a toggle during an animation starts from wherever the
     * panel currently is.
     */
    private void animateToHeight(float height) {
        if (heightAnimator == null || adjustLayout == null) {
            return;
        }

        float finalHeight = height;
        if (height <= 0) {
            finalHeight = 1;
        }

        heightAnimator.setFloatValues(adjustLayout.getHeight(), finalHeight);
        heightAnimator.start();
    }

    /**
     * Turns the arrow using the state before the flip, then animates to the height of the new
     * state: from expanded it collapses to closedHeight, from collapsed it opens to openedHeight.
     */
    public void toggleExpanded() {
        rotateArrow(expanded);
        expanded = !expanded;

        animateToHeight(expanded ? openedHeight : closedHeight);
    }

    /**
     * Needs rootLayout already bound. Every slider starts at 0 and reports its changes to this
     * fragment.
     */
    private StartPointSeekBar findSeekBar(@IdRes int resId) {
        StartPointSeekBar seekBar = rootLayout.findViewById(resId);
        seekBar.setValue(0);
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    /**
     * Needs rootLayout already bound; registers this fragment as the button's click listener.
     */
    private ScaleImageView findButton(@IdRes int resId) {
        ScaleImageView button = rootLayout.findViewById(resId);
        button.setOnClickListener(this);
        return button;
    }


    /**
     * Sideways rotations shrink the buttons: an absolute value of 90 or 270 (so -90 too) gives
     * 0.8, while 0 or 180 keeps 1.
     */
    public void onRotationChanged(float rotation, int animateDuration) {

        float scale = 1f;

        if (Math.abs(rotation) == 90 || Math.abs(rotation) == 270) {
            scale = 0.8f;// Scale down when rotated sideways
        }
        applyRotation(rotation, animateDuration, scale);
    }


    /**
     * Returns early when the fragment has no view. Each non-null reset button animates to the
     * given rotation and uniform scale over animateDuration ms; the labels and sliders are left as
     * they are.
     */
    protected void applyRotation(float rotation, int animateDuration, float scale) {
        if (getView() == null) {
            return;
        }
        View[] buttons = {brightnessButton, contrastButton, vibranceButton, whiteBalanceButton, saturationButton, noiseButton, vinetButton};
        for (View button : buttons) {
            if (button != null) {
                button.animate().setDuration(animateDuration).rotation(rotation).scaleX(scale).scaleY(scale);
            }
        }
    }
}
