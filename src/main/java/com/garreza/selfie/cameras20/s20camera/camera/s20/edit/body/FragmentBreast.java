/*
 * Edits the shared photo by enlarging a chosen body area through BulgeBreastView, with a strength
 * seek bar, undo and redo buttons, a hold-to-compare original button and a move mode.
 * applyLayoutSizes finds the view and gives it the image, the progress bar and this fragment.
 * onValueChanged then wires the seek bar and the button touch listener. Releasing the seek bar
 * locks input, shows the progress bar and starts processBulgeBreast. When onRangeChanged is
 * called, it unlocks the seek bar, hides the progress bar and refreshes the undo and redo icons.
 * The inherited exiting and inputLocked flags gate the touch, click and seek-bar drag handlers.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.BulgeBreastView;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentBreast extends JPBeautyFragment {
    /**
     * Holds the image and does the bulge, undo, redo and save work. It is set in applyLayoutSizes,
     * so methods that use it without a null check, such as onEditStarted, need that call to have
     * run first.
     */
    private BulgeBreastView bulgeView;
    /**
     * Shared by the original, undo and redo buttons and dispatched by view id. It is attached in
     * onValueChanged and set to null in clearAnimators.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while exiting or while the progress bar is showing leaves the event
            // unconsumed, so a press during processing does nothing here.
            if (exiting) {
                return false;
            }
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return false;
            }
            switch (v.getId()) {
                case R.id.btn_original:
                    // The original image shows only while the button is held. DOWN sets
                    // inputLocked and UP or CANCEL clears it; undo, redo and clicks check that flag.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            inputLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            bulgeView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            inputLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            bulgeView.showOriginalBitmap(false);
                            break;
                    }
                    // Runs for every action on this button, so the edit fragment hears true on
                    // press and false on release, and a move event resends the current state.
                    notifyEditFragment(inputLocked);
                    break;
                case R.id.btn_undo:
                    if (inputLocked) {
                        break;
                    }
                    // Masking drops the pointer index bits. A second finger going down with index
                    // 1 reports 0x0105, which masks to 0x05 (pointer down) and matches neither
                    // case.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // On press, the icon switches to undoDrawableRes only when a step can
                            // be undone; the undo itself waits until the finger lifts.
                            if (bulgeView.isUndo()) {
                                undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // onEditStarted runs after the undo, so the seek bar returns to 0 and
                            // both icons match the new isUndo and isRedo state.
                            bulgeView.undo();
                            onEditStarted();
                            break;
                    }
                    break;
                case R.id.btn_redo:
                    if (inputLocked) {
                        break;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (bulgeView.isRedo()) {
                                redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // As with undo, the step runs on lift, and then onEditStarted resets
                            // the seek bar and refreshes both icons.
                            bulgeView.redo();
                            onEditStarted();
                            break;
                    }

                    break;
            }
            // Consuming the event means these buttons get no click from this touch, so their
            // actions happen only in this listener.
            return true;
        }
    };

    public static FragmentBreast newInstance() {
        FragmentBreast fragment = new FragmentBreast();
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_bulge_breast;
    }

    @Override
    protected void applyLayoutSizes(View rootView) {
        super.applyLayoutSizes(rootView);
        bulgeView = (BulgeBreastView) root.findViewById(R.id.layout_breast);
        ConstraintLayout layout_bottom = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams bottomLayoutParam = layout_bottom.getLayoutParams();
        bottomLayoutParam.height = CameraConfig.bottomBarHeight;
        layout_bottom.setLayoutParams(bottomLayoutParam);
        layout_bottom.setBackgroundColor(Color.WHITE);
        undoRedoVisible = true;
        // measure(0, 0) passes UNSPECIFIED specs on both axes, so the seek bar gets its natural
        // size before layout.
        valueSeekBar.measure(0, 0);
        amountText = (TextView) root.findViewById(R.id.tv_amount);
        // Raised in its parent's z-order, so the bottom controls draw and take touches above
        // overlapping siblings.
        root.findViewById(R.id.layout_bottom).bringToFront();
        moveButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        if (amountText != null) {
            layoutHelper.applyTextSize(FontUtils.getFont(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText});
        }
        // Must follow the bulgeView lookup above, since it calls straight into that view.
        checkEditableImage();
        setResetAction(() -> FragmentBreast.this.resetBulge());
        undoRedoLayout.bringToFront();
        postFragmentEvent(R.raw.guide_sexy, R.string.guide_sexy);
        Logger.e("end");
    }

    @Override
    protected void init() {
    }

    /**
     * Reset action: shows the buttons, clears the area-moved mark, puts the seek bar at 0 and
     * reverts the image through bulgeView.reset. The memory clean runs even when bulgeView is
     * null.
     */
    private void resetBulge() {
        if (bulgeView != null) {
            undoRedoVisible = true;
            hideButtons(false);
            bulgeView.setAreaMoved(false);
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
            }
            bulgeView.reset();
        }

        MemoryCleaner.clean();
    }

    @Override
    protected void clearAnimators() {
        if (bulgeView != null) {
            bulgeView.destory();
            ViewRecycler.recycle((View) bulgeView);
        }
        touchListener = null;
    }

    @Override
    protected void setExitingState(boolean exiting) {
        if (bulgeView != null) {
            bulgeView.setHideStatus(exiting);
        }
    }

    /**
     * Binds bulgeView to the activity and to the fragment's bitmap, falling back to
     * CameraConfig.lastBitmap when bitmap is null. It also passes imageSize, the progress bar and
     * this fragment as the callback target.
     */
    private void checkEditableImage() {
        bulgeView.setActivity(getActivity());
        if (bitmap != null) {
            bulgeView.setData(bitmap, imageSize, progressBar, this);
        } else {
            bulgeView.setData(CameraConfig.lastBitmap, imageSize, progressBar, this);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // Clicks are ignored while the original is held or the fragment is exiting; otherwise the
        // base class handles its buttons first.
        if (inputLocked) {
            return;
        }
        if (exiting) {
            return;
        }

        super.onClickView(v);

        switch (v.getId()) {
            case R.id.btn_move:
                if (bulgeView == null) {
                    return;
                }

                // Flips moveMode and passes the new value to the view, clearing its area-moved
                // mark each time.
                toggleMoveMode();
                bulgeView.setAreaMoved(false);
                bulgeView.setMoving(moveMode);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes back while backEnabled is false; onValueChanged sets it true. In
        // move mode, back only leaves move mode.
        if (!backEnabled) {
            return true;
        }
        if (moveMode) {
            toggleMoveMode();
            bulgeView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Returns null without starting a second save if the progress bar is already showing;
     * otherwise it shows the bar and returns the view's Single. If the view returns null, the
     * progress bar is hidden and the seek bar re-enabled here.
     */
    public Single<Bitmap> saveBitmap(Bitmap bitmap) {
        if (valueSeekBar != null) {
            valueSeekBar.setEnabled(false);
        }
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> s = bulgeView.saveBitmap(bitmap);

        if (s == null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (valueSeekBar != null) {
                valueSeekBar.setEnabled(true);
            }
        }

        return s;
    }

    @Override
    public void onEditStarted() {
        if (valueSeekBar != null) {
            valueSeekBar.setProgress(0);
        }

        if (bulgeView.isUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (bulgeView.isRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onValueChanged(int value, int originValue) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }

                // Starting a drag brings hidden buttons back and turns on autoHide.
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }

                autoHide = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                // On release, the slider is frozen and the edit fragment is told input is busy.
                // Then processBulgeBreast starts with the released value, for example 40, which
                // hideAnimation also keeps. onRangeChanged undoes this lock.
                if (valueSeekBar != null && progressBar != null) {
                    valueSeekBar.setEnabled(false);
                    notifyEditFragment(true);
                    progressBar.setVisibility(View.VISIBLE);
                    hideAnimation = seekBar.getProgress();
                    bulgeView.processBulgeBreast(hideAnimation);
                }
            }
        });

        backEnabled = true;
        originalButton.setOnTouchListener(touchListener);
        undoLayout.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);
    }

    @Override
    public void onRangeChanged(int from, int to, int value, int originValue) {
        if (valueSeekBar != null) {
            valueSeekBar.setEnabled(true);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (bulgeView.isUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (bulgeView.isRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }

        notifyEditFragment(false);
    }
}
