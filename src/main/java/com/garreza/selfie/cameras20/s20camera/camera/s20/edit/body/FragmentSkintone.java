/*
 * Runs a skin-tone painting editor: it wires the layout's mode buttons, seek bar, adjust panel and
 * undo/redo/original controls to a SkintoneView, which holds the image and does the whitening,
 * darkening or erasing. applyLayoutSizes builds the UI, hands the bitmap to the view and applies
 * the current mode. The seek bar listener is installed later in onValueChanged, and onEditFinished
 * pushes the stored progress into the view. The mode field is mirrored into both the icons and the
 * view by updateModeIcons. The exiting and inputLocked flags gate the click, touch and seek-bar
 * handlers.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.Dimens;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.SkintoneView;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentSkintone extends JPBeautyFragment {

    private ConstraintLayout adjustLayout;
    private ConstraintLayout whiteningButton;
    private ConstraintLayout darkenButton;
    private ConstraintLayout eraserButton;
    private ScaleImageView closeButton;

    private ImageView whiteningIcon;
    private ImageView darkenIcon;
    private ImageView eraserIcon;

    private ScaleImageView directOpacityButton;

    private SkintoneView skintoneView;
    private View auxiliaryView;

    /**
     * Initial seek bar position. The view always receives the bar value plus 15, so this default
     * reaches the view as 30.
     */
    private int progress = 15;

    /**
     * Defaults to DARKEN. Also picks the guide resource shown in applyLayoutSizes.
     */
    private SkintoneMode mode = SkintoneMode.DARKEN;

    private Space bottomSpace;

    public static FragmentSkintone newInstance() {
        return new FragmentSkintone();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_skintone;
    }

    @Override
    protected void init() {

    }

    /**
     * Only stores the field. Icons and view pick it up when updateModeIcons runs, which
     * applyLayoutSizes and the three mode buttons do.
     */
    public void setMode(SkintoneMode mode) {
        this.mode = mode;
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);

        // Looked up first because checkEditableImage and updateModeIcons below both dereference
        // it.
        skintoneView = root.findViewById(R.id.layout_skintone);

        ConstraintLayout things = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = things.getLayoutParams();
        params.height = CameraConfig.bottomBarHeight;
        things.setLayoutParams(params);
        things.setBackgroundColor(Color.WHITE);

        adjustLayout = root.findViewById(R.id.layout_adjust);
        // Raises the adjust panel above its siblings so it draws over the editing area while
        // sliding.
        adjustLayout.bringToFront();

        whiteningButton = root.findViewById(R.id.btn_whitening);
        whiteningButton.setOnClickListener(this);

        darkenButton = root.findViewById(R.id.btn_darken);
        darkenButton.setOnClickListener(this);

        eraserButton = root.findViewById(R.id.btn_eraser);
        eraserButton.setOnClickListener(this);

        closeButton = root.findViewById(R.id.btn_edit_close);
        closeButton.setOnClickListener(this);

        eraserIcon = root.findViewById(R.id.iv_eraser);
        whiteningIcon = root.findViewById(R.id.iv_whitening);
        darkenIcon = root.findViewById(R.id.iv_darken);

        directOpacityButton = view.findViewById(R.id.btn_direct_opacity);
        directOpacityButton.setOnClickListener(this);
        // moveButton belongs to the superclass; routing it here lets onClickView handle
        // R.id.btn_move.
        moveButton.setOnClickListener(this);

        bottomSpace = root.findViewById(R.id.space_bottom);
        // Clones root's current constraints so only the bottom space height changes when applied
        // back. root must be a ConstraintLayout or these casts throw.
        ConstraintSet set = new ConstraintSet();
        set.clone((ConstraintLayout) root);
        set.constrainHeight(bottomSpace.getId(), Dimens.bottomSpaceHeight);
        set.applyTo((ConstraintLayout) root);

        undoRedoVisible = true;

        // On wide screens, the seek bar padding, thumb offset and side margins come from dimension
        // resources.
        if (layoutHelper.isWideScreen()) {
            int horizontalPadding = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            valueSeekBar.setPadding(horizontalPadding, valueSeekBar.getPaddingTop(), horizontalPadding, valueSeekBar.getPaddingBottom());
            int thumbOffset = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);
            valueSeekBar.setThumbOffset(thumbOffset);

            ConstraintLayout.MarginLayoutParams seekbarParams = (ConstraintLayout.MarginLayoutParams)valueSeekBar.getLayoutParams();
            seekbarParams.leftMargin = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_left);
            seekbarParams.rightMargin = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_right);
            valueSeekBar.setLayoutParams(seekbarParams);
        }

        auxiliaryView = null;

        // Must follow the skintoneView lookup. updateModeIcons runs after it, so the view gets its
        // mode flags once its data is set.
        checkEditableImage();
        setResetAction(() -> resetView());

        postFragmentEvent(mode == SkintoneMode.WHITEN ? R.raw.guide_tanning_white : R.raw.guide_tanning , R.string.guide_skintone);

        updateModeIcons();

        Logger.e("end");
    }

    /**
     * Reset action registered with the superclass. It clears the view's edits, then frees memory.
     */
    private void resetView() {
        if (skintoneView != null) {
            skintoneView.reset();
        }
        MemoryCleaner.clean();
    }

    /**
     * A GONE panel is switched to INVISIBLE so it takes part in layout and gets a real height. The
     * animation is posted so it runs after that layout pass, when getHeight is no longer 0.
     */
    private void toggleAdjustPanel(boolean show) {
        Logger.e("Jordan : " + show + " / " + adjustLayout.getHeight());
        if (show) {
            if (adjustLayout.getVisibility() == View.GONE) {
                adjustLayout.setVisibility(View.INVISIBLE);
            }
            adjustLayout.post(() -> showAdjustPanel());
        } else {
            adjustLayout.post(() -> hideAdjustPanel());
        }
    }

    private void showAdjustPanel() {
        // Parks the panel just below its resting place. For a 200 px panel, the animation runs
        // from translationY 200 to 0.
        adjustLayout.setTranslationY(adjustLayout.getHeight());
        adjustLayout.setVisibility(View.VISIBLE);

        ValueAnimator translationAnimator = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), 0);

        // One ConstraintSet is reused for every frame.
        final ConstraintSet set = new ConstraintSet();
        translationAnimator.addUpdateListener(animation -> updateShowTranslation(set, animation));

        translationAnimator.setDuration(300);
        translationAnimator.setInterpolator(new DecelerateInterpolator());
        translationAnimator.start();
    }

    private void updateShowTranslation(ConstraintSet set, ValueAnimator animation) {
        float value = (Float)animation.getAnimatedValue();
        // Re-cloning root each frame keeps the other constraints current, so applying the set
        // changes only the panel's translation.
        set.clone((ConstraintLayout) root);
        set.setTranslationY(adjustLayout.getId(), value);
        set.applyTo((ConstraintLayout) root);
    }

    private void hideAdjustPanel() {
        // Starts from the current translation, not 0. A hide issued mid-show therefore slides down
        // from wherever the panel is.
        ValueAnimator translationAnimator = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), adjustLayout.getHeight());

        final ConstraintSet set = new ConstraintSet();
        translationAnimator.addUpdateListener(animation -> updateHideTranslation(set, animation));
        translationAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (adjustLayout != null) {
                    // INVISIBLE rather than GONE keeps the panel's height. A later show then skips
                    // the GONE branch and still measures correctly.
                    adjustLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        translationAnimator.setDuration(300);
        translationAnimator.setInterpolator(new DecelerateInterpolator());
        translationAnimator.start();
    }

    private void updateHideTranslation(ConstraintSet set, ValueAnimator animation) {
        float value = (Float)animation.getAnimatedValue();
        set.clone((ConstraintLayout) root);
        set.setTranslationY(adjustLayout.getId(), value);
        set.applyTo((ConstraintLayout) root);
    }

    /**
     * Forwards the exiting flag to the view, skipping it when the view was never found or has been
     * cleared.
     */
    @Override
    protected void setExitingState(boolean exiting) {
        if (skintoneView != null) {
            skintoneView.setHideStatus(exiting);
        }
    }

    /**
     * The min and max arguments are not used. This installs the seek bar listener, re-enables back
     * handling, attaches the shared touch listener to undo, original and redo, and hides the
     * progress bar.
     */
    @Override
    public void onValueChanged(int min, int max) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                if (exiting) {
                    return;
                }

                if (inputLocked) {
                    return;
                }

                if (skintoneView != null) {
                    // The circle is shown only while the thumb is being dragged.
                    skintoneView.showCircle(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                if (exiting) {
                    return;
                }

                if (inputLocked) {
                    return;
                }

                if (skintoneView != null) {
                    skintoneView.showCircle(true);
                }
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                if (exiting) {
                    return;
                }

                if (inputLocked) {
                    return;
                }

                // Maps bar value to view value with a fixed offset: 0 becomes 15 and 50 becomes
                // 65. Unlike the other two callbacks, this one does not null-check skintoneView.
                skintoneView.setProgress(progress + 15);
            }
        });

        backEnabled = true;

        undoLayout.setOnTouchListener(touchListener);
        originalButton.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Prefers the fragment's own bitmap and falls back to CameraConfig.lastBitmap.
     */
    private void checkEditableImage() {
        skintoneView.setActivity(getActivity());

        if (this.bitmap != null) {
            skintoneView.setData(this.bitmap, imageSize, progressBar, this);
        } else {
            skintoneView.setData(CameraConfig.lastBitmap, imageSize, progressBar, this);
        }
    }

    /**
     * A visible progress bar is taken as a save already running, so a second call returns null.
     * Otherwise the bar is shown and the view's Single is returned. If the view returns null, the
     * bar is hidden again and null is returned.
     */
    public Single<Bitmap> saveBitmap(Bitmap bitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> pipeline = skintoneView.saveBitmap(bitmap);
        if (pipeline != null) {
            return pipeline;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    /**
     * Returns true so these views receive the whole gesture, including ACTION_UP. Masking with
     * 0xFF strips the pointer-index bits from the action.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }

            if (v.getId() == R.id.btn_original) {
                // Holding the original button locks input and shows the unedited bitmap. Releasing
                // or cancelling restores both.
                switch (event.getAction() & 0xFF) {
                    case MotionEvent.ACTION_DOWN: {
                        inputLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        skintoneView.showOriginalBitmap(true);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        inputLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        skintoneView.showOriginalBitmap(false);
                        break;
                    }
                }
                // Runs for every event on the original button, moves included, passing the current
                // lock state.
                notifyEditFragment(inputLocked);
            } else if (!inputLocked && (event.getAction() & 0xFF) == MotionEvent.ACTION_UP) {
                if (v.getId() == R.id.btn_undo) {
                    skintoneView.undo();
                } else if (v.getId() == R.id.btn_redo) {
                    skintoneView.redo();
                }
            }
            return true;
        }
    };

    /**
     * Detaches, destroys and recycles the view. touchListener is nulled afterwards, so it cannot
     * be re-attached after this.
     */
    @Override
    protected void clearAnimators() {
        if (skintoneView != null) {
            skintoneView.setOnTouchListener(null);
            skintoneView.destory();

            ViewRecycler.recycle((View) skintoneView);
        }

        touchListener = null;
    }

    /**
     * Clicks are ignored while the original is held or the fragment is exiting. The superclass
     * sees each click before the switch below.
     */
    @TargetApi(23)
    @Override
    public void onClickView(View view) {
        if (inputLocked) {
            return;
        }

        if (exiting) {
            return;
        }

        super.onClickView(view);

        switch (view.getId()) {
            case R.id.btn_move: {
                if (skintoneView == null) {
                    return;
                }
                // toggleMoveMode flips moveMode, and the view is then told the new state.
                toggleMoveMode();
                skintoneView.setMoving(moveMode);
                break;
            }
            case R.id.btn_whitening: {
                mode = SkintoneMode.WHITEN;
                updateModeIcons();
                break;
            }
            case R.id.btn_darken: {
                mode = SkintoneMode.DARKEN;
                updateModeIcons();
                break;
            }
            case R.id.btn_eraser: {
                mode = SkintoneMode.ERASER;
                updateModeIcons();
                break;
            }
            case R.id.btn_direct_opacity: {
                // Any state other than VISIBLE, including INVISIBLE or GONE, counts as hidden, so
                // the click shows the panel.
                toggleAdjustPanel(!(adjustLayout.getVisibility() == View.VISIBLE));
                break;
            }
            case R.id.btn_edit_close: {
                toggleAdjustPanel(false);
                break;
            }
        }
    }

    @Override
    public void onEditStarted() {
        // Marks the image as edited and shows the buttons.
        hasCustomBitmap = true;
        showButtons(true);
    }

    /**
     * Sets the seek bar's side margins to 25 dp, clears bottomLayout's margins, restores the
     * stored progress and reveals the view.
     */
    @Override
    public void onEditFinished() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        params.setMargins(layoutHelper.dpToPx(25), params.topMargin, layoutHelper.dpToPx(25), params.bottomMargin);
        valueSeekBar.setLayoutParams(params);

        if (bottomLayout != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            bottomLayout.setLayoutParams(layoutParams);
        }
        valueSeekBar.setProgress(progress);
        // setProgress notifies the listener only when the value changes. The offset value is
        // therefore also sent to the view directly here.
        skintoneView.setProgress(valueSeekBar.getProgress() + 15);

        skintoneView.setVisibility(View.VISIBLE);

        setUndoRedoVisible(true);
    }

    /**
     * Exactly one icon shows its selected drawable. The view gets two flags, and DARKEN is the
     * case where both are false.
     */
    private void updateModeIcons() {
        whiteningIcon.setImageResource(mode == SkintoneMode.WHITEN ? R.drawable.edit_btn_whiten_sel : R.drawable.edit_btn_whiten);
        darkenIcon.setImageResource(mode == SkintoneMode.DARKEN ? R.drawable.edit_btn_darken_sel : R.drawable.edit_btn_darken);
        eraserIcon.setImageResource(mode == SkintoneMode.ERASER ? R.drawable.edit_btn_eraser_sel : R.drawable.edit_btn_eraser);

        if (skintoneView != null) {
            skintoneView.setWhiteningMode(mode == SkintoneMode.WHITEN);
            skintoneView.setEraserMode(mode == SkintoneMode.ERASER);
        }
    }

    /**
     * Handles back in priority order: close the open adjust panel, then leave move mode, and only
     * then defer to the superclass.
     */
    @Override
    public boolean onBackPressed() {
        if (adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
            toggleAdjustPanel(false);
            return true;
        }
        if (moveMode) {
            toggleMoveMode();
            skintoneView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Callback with an empty body; bound changes are ignored here.
     */
    public void onBoundsChanged(int left, int top, int right, int bottom) {
    }

    /**
     * WHITEN and ERASER map to the view's two flags; DARKEN sets neither.
     */
    public enum SkintoneMode {
        WHITEN,
        DARKEN,
        ERASER
    }
}
