/*
 * Hosts the dark-circle step of the beauty editor on a DarkCircleView. applyLayoutSizes sizes the
 * bottom bar and seek bar, binds a bitmap to the view (falling back to CameraConfig.lastBitmap),
 * and registers a reset action. onValueChanged installs the seek bar listener and the shared
 * button touch listener, then hides the progress bar. onEditFinished resets the seek bar to its
 * default, pushes the matching strength to the view, and shows the view. Seek bar values reach the
 * view with 15 added. The exiting and inputLocked flags gate input, and move mode is toggled by
 * the move button and left by back.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.DarkCircleView;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentDarkCircle extends JPBeautyFragment {
    /**
     * Assigned in applyLayoutSizes. Most later methods use it without a null check, so that call
     * must come first.
     */
    private DarkCircleView darkCircleView;

    /**
     * The seek bar position restored in onEditFinished. With the +15 offset, the view receives 30.
     */
    private int defaultProgress = 15;
    @Override
    public void onRangeChanged(int min, int max, int value, int progress) {

    }

    /**
     * Returns a plain new instance. The view and its data are bound later, in applyLayoutSizes.
     */
    public static FragmentDarkCircle verifyEditableImage() {
        FragmentDarkCircle fragmentSkintone = new FragmentDarkCircle();
        return fragmentSkintone;
    }

    @Override
    protected void applyLayoutSizes(View rootView) {
        super.applyLayoutSizes(rootView);
        // Found under R.id.layout_skintone, and must be set before checkEditableImage below.
        this.darkCircleView = (DarkCircleView) this.root.findViewById(R.id.layout_skintone);

        ConstraintLayout bottomLayout = (ConstraintLayout) this.root.findViewById(R.id.layout_bottom);

        ViewGroup.LayoutParams param = bottomLayout.getLayoutParams();
        // The bar height comes from the shared CameraConfig value, overriding whatever the layout
        // gave.
        param.height = CameraConfig.bottomBarHeight;
        bottomLayout.setLayoutParams(param);

        bottomLayout.setBackgroundColor(Color.WHITE);

        if (this.amountText != null) {
            this.amountText.setText(getString(R.string.darkcircle));
        }

        this.moveButton.setOnClickListener(this);
        this.root.findViewById(R.id.layout_bottom).bringToFront();
        this.undoRedoVisible = true;


        // On large screens one dimension sets both side paddings, while separate dimensions give
        // unequal left and right margins.
        if (layoutHelper.isLargeScreen()) {
            int seekbarMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            this.valueSeekBar.setPadding(seekbarMargin, this.valueSeekBar.getPaddingTop(), seekbarMargin, this.valueSeekBar.getPaddingBottom());
            this.valueSeekBar.setThumbOffset((int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset));

            ViewGroup.MarginLayoutParams seekbarParams = (ViewGroup.MarginLayoutParams) this.valueSeekBar.getLayoutParams();
            seekbarParams.leftMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_left);
            seekbarParams.rightMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_right);
            this.valueSeekBar.setLayoutParams(seekbarParams);
        }

        checkEditableImage();

        // Reset clears the view's edits and then runs MemoryCleaner. The null check covers a reset
        // after the view is gone.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (FragmentDarkCircle.this.darkCircleView != null) {
                    FragmentDarkCircle.this.darkCircleView.reset();
                }

                MemoryCleaner.clean();
            }
        });

        postFragmentEvent(R.raw.guide_darkcircle, R.string.guide_darkcircle);

        Logger.e("end");
    }

    @Override
    protected void setExitingState(boolean exit) {
        // Passes the exit flag straight through as the view's hide status.
        if (this.darkCircleView != null) {
            this.darkCircleView.setHideStatus(exit);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_darkcircle;
    }

    private void checkEditableImage() {
        // The activity is given before setData. When the fragment has no bitmap, the view falls
        // back to CameraConfig.lastBitmap. That value may itself be null, which is not checked
        // here.
        this.darkCircleView.setActivity(getActivity());
        if (this.bitmap != null) {
            this.darkCircleView.setData(this.bitmap, this.imageSize, this.progressBar, this);
        } else {
            this.darkCircleView.setData(CameraConfig.lastBitmap, this.imageSize, this.progressBar, this);
        }
    }

    public Single<Bitmap> saveBitmap(Bitmap orgBmp) {
        // A visible progress bar means a save is already running, so null is returned and nothing
        // new starts. With no progress bar this guard is skipped.
        if (this.progressBar != null) {
            if (this.progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            this.progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> bitmap = this.darkCircleView.saveBitmap(orgBmp);
        if (bitmap != null) {
            return bitmap;
        }

        // The view gave no Single, so the bar is hidden again and callers must handle null.
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    @Override
    @TargetApi(23)
    public void onClickView(View v) {
        // Clicks are ignored while the original button is held or while exiting.
        if (this.inputLocked) {
            return;
        }
        if (this.exiting) {
            return;
        }
        super.onClickView(v);
        if (v.getId() == R.id.btn_move) {
            if (this.darkCircleView == null) {
                return;
            }
            // toggleMoveMode flips moveMode first, so the view receives the new value.
            toggleMoveMode();
            this.darkCircleView.setMoving(moveMode);
        }
    }

    @Override
    public void onEditStarted() {
        // Also called after each undo and redo. Each icon shows its "on" drawable only while the
        // view reports that step as available.
        this.autoHide = true;
        showButtons(true);

        if (this.darkCircleView.isUndo()) {
            this.undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            this.undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (this.darkCircleView.isRedo()) {
            this.redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            this.redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onEditFinished() {
        // Keeps the top and bottom margins and sets 25dp on each side. The cast requires the seek
        // bar's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        layoutParams.setMargins(layoutHelper.dpToPx(25), layoutParams.topMargin, layoutHelper.dpToPx(25), layoutParams.bottomMargin);
        valueSeekBar.setLayoutParams(layoutParams);

        // This is the inherited bottomLayout field, not the local variable from applyLayoutSizes.
        // When it is set, its margins are zeroed.
        if (bottomLayout != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            bottomLayout.setLayoutParams(params);
        }

        // The view gets the same offset of 15 as from the seek bar listener.
        valueSeekBar.setProgress(defaultProgress);
        // The view is set directly, not left to the seek bar listener, which skips while exiting
        // or locked. With defaultProgress 15, the view gets 30.
        darkCircleView.setProgress(valueSeekBar.getProgress() + 15);
        darkCircleView.setVisibility(View.VISIBLE);

        // Undo and redo controls are shown only once this setup has finished.
        setUndoRedoVisible(true);
    }

    @Override
    public boolean onBackPressed() {
        // In move mode, back only leaves move mode and keeps the fragment open. Otherwise the base
        // class decides.
        if (this.moveMode) {
            toggleMoveMode();
            this.darkCircleView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onValueChanged(int value, int progress) {
        // Each call installs a fresh listener. Touch start and stop show and hide the view's
        // circle, and input is ignored while exiting or locked.
        this.valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (FragmentDarkCircle.this.exiting) {
                    return;
                }
                if (FragmentDarkCircle.this.inputLocked) {
                    return;
                }
                if (FragmentDarkCircle.this.darkCircleView != null) {
                    FragmentDarkCircle.this.darkCircleView.showCircle(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (FragmentDarkCircle.this.exiting) {
                    return;
                }
                if (FragmentDarkCircle.this.inputLocked) {
                    return;
                }
                if (FragmentDarkCircle.this.darkCircleView != null) {
                    FragmentDarkCircle.this.darkCircleView.showCircle(true);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (FragmentDarkCircle.this.exiting) {
                    return;
                }
                if (FragmentDarkCircle.this.inputLocked) {
                    return;
                }
                // The view gets the progress plus 15, so 0 gives 15 and 15 gives 30, matching
                // onEditFinished.
                FragmentDarkCircle.this.darkCircleView.setProgress(progress + 15);
            }
        });
        this.backEnabled = true;

        // All three buttons share touchListener, which branches on the view id.
        this.undoLayout.setOnTouchListener(this.touchListener);
        this.originalButton.setOnTouchListener(this.touchListener);
        this.redoLayout.setOnTouchListener(this.touchListener);

        // Not null-checked, unlike saveBitmap, so a progress bar is assumed to exist here.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void init() {

    }

    // Press and release handling for the undo, redo and original buttons
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent eventType) {
            // While exiting it returns false, leaving the event unconsumed. Every other path
            // returns true.
            if (FragmentDarkCircle.this.exiting) {
                return false;
            }
            switch (v.getId()) {
                case R.id.btn_undo:
                    if (FragmentDarkCircle.this.inputLocked) {
                        return true;
                    } else {
                        // Masking with 255 keeps the action code: 0 is ACTION_DOWN and 1 is
                        // ACTION_UP. Other actions are consumed with no effect.
                        switch (eventType.getAction() & 255) {
                            case 0:
                                // On press, the icon switches to undoDrawableRes only if an undo
                                // is available. Release performs the undo, then onEditStarted
                                // recomputes both icons.
                                if (FragmentDarkCircle.this.darkCircleView.isUndo()) {
                                    FragmentDarkCircle.this.undoIcon.setImageDrawable(ResourcesCompat.getDrawable(FragmentDarkCircle.this.getResources(), FragmentDarkCircle.this.undoDrawableRes, null));
                                }
                                return true;
                            case 1:
                                FragmentDarkCircle.this.darkCircleView.undo();
                                FragmentDarkCircle.this.onEditStarted();
                                return true;
                            default:
                                return true;
                        }
                    }
                case R.id.btn_redo:
                    if (FragmentDarkCircle.this.inputLocked) {
                        return true;
                    } else {
                        switch (eventType.getAction() & 255) {
                            case 0:
                                // On press, the icon switches to redoDrawableRes only if a redo is
                                // available. Release performs the redo and refreshes both icons.
                                if (FragmentDarkCircle.this.darkCircleView.isRedo()) {
                                    FragmentDarkCircle.this.redoIcon.setImageDrawable(ResourcesCompat.getDrawable(FragmentDarkCircle.this.getResources(), FragmentDarkCircle.this.redoDrawableRes, null));
                                }
                                return true;
                            case 1:
                                FragmentDarkCircle.this.darkCircleView.redo();
                                FragmentDarkCircle.this.onEditStarted();
                                return true;
                            default:
                                return true;
                        }
                    }
                case R.id.btn_original:
                    // Down locks input and shows the original; up or cancel unlocks and restores
                    // the edit. Other actions leave the lock unchanged.
                    switch (eventType.getAction() & 255) {
                        case 0:
                            FragmentDarkCircle.this.inputLocked = true;
                            FragmentDarkCircle.this.originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            FragmentDarkCircle.this.darkCircleView.showOriginalBitmap(true);
                            break;
                        case 1:
                        case 3:
                            FragmentDarkCircle.this.inputLocked = false;
                            FragmentDarkCircle.this.originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            FragmentDarkCircle.this.darkCircleView.showOriginalBitmap(false);
                            break;
                    }
                    // Runs on every event, including moves, and sends the current lock state to
                    // the edit fragment.
                    FragmentDarkCircle.this.notifyEditFragment(FragmentDarkCircle.this.inputLocked);
                    return true;
                default:
                    return true;
            }
        }
    };

    @Override
    protected void clearAnimators() {
        // Detaches the view's touch listener, destroys and recycles the view, then drops
        // touchListener. The darkCircleView field itself stays set.
        if (this.darkCircleView != null) {
            this.darkCircleView.setOnTouchListener(null);
            this.darkCircleView.destory();
            ViewRecycler.recycle(this.darkCircleView);
        }
        this.touchListener = null;
    }
}
