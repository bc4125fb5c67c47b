/*
 * Hosts the blemish-brush step of the beauty editor on a BlurImageView. applyLayoutSizes sizes the
 * bottom bar and seek bar, binds the bitmap to the view, and registers a reset action. Setup must
 * run before later callbacks, because they use blurView without a null check. onValueChanged
 * installs the seek bar listener, which sets the brush bubble size, and the shared touch listener
 * for the undo, redo and original buttons. onEditStarted redraws the undo and redo icons from the
 * view's history. The exiting and inputLocked flags gate every input path.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.BlurImageView;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentBlur extends JPBeautyFragment {
    /**
     * Assigned in applyLayoutSizes. Methods that do not null-check it assume that call has already
     * run.
     */
    private BlurImageView blurView;

    /**
     * Returns a plain new instance. The view and its data are bound later, in applyLayoutSizes.
     */
    public static FragmentBlur verifyEditableImage() {
        FragmentBlur blurFragment = new FragmentBlur();
        return blurFragment;
    }

    @Override
    protected void applyLayoutSizes(View rootView) {
        super.applyLayoutSizes(rootView);
        // This lookup must come before checkEditableImage below, which hands the bitmap to this
        // view.
        this.blurView = (BlurImageView) this.root.findViewById(R.id.layout_blur);
        ConstraintLayout bottomLayout = (ConstraintLayout) this.root.findViewById(R.id.layout_bottom);

        ViewGroup.LayoutParams param = bottomLayout.getLayoutParams();
        // The bar height comes from the shared CameraConfig value, overriding whatever the layout
        // gave.
        param.height = CameraConfig.bottomBarHeight;
        bottomLayout.setLayoutParams(param);

        bottomLayout.setBackgroundColor(Color.WHITE);

        this.moveButton.setOnClickListener(this);
        // Moves the bottom bar to the end of its parent's child order, so it draws over, and
        // receives touches before, the views behind it.
        this.root.findViewById(R.id.layout_bottom).bringToFront();
        this.undoRedoVisible = true;
        if (this.amountText != null) {
            this.amountText.setText(getString(R.string.blemishes));
        }
        // On large screens the seek bar gets wider side padding, equal left and right margins, and
        // a thumb offset, all taken from dimension resources.
        if (layoutHelper.isLargeScreen()) {
            int seekbarMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_blur_seekbar_margin_lr);
            int padding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            this.valueSeekBar.setPadding(padding, this.valueSeekBar.getPaddingTop(), padding, this.valueSeekBar.getPaddingBottom());
            ViewGroup.MarginLayoutParams seekbarParams = (ViewGroup.MarginLayoutParams) this.valueSeekBar.getLayoutParams();
            seekbarParams.leftMargin = seekbarMargin;
            seekbarParams.rightMargin = seekbarMargin;
            this.valueSeekBar.setLayoutParams(seekbarParams);
            this.valueSeekBar.setThumbOffset((int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset));
        }

        checkEditableImage();
        // Reset clears the view's edits and then runs MemoryCleaner. The null check covers a reset
        // after the view is gone.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (FragmentBlur.this.blurView != null) {
                    FragmentBlur.this.blurView.reset();
                }
                MemoryCleaner.clean();
            }
        });


        // This runs after the large-screen block and edits the same layout params object, so these
        // 25dp side margins replace the ones set there. For example, at density 2.0 they are 50px
        // each. The cast requires the seek bar's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, 0, margin, 0);

        postFragmentEvent(R.raw.guide_blemishes, R.string.guide_blemished);
        Logger.e("end");
    }

    @Override
    protected void setExitingState(boolean exit) {
        if (this.blurView != null) {
            // Passes the exit flag straight through as the view's hide status.
            this.blurView.setHideStatus(exit);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_blur;
    }

    private void checkEditableImage() {
        // Gives the view the bitmap, image size, progress bar and this fragment. The listener
        // relays the view's busy state to the parent edit fragment, when one is set.
        this.blurView.setData(this.bitmap, this.imageSize, this.progressBar, this, new BlurImageView.OnProcessingListener() {
            @Override
            public void onProcessing(boolean process) {
                if (FragmentBlur.this.editFragment != null) {
                    FragmentBlur.this.editFragment.setProcessing(process);
                }
            }
        });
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

        Single<Bitmap> bitmap = this.blurView.saveBitmap(orgBmp);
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
        // Clicks are ignored while exiting or while the original button is held down.
        if (!exiting && !inputLocked) {
            super.onClickView(v);
            if (v.getId() == R.id.btn_move) {
                if (blurView == null) {
                    return;
                }
                // toggleMoveMode flips moveMode first, so the view receives the new value.
                toggleMoveMode();
                blurView.setMoving(moveMode);
            }
        }
    }


    @Override
    public boolean onBackPressed() {
        // Until onValueChanged sets backEnabled, back presses are consumed and do nothing.
        if (!this.backEnabled) {
            return true;
        }
        // In move mode, back only leaves move mode and keeps the fragment open.
        if (this.moveMode) {
            toggleMoveMode();
            this.blurView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onEditStarted() {
        // Also called after each undo and redo. Each icon shows its "on" drawable only while the
        // view reports that step as available.
        this.autoHide = true;
        showButtons(true);

        if (this.blurView.isUndo()) {
            this.undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            this.undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (this.blurView.isRedo()) {
            this.redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            this.redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onRangeChanged(int min, int max, int value, int progress) {

    }

    @Override
    public void onValueChanged(int value, int progress) {
        // Each call installs a fresh listener. Touch start and stop show and hide the view's
        // circle, and input is ignored while exiting or locked.
        this.valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (FragmentBlur.this.exiting) {
                    return;
                }
                if (FragmentBlur.this.inputLocked) {
                    return;
                }
                if (FragmentBlur.this.blurView != null) {
                    FragmentBlur.this.blurView.showCircle(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (FragmentBlur.this.exiting) {
                    return;
                }
                if (FragmentBlur.this.inputLocked) {
                    return;
                }
                if (FragmentBlur.this.blurView != null) {
                    FragmentBlur.this.blurView.showCircle(true);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (FragmentBlur.this.exiting) {
                    return;
                }
                if (FragmentBlur.this.inputLocked) {
                    return;
                }
                // The bubble size is the progress plus 10, so progress 0 gives 10 and 50 gives 60.
                // Unlike the touch callbacks, this does not null-check blurView.
                FragmentBlur.this.blurView.setBubbleSize(progress + 10);
            }
        });
        this.backEnabled = true;

        // All three buttons share touchListener, which branches on the view id.
        this.undoLayout.setOnTouchListener(this.touchListener);
        this.originalButton.setOnTouchListener(this.touchListener);
        this.redoLayout.setOnTouchListener(this.touchListener);
    }

    @Override
    public void onEditFinished() {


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
            if (FragmentBlur.this.exiting) {
                return false;
            }
            switch (v.getId()) {
                case R.id.btn_undo:
                    if (FragmentBlur.this.inputLocked) {
                        return true;
                    } else {
                        // Masking with 255 keeps the action code: 0 is ACTION_DOWN and 1 is
                        // ACTION_UP. Other actions are consumed with no effect.
                        switch (eventType.getAction() & 255) {
                            case 0:
                                // On press, the icon switches to undoDrawableRes only if an undo
                                // is available. Release performs the undo, then onEditStarted
                                // recomputes both icons.
                                if (FragmentBlur.this.blurView.isUndo()) {
                                    FragmentBlur.this.undoIcon.setImageDrawable(ResourcesCompat.getDrawable(FragmentBlur.this.getResources(), FragmentBlur.this.undoDrawableRes, null));
                                }
                                return true;
                            case 1:
                                FragmentBlur.this.blurView.undo();
                                FragmentBlur.this.onEditStarted();
                                return true;
                            default:
                                return true;
                        }
                    }
                case R.id.btn_redo:
                    if (FragmentBlur.this.inputLocked) {
                        return true;
                    } else {
                        switch (eventType.getAction() & 255) {
                            case 0:
                                if (FragmentBlur.this.blurView.isRedo()) {
                                    FragmentBlur.this.redoIcon.setImageDrawable(ResourcesCompat.getDrawable(FragmentBlur.this.getResources(), FragmentBlur.this.redoDrawableRes, null));
                                }
                                return true;
                            case 1:
                                FragmentBlur.this.blurView.redo();
                                FragmentBlur.this.onEditStarted();
                                return true;
                            default:
                                return true;
                        }
                    }
                // Not gated by inputLocked, since this button sets it. Down locks input and shows
                // the original bitmap, while up or ACTION_CANCEL (3) unlocks and restores the
                // edited image.
                case R.id.btn_original:
                    switch (eventType.getAction() & 255) {
                        case 0:
                            FragmentBlur.this.inputLocked = true;
                            FragmentBlur.this.originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            FragmentBlur.this.blurView.showOriginalBitmap(true);
                            break;
                        case 1:
                        case 3:
                            FragmentBlur.this.inputLocked = false;
                            FragmentBlur.this.originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            FragmentBlur.this.blurView.showOriginalBitmap(false);
                            break;
                    }
                    // Runs on every event, including moves, and sends the current lock state to
                    // the edit fragment.
                    FragmentBlur.this.notifyEditFragment(FragmentBlur.this.inputLocked);
                    return true;
                default:
                    return true;
            }
        }
    };

    @Override
    protected void clearAnimators() {
        // Detaches the view's touch listener, destroys and recycles the view, then drops
        // touchListener. The blurView field itself stays set.
        if (this.blurView != null) {
            this.blurView.setOnTouchListener(null);
            this.blurView.destory();
            ViewRecycler.recycle(this.blurView);
        }
        this.touchListener = null;
    }
}
