/*
 * Edits the shared photo through PelvisView with two sliders, an amount seek bar and a balance
 * StartPointSeekBar, plus a hold-to-compare original button and a move mode. applyLayoutSizes
 * finds the views, sizes the labels and margins, hands the view the image and the amount slider's
 * maximum, and registers a reset action. onValueChanged then wires both sliders and the original
 * button. Each slider change is applied live: the amount goes to setProgress, and the balance goes
 * to setBalance followed by setProgress with the stored amount. setProcessingFlag brackets each
 * drag.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.PelvisView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentPelvis extends JPBeautyFragment {

    /**
     * Does the pelvis edit on the image. It is set in applyLayoutSizes and used without a null
     * check by the slider listeners and onBackPressed.
     */
    private PelvisView pelvisView;
    /**
     * Balance slider whose value is a double; 0.0 is its start and reset value.
     */
    private StartPointSeekBar balanceSeekBar2;
    private TextView leftLabel;
    private TextView rightLabel;
    private TextView balanceLabel;
    private TextView amountLabel;
    /**
     * Handles only the original button. Holding it sets inputLocked, which the slider listeners
     * and onClickView check.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }
            switch (v.getId()) {
                case R.id.btn_original:
                    // Masked, so multi-touch pointer events match neither case. DOWN shows the
                    // original and locks input; UP or CANCEL restores the edit and unlocks.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            inputLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            pelvisView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            inputLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            pelvisView.showOriginalBitmap(false);
                            break;
                    }
                    // Called for every action, so a move event resends the current lock state.
                    notifyEditFragment(inputLocked);
                    break;
            }
            // Consuming the event means the button gets no click from this touch.
            return true;
        }
    };

    public static FragmentPelvis newInstance() {
        FragmentPelvis fragment = new FragmentPelvis();
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_pelvis;
    }

    @Override
    protected void applyLayoutSizes(View rootView) {
        super.applyLayoutSizes(rootView);
        pelvisView = (PelvisView) root.findViewById(R.id.layout_pelvis);
        ConstraintLayout layout_bottom = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams bottomLayoutParam = layout_bottom.getLayoutParams();
        bottomLayoutParam.height = CameraConfig.bottomBarHeight;
        layout_bottom.setLayoutParams(bottomLayoutParam);
        layout_bottom.setBackgroundColor(Color.WHITE);
        moveButton.setOnClickListener(this);
        // UNSPECIFIED measure specs give the amount slider its natural height, which is read a few
        // lines below for the balance slider.
        valueSeekBar.measure(0, 0);
        balanceSeekBar2 = (StartPointSeekBar) root.findViewById(R.id.sb_balance);
        ConstraintLayout.LayoutParams seekBarLayoutParam = (ConstraintLayout.LayoutParams) balanceSeekBar2.getLayoutParams();
        seekBarLayoutParam.height = valueSeekBar.getMeasuredHeight();
        balanceSeekBar2.setValue(0.0);

        leftLabel = (TextView) root.findViewById(R.id.tv_balance_left);
        rightLabel = (TextView) root.findViewById(R.id.tv_balance_right);
        balanceLabel = (TextView) root.findViewById(R.id.tv_balance);
        amountLabel = (TextView) root.findViewById(R.id.tv_amount);

        if (balanceSeekBar2 != null) {
            balanceSeekBar2.setValue(0.0);
        }
        resetButton.setOnClickListener(this);
        layoutHelper.applyTextSize(FontUtils.getFont(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceLabel, leftLabel, rightLabel});
        // Dimensions are cast to int, which drops any fraction: 12.75 px becomes 12.
        int margin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int balance = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
        // Only the outer sides change: the left label gets left padding and the right label gets
        // right padding, each equal to the seek bar's side padding, while the other sides are
        // kept.
        leftLabel.setPadding(balance, leftLabel.getPaddingTop(), leftLabel.getPaddingRight(), leftLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams leftLabelParam = (ViewGroup.MarginLayoutParams) leftLabel.getLayoutParams();
        leftLabelParam.topMargin = margin;
        leftLabel.setLayoutParams(leftLabelParam);

        rightLabel.setPadding(rightLabel.getPaddingLeft(), rightLabel.getPaddingTop(), balance, rightLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams rightLabelParam = (ViewGroup.MarginLayoutParams) rightLabel.getLayoutParams();
        rightLabelParam.topMargin = margin;
        rightLabel.setLayoutParams(rightLabelParam);

        root.findViewById(R.id.layout_bottom).bringToFront();
        checkEditableImage();
        // Sets equal side margins on both sliders, zeroes the amount and shows the move button.
        onEditFinished();
        // With undoRedoLayout null, this fragment attaches no undo or redo listeners.
        undoRedoLayout = null;
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (pelvisView != null) {
                    if (valueSeekBar != null) {
                        valueSeekBar.setProgress(0);
                    }
                    if (balanceSeekBar2 != null) {
                        balanceSeekBar2.setValue(0.0);
                    }
                    pelvisView.reset();
                    undoRedoVisible = true;
                    checkEditableImage();
                    hideButtons(false);
                    pelvisView.setAreaMoved(false);
                    onEditStarted();
                    pelvisView.invalidate();
                }
                // Runs even when pelvisView is null.
                MemoryCleaner.clean();
            }
        });

        postFragmentEvent(R.raw.guide_hips, R.string.guide_pelvis);
        Logger.e("end");
    }

    @Override
    protected void init() {
    }

    @Override
    protected void setExitingState(boolean exiting) {
        if (pelvisView != null) {
            pelvisView.setHideStatus(exiting);
        }
    }

    /**
     * Passes valueSeekBar.getMax() along with the image, which falls back to
     * CameraConfig.lastBitmap when bitmap is null. valueSeekBar is read without a check, so it
     * must already be set.
     */
    private void checkEditableImage() {
        pelvisView.setActivity(getActivity());
        if (bitmap != null) {
            pelvisView.setData(bitmap, imageSize, valueSeekBar.getMax(), this);
        } else {
            pelvisView.setData(CameraConfig.lastBitmap, imageSize, valueSeekBar.getMax(), this);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // Ignored while the original is held or the fragment is exiting. The move button toggles
        // moveMode and passes it to pelvisView after clearing the area-moved mark.
        if (inputLocked) {
            return;
        }
        if (exiting) {
            return;
        }

        super.onClickView(v);

        switch (v.getId()) {
            case R.id.btn_move:
                if (pelvisView == null) {
                    return;
                }

                toggleMoveMode();
                pelvisView.setAreaMoved(false);
                pelvisView.setMoving(moveMode);
                break;
        }
    }

    @Override
    protected void clearAnimators() {
        if (pelvisView != null) {
            pelvisView.destory();
            ViewRecycler.recycle((View) pelvisView);
        }
        touchListener = null;
    }

    @Override
    public boolean onBackPressed() {
        if (!backEnabled) {
            return true;
        }
        if (moveMode) {
            toggleMoveMode();
            pelvisView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Refuses a second save by returning null while the progress bar shows. If the view returns a
     * null Single, the progress bar is hidden again. The sliders are not touched here.
     */
    public Single<Bitmap> saveBitmap(Bitmap bitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> s = pelvisView.saveBitmap(bitmap);

        if (s == null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        return s;
    }

    @Override
    public void onEditFinished() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        lp.setMargins(layoutHelper.dpToPx(25), lp.topMargin, layoutHelper.dpToPx(25), lp.bottomMargin);
        ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) balanceSeekBar2.getLayoutParams();
        lp2.setMargins(layoutHelper.dpToPx(25), lp2.topMargin, layoutHelper.dpToPx(25), lp2.bottomMargin);
        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);
        undoRedoVisible = true;
    }

    @Override
    public void onEditStarted() {
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onValueChanged(int value, int originValue) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                // Each step is applied live, and the amount is kept in hideAnimation so the
                // balance listener can reapply it.
                hideAnimation = progress;
                pelvisView.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }

                autoHide = true;
                // The processing flag stays true for the whole drag and is cleared on release.
                pelvisView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                pelvisView.setProcessingFlag(false);
            }
        });

        balanceSeekBar2.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                // Balance is truncated toward zero, so -12.7 becomes -12. The stored amount is
                // then reapplied so the view redraws with the new balance.
                pelvisView.setBalance((int) value);
                pelvisView.setProgress(hideAnimation);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar myDiscreteSeekBar) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                pelvisView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar myDiscreteSeekBar) {
                if (exiting) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                pelvisView.setProcessingFlag(false);
            }
        });

        backEnabled = true;
        originalButton.setOnTouchListener(touchListener);
    }

    @Override
    public void onRangeChanged(int from, int to, int value, int originValue) {
    }
}
