/*
 * Provides the mosaic editing panel on top of the beauty-fragment base, which supplies the seek
 * bar, undo/redo/original buttons, progress bar and flags used here. Once the base layout is
 * sized, the MosaicImageView is looked up and given the bitmap, image size, progress bar and a
 * callback that toggles the edit controls. The seek bar sets the brush size. A single touch
 * listener handles undo, redo and holding to show the original image. The exiting and inputLocked
 * flags block input while the fragment closes or while the original image is held. saveBitmap uses
 * the progress bar's visibility as a busy marker, and clearAnimators releases the mosaic view.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.MosaicImageView;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentMosaic extends JPBeautyFragment {

    private MosaicImageView mosaicView;

    public static FragmentMosaic newInstance() {
        return new FragmentMosaic();
    }

    @Override
    protected void init() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_mosaic;
    }

    /**
     * The mosaic view is looked up only after the base sizing has run, and checkEditableImage
     * below dereferences it, so the lookup must come first.
     */
    @Override
    protected void applyLayoutSizes(View contentView) {
        super.applyLayoutSizes(contentView);

        mosaicView = (MosaicImageView) root.findViewById(R.id.layout_mosaic);

        if (undoRedoLayout != null) {
            // Bringing the undo/redo group to the front keeps it drawn above the mosaic view.
            undoRedoLayout.bringToFront();
        }

        if (moveButton != null) {
            moveButton.setOnClickListener(this);
        }

        if (amountText != null) {
            amountText.setText(getString(R.string.mosaic));
        }

        // The drawable resource ids are stored in fields as well as applied to the seek bar.
        thumbDrawableRes = R.drawable.draw_thumb_effect;
        progressDrawableRes = R.drawable.progress_effect_horizon;
        valueSeekBar.setThumb(ResourcesCompat.getDrawable(getResources(), thumbDrawableRes, null));
        valueSeekBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), progressDrawableRes, null));
        undoRedoVisible = true;

        checkEditableImage();
        // Reset clears the mosaic view, then onEditStarted refreshes the undo/redo icons to match
        // the cleared history.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (mosaicView != null) {
                    mosaicView.reset();
                    onEditStarted();
                }
            }
        });

        Logger.e("end");

    }

    @Override
    protected void setExitingState(boolean exiting) {
        // While exiting, the exiting flag is handed to the mosaic view's hide status.
        if (mosaicView != null) {
            mosaicView.setHideStatus(exiting);
        }
    }

    private void checkEditableImage() {
        FragmentMosaic fragmentMosaic = this;
        // The callback passes panel visibility changes from the mosaic view to the edit fragment's
        // controls. If editFragment is null, they are dropped.
        mosaicView.setData(bitmap, imageSize, progressBar, this, visible -> {
            fragmentMosaic.setPanelVisible(visible);
        });
    }

    private void setPanelVisible(boolean visible) {
        if (editFragment != null) {
            editFragment.setControlsVisible(visible);
        }
    }

    /**
     * A visible progress bar means a save is running, so a second call returns null instead of
     * starting another save. If the view returns no Single, the progress bar is hidden again and
     * null is returned. When progressBar is null there is no busy check at all.
     */
    public Single<Bitmap> saveBitmap(Bitmap bitmap) {

        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> result = mosaicView.saveBitmap(bitmap);
        if (result != null) {
            return result;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        return null;
    }

    @Override
    @TargetApi(23)
    public void onClickView(View v) {
        // Clicks are ignored while the original image is held or the fragment is exiting, and the
        // base handler does not run either.
        if (inputLocked) return;
        if(exiting) return;

        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_move:
                if (mosaicView == null) return;
                // Move mode is toggled first, and the view then gets the new state so panning and
                // drawing stay in sync.
                toggleMoveMode();
                mosaicView.setMoving(moveMode);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // In move mode, back only leaves move mode and consumes the event instead of closing the
        // panel.
        if (moveMode) {
            toggleMoveMode();
            mosaicView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onEditStarted() {
        // Undo and redo icons use their "on" drawables only when the mosaic view reports an
        // available step.
        autoHide = true;
        showButtons(true);

        if (mosaicView.isUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (mosaicView.isRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }


    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // While exiting, events are not consumed. In every other case the listener returns
            // true so the view keeps receiving the rest of the gesture.
            if(exiting) return false;
            switch (v.getId()) {
                case R.id.btn_undo:
                    if (inputLocked) break;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // On press, the icon switches to undoDrawableRes only if an undo is
                            // available. Release performs the undo and refreshes both icons.
                            if (mosaicView.isUndo()) {
                                undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            mosaicView.undo();
                            onEditStarted();
                    }
                    break;
                case R.id.btn_original:
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Holding the original button sets inputLocked, which blocks undo,
                            // redo, clicks and seek changes until release or cancel restores the
                            // edited image.
                            inputLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            mosaicView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            inputLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            mosaicView.showOriginalBitmap(false);
                            break;
                    }
                    // The edit fragment is notified after every event on this button, MOVE
                    // included, with the current lock state.
                    notifyEditFragment(inputLocked);
                    break;
                case R.id.btn_redo:
                    if (inputLocked) break;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Same press/release pattern as undo, using redoDrawableRes.
                            if (mosaicView.isRedo()) {
                                redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            mosaicView.redo();
                            onEditStarted();
                            break;
                    }
                    break;
                default:
                    break;

            }
            return true;
        }
    };

    @Override
    public void onValueChanged(int max, int currentValue) {
        // Each call installs a new seek bar listener, which replaces the previous one.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(exiting) return;
                if(inputLocked) return;
                // Brush size is progress plus 10, so progress 0 gives 10 and progress 50 gives 60.
                mosaicView.setBubbleSize(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(exiting) return;
                if(inputLocked) return;
                // While the thumb is dragged, the mosaic view shows the circle, hiding it again
                // when tracking stops.
                mosaicView.showCircle(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(exiting) return;
                if(inputLocked) return;
                mosaicView.showCircle(false);
            }
        });

        // Back handling and the touch listener on the undo, original and redo buttons are enabled
        // only once this method runs.
        backEnabled = true;
        undoLayout.setOnTouchListener(touchListener);
        originalButton.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);

    }

    @Override
    public void onRangeChanged(int min, int max, int start, int end) {

    }

    @Override
    protected void clearAnimators() {
        // The mosaic view is destroyed and recycled, and the touch listener reference is cleared.
        if (mosaicView != null) {
            mosaicView.destory();
            ViewRecycler.recycle(mosaicView);
        }

        touchListener = null;
    }

    @Override
    public void onEditFinished() {

    }
}
