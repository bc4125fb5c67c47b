/*
 * Bottom-menu panel that straightens and perspective-corrects an image, leaving the pixel work to
 * a TiltView. One slider drives the TiltView in three modes: straighten, horizontal and vertical.
 * Choosing a mode through onClickView reloads the slider with that mode's stored value and
 * highlights the matching button and label. While the slider is dragged, a three-line guide
 * overlay is shown, and it fades out on release. Holding the original button shows the untouched
 * image. saveBitmap asks the TiltView for the final bitmap and uses the progress bar both as
 * feedback and as a busy flag.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.GuideOverlayView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.TiltView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentTilt extends JPBeautyFragment {
    public static FragmentTilt newInstance() {
        return new FragmentTilt();
    }

    private TiltView tiltView;
    private TextView straightenText, verticalText, horizontalText;
    private ImageView straightenButton, verticalButton, horizontalButton;
    private StartPointSeekBar seekBar;
    private ProgressBar progressBar2;
    /**
     * Holds the active mode as an ordinal of TiltView.Mode and starts in straighten;
     * checkEditableImage compares against these ordinals.
     */
    private int mode = TiltView.Mode.STRAIGHTEN.ordinal();
    private GuideOverlayView guideOverlay;
    /**
     * Shared by slider release and mode clicks; when it ends, the guide overlay is hidden.
     */
    private Animation fadeOutAnimation;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_tilt;
    }

    @Override
    protected void init() {

    }

    /**
     * Builds the panel and binds the slider and mode buttons, then ends by selecting straighten
     * mode. guideOverlay is assigned after the fade listener is created, which is fine because the
     * listener reads it only when an animation ends.
     */
    @Override
    protected void applyLayoutSizes(View view) {
        tiltView = (TiltView) root.findViewById(R.id.layout_tilt_view);
        // On API levels 11 through 17 the tilt view is forced to software rendering.
        if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11) {
            tiltView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        ConstraintLayout layout = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = CameraConfig.bottomMenuHeight;
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.WHITE);

        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                guideOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        guideOverlay = (GuideOverlayView) root.findViewById(R.id.layout_guide);
        guideOverlay.setGuidelines(3);
        if(bitmap != null)
            guideOverlay.setImageSize(bitmap.getWidth(), bitmap.getHeight());
        guideOverlay.setGuideLineWidth((int) ScreenLayoutManager.getInstance(getContext()).dpToPx(1.0f));
        // The overlay is sized to the image size divided by 1.3 and centred by pinning it to all
        // four parent edges. For example, 1300x1040 becomes 1000x800.
        ConstraintLayout.LayoutParams pp = new ConstraintLayout.LayoutParams((int)(imageSize[0]/1.3),(int)(imageSize[1]/1.3));
        pp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        pp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        pp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        pp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        guideOverlay.setLayoutParams(pp);
        originalButton.setOnTouchListener(originalTouchListener);
        seekBar = (StartPointSeekBar) root.findViewById(R.id.sb_value);
        seekBar.setTextInfo(FontUtils.getTypeface(getContext())
                , layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tilt_btn_value_font_size), Color.WHITE);
        seekBar.setValue(0);
        seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.draw_thumb_zoom_effect, null));
        // The slider is given 60 percent of the screen width, for example 648 pixels on a screen
        // 1080 pixels wide; without a known screen size it keeps its layout width.
        if (CameraConfig.screenSize != null) {
            ((ConstraintLayout.LayoutParams) seekBar.getLayoutParams()).width = (int) (CameraConfig.screenSize.x * 0.6f);
        }
        // Each callback ignores input while exiting or locked. A drag pushes the integer value
        // into the tilt view and refreshes the labels. Touch start cancels any running fade so the
        // overlay stays visible.
        seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                tiltView.setProgress((int) progress);
                checkEditableImage();
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                if (!fadeOutAnimation.hasEnded()) {
                    fadeOutAnimation.reset();
                    guideOverlay.clearAnimation();
                }
                autoHide = true;
                guideOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                guideOverlay.startAnimation(fadeOutAnimation);
            }
        });
        progressBar2 = (ProgressBar) root.findViewById(R.id.pb_beauty);

        final ConstraintLayout cons1 = (ConstraintLayout) root.findViewById(R.id.layout_straighten);
        final ConstraintLayout cons2 = (ConstraintLayout) root.findViewById(R.id.layout_horizontal);
        final ConstraintLayout cons3 = (ConstraintLayout) root.findViewById(R.id.layout_vertical);
        straightenButton = (ImageView) cons1.findViewById(R.id.btn_straighten);
        straightenButton.setOnClickListener(this);
        horizontalButton = (ImageView) cons2.findViewById(R.id.btn_horizontal);
        horizontalButton.setOnClickListener(this);
        verticalButton = (ImageView) cons3.findViewById(R.id.btn_vertical);
        verticalButton.setOnClickListener(this);
        straightenText = (TextView) cons1.findViewById(R.id.tv_straighten);
        horizontalText = (TextView) cons2.findViewById(R.id.tv_horizontal);
        verticalText = (TextView) cons3.findViewById(R.id.tv_vertical);
        layoutHelper.applyTextPadding(FontUtils.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tilt_btn_value_font_size
                , straightenText, verticalText, horizontalText);

        // This runs after the progress bar is found, because the tilt view receives it together
        // with the bitmap, image size and current mode.
        tiltView.setData(bitmap, imageSize, progressBar2, mode);
        if (moveButton != null) {
            moveButton.setVisibility(View.GONE);
        }
        // An empty click listener makes the root consume taps on empty areas of the panel.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Selects straighten mode so the slider, labels and button highlights start in sync; it
        // needs the slider, labels and guide overlay bound above.
        onClickView(straightenButton);
        layoutHelper.resizeView(originalButton);
        backEnabled = true;
        Logger.e("end");
    }

    @Override
    protected void setExitingState(boolean isHidding) {

        // Forwards the hide state to the tilt view when it exists.
        if (tiltView != null) {
            tiltView.setHideStatus(isHidding);
        }
    }

    /**
     * Returns null if a save is already in progress, signalled by a visible progress bar, or if
     * the tilt view gives no Single, so callers must handle null. The progress bar is hidden again
     * only on that second path; on success it stays visible.
     */
    public Single<Bitmap> saveBitmap(Bitmap bm) {
        if (progressBar2 != null) {
            if (progressBar2.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar2.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> b = tiltView.saveBitmap(bm);
        if (b != null) {
            return b;
        } else {
            if (progressBar2 != null) {
                progressBar2.setVisibility(View.GONE);
            }
        }
        return null;
    }

    @Override
    protected void onClickView(View v) {
        if (inputLocked) {
            return;
        }
        if (exiting) {
            return;
        }
        else super.onClickView(v);
        // A mode click also starts fading the guide overlay, but only when it is shown and no fade
        // is already running.
        if (guideOverlay.getVisibility() == View.VISIBLE && fadeOutAnimation.hasEnded()) {
            guideOverlay.startAnimation(fadeOutAnimation);
        }
        switch (v.getId()) {
            case R.id.btn_straighten:
                mode = TiltView.Mode.STRAIGHTEN.ordinal();
                tiltView.setMode(mode);
                // Each mode keeps its own slider value in the tilt view, so switching modes
                // restores that mode's last position.
                seekBar.setValue(tiltView.getStraightenProgress());
                checkEditableImage();
                horizontalButton.setAlpha(0.4f);
                verticalButton.setAlpha(0.4f);
                straightenButton.setAlpha(1f);
                break;
            case R.id.btn_horizontal:
                mode = TiltView.Mode.HORIZONTAL.ordinal();
                tiltView.setMode(mode);
                seekBar.setValue(tiltView.getHorizontalProgress());
                checkEditableImage();
                horizontalButton.setAlpha(1f);
                verticalButton.setAlpha(0.4f);
                straightenButton.setAlpha(0.4f);
                break;
            case R.id.btn_vertical:
                mode = TiltView.Mode.VERTICAL.ordinal();
                tiltView.setMode(mode);
                seekBar.setValue(tiltView.getVerticalProgress());
                checkEditableImage();
                horizontalButton.setAlpha(0.4f);
                verticalButton.setAlpha(1f);
                straightenButton.setAlpha(0.4f);
                break;
        }
    }

    /**
     * Formats the slider value with an explicit sign: -5 gives "-5", 7 gives "+7", and 0 gives
     * "+0". The active mode's label shows this text, except that "+0" clears it, while the slider
     * thumb always shows it. The active label is fully opaque and the other two are dimmed to 0.4.
     * Any mode that is not vertical or horizontal falls to the straighten branch.
     */
    private void checkEditableImage() {
        String s = "";
        if (seekBar.getProgress() < 0) {
            s += seekBar.getProgress();
        } else {
            s += "+" + seekBar.getProgress();
        }

        if (mode == TiltView.Mode.VERTICAL.ordinal()) {
            if (!s.equals("+0")) {
                verticalText.setText(s);
            } else {
                verticalText.setText("");
            }

            verticalText.setAlpha(1f);
            horizontalText.setAlpha(0.4f);
            straightenText.setAlpha(0.4f);
        } else if (mode == TiltView.Mode.HORIZONTAL.ordinal()) {
            if (!s.equals("+0")) {
                horizontalText.setText(s);
            } else {
                horizontalText.setText("");
            }
            verticalText.setAlpha(0.4f);
            horizontalText.setAlpha(1f);
            straightenText.setAlpha(0.4f);
        } else {
            if (!s.equals("+0")) {
                straightenText.setText(s);
            } else {
                straightenText.setText("");
            }
            verticalText.setAlpha(0.4f);
            horizontalText.setAlpha(0.4f);
            straightenText.setAlpha(1f);
        }
        seekBar.setThumbString(s);
    }

    @Override
    protected void clearAnimators() {
        if (root != null) {
            ViewRecycler.recycle(root);
        }
        // Drops the field's reference to the touch listener after the views are recycled.
        originalTouchListener = null;
        MemoryCleaner.clean();
    }

    /**
     * Pressing the original button shows the unedited image, and releasing or cancelling restores
     * the edited view. Returning true claims the whole gesture so the release is delivered. While
     * exiting, false is returned and the gesture is not handled.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }
            if (v.getId() == R.id.btn_original) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        tiltView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        tiltView.showOriginalBitmap(false);
                        break;
                }
            }
            return true;
        }
    };
}
