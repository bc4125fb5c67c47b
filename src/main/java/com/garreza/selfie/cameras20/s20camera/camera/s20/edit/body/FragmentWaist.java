/*
 * Hosts the waist-slimming edit screen and turns user input into calls on a WaistView.
 * applyLayoutSizes sizes the bottom bar, gives the current image to the view, and registers the
 * reset action. onValueChanged then installs two slider listeners: one for strength, which calls
 * setProgress, and one for balance, which calls setBalance. The inherited exiting and inputLocked
 * flags gate every listener and click. Holding the original button locks input and shows the
 * unedited bitmap. saveBitmap treats the progress bar's visibility as a busy marker, so only one
 * save can be pending at a time.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.WaistView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentWaist extends JPBeautyFragment
{

    // UIs
    private StartPointSeekBar seekBar;
    /**
     * Hint labels placed at the two ends of the balance slider. They get the smaller hint text
     * style and padding that lines them up with the track.
     */
    private TextView balanceLeftText;
    private TextView balanceRightText;
    /**
     * Together with amountText2, this label gets the larger comment text style.
     */
    private TextView balanceText;
    private TextView amountText2;

    /**
     * Does the actual warping. The fragment forwards every slider, button and reset event to it.
     */
    private WaistView waistView;

    /**
     * Creates a bare instance. The fragment takes no arguments, so all of its state is built later
     * in applyLayoutSizes.
     */
    public static FragmentWaist verifyEditableImage()
    {
        return new FragmentWaist();
    }

    @Override
    protected void init()
    {

    }

    @Override
    protected void applyLayoutSizes(View view)
    {
        super.applyLayoutSizes(view);

        // This lookup must happen before checkEditableImage further down, because that method
        // dereferences waistView without a null check.
        waistView = root.findViewById(R.id.layout_waist);
        final ConstraintLayout layout_bottom = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = layout_bottom.getLayoutParams();
        params.height = CameraConfig.bottomBarHeight;
        layout_bottom.setLayoutParams(params);
        layout_bottom.setBackgroundColor(Color.WHITE);

        moveButton.setOnClickListener(this);

        // Measuring with unspecified specs gives the strength slider's natural height before any
        // layout pass. The balance slider is then given the same height, so both rows match.
        valueSeekBar.measure(0, 0);
        seekBar = root.findViewById(R.id.sb_balance);
        ((ConstraintLayout.LayoutParams) seekBar.getLayoutParams()).height = valueSeekBar.getMeasuredHeight();
        seekBar.setValue(0);
        balanceLeftText = root.findViewById(R.id.tv_balance_left);
        balanceRightText = root.findViewById(R.id.tv_balance_right);
        balanceText = root.findViewById(R.id.tv_balance);
        amountText2 = root.findViewById(R.id.tv_amount);
        if (seekBar != null) {
            seekBar.setValue(0);
        }

        resetButton.setOnClickListener(this);

        layoutHelper.applyTextStyle(FontUtils.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText2, balanceText});
        layoutHelper.applyTextStyle(FontUtils.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceLeftText, balanceRightText});

        // Padding the left label's left side and the right label's right side by the slider
        // padding keeps the hint text aligned with the track ends. The top margin places both
        // labels below the slider.
        final int hint_margin_top = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        final int seekbar_padding_lr = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
        balanceLeftText.setPadding(seekbar_padding_lr, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());
        final ViewGroup.MarginLayoutParams leftParams = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
        leftParams.topMargin = hint_margin_top;
        balanceLeftText.setLayoutParams(leftParams);
        balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), seekbar_padding_lr, balanceRightText.getPaddingBottom());
        final ViewGroup.MarginLayoutParams rightParams = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
        rightParams.topMargin = hint_margin_top;
        balanceRightText.setLayoutParams(rightParams);

        // Keeps the bottom bar drawn above the full-screen waist view.
        root.findViewById(R.id.layout_bottom).bringToFront();

        // Loads the image into the view first, then applies the finished-edit layout: slider
        // margins, a visible move button, and undo/redo marked visible.
        checkEditableImage();
        onEditFinished();

        undoRedoLayout = null;

        // The reset action zeroes both sliders, clears the view, and then re-supplies the image
        // through checkEditableImage, because reset alone does not reload data. It also shows the
        // buttons and restarts the edit. The memory cleanup runs even when the view is null.
        setResetAction(new Runnable() {
            @Override
            public void run()
            {
                if (waistView != null) {
                    if (valueSeekBar != null) {
                        valueSeekBar.setProgress(0);
                    }
                    if (seekBar != null) {
                        seekBar.setValue(0);
                    }
                    waistView.reset();
                    undoRedoVisible = true;
                    checkEditableImage();
                    hideButtons(false);
                    onEditStarted();
                    waistView.setAreaMoved(false);
                    waistView.invalidate();
                }
                MemoryCleaner.clean();
            }
        });

        postFragmentEvent(R.raw.guide_waist, R.string.guide_waist);
        Logger.e("end");
    }

    /**
     * Hides or shows the view's overlay to match the fragment's exiting state.
     */
    @Override
    protected void setExitingState(boolean isExiting)
    {
        if (waistView != null) {
            waistView.setHideStatus(isExiting);
        }
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.layout_waist;
    }

    /**
     * Uses the fragment's own bitmap when present and otherwise falls back to
     * CameraConfig.lastBitmap. The strength slider's maximum is passed along as the range that the
     * view receives with each progress value.
     */
    private void checkEditableImage()
    {
        waistView.setActivity(getActivity());

        if (bitmap != null) {
            waistView.setData(bitmap, imageSize, valueSeekBar.getMax(), this);
        } else {
            waistView.setData(CameraConfig.lastBitmap, imageSize, valueSeekBar.getMax(), this);
        }
    }

    // Shows the unedited image while the original button is held down
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent e)
        {
            // Returning false while exiting leaves the touch unconsumed.
            if (exiting) {
                return false;
            }

            if (view.getId() == R.id.btn_original) {
                // Masking drops the pointer-index bits, so multi-touch action codes still match
                // DOWN/UP/CANCEL.
                switch (e.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // While held, inputLocked makes the click handler and all slider callbacks
                    // return early. This stops edits from being applied to the original preview.
                    inputLocked = true;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                    waistView.showOriginalBitmap(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    inputLocked = false;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                    waistView.showOriginalBitmap(false);
                    break;
                }
                // Called for every event on this button, including moves, with the current lock
                // state.
                notifyEditFragment(inputLocked);
            }

            // Consumes every touch, including events for views other than the original button.
            return true;
        }
    };



    @Override
    @TargetApi(23)
    public void onClickView(View v)
    {
        if (inputLocked) return;
        if (exiting) return;
        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_move:
                if (waistView == null) {
                    return;
                }
                // Flips moveMode, clears the moved-area marker, and tells the view which mode is
                // now active.
                toggleMoveMode();
                waistView.setAreaMoved(false);
                waistView.setMoving(moveMode);
                break;
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Back is swallowed until onValueChanged sets backEnabled. While move mode is on, the
        // first back press only leaves move mode.
        if (!backEnabled) {
            return true;
        }
        if (moveMode) {
            toggleMoveMode();
            waistView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onRangeChanged(int changed, int min, int value, int max)
    {

    }

    /**
     * If the progress bar is already visible, returns null at once, so a second save cannot start.
     * When the view returns a Single, the bar is left visible. If the view returns null, the bar
     * is hidden again and null is returned.
     */
    public Single<Bitmap> saveBitmap(final Bitmap dest)
    {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        Single<Bitmap> ret = waistView.saveBitmap(dest);

        if (ret != null) {
            return ret;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        return null;
    }

    @Override
    public void onEditStarted()
    {
        // Each new edit starts from zero strength.
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onEditFinished()
    {
        // Both sliders get the same scaled 25-unit side margins, so their tracks line up
        // vertically.
        final ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams)valueSeekBar.getLayoutParams();
        params1.setMargins(layoutHelper.scaleSize(25), params1.topMargin, layoutHelper.scaleSize(25), params1.bottomMargin);
        final ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams)seekBar.getLayoutParams();
        params2.setMargins(layoutHelper.scaleSize(25), params2.topMargin, layoutHelper.scaleSize(25), params2.bottomMargin);

        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);
        undoRedoVisible = true;
    }

    /**
     * Destroys and recycles the waist view and drops the original-button listener. After this, the
     * fragment no longer holds a touch handler to reattach.
     */
    @Override
    protected void clearAnimators()
    {
        if (waistView != null) {
            waistView.destory();
            ViewRecycler.recycle(waistView);
        }
        originalTouchListener = null;
    }

    @Override
    public void onValueChanged(int changed1, int changed2)
    {
        // Each call replaces both listeners instead of adding to them.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int newValue, boolean fromUser)
            {
                if (exiting) return;
                if (inputLocked) return;

                // Remembers the last strength value so that a balance change can reapply it.
                hideAnimation = newValue;
                waistView.setProgress(newValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                if (exiting) return;
                if (inputLocked) return;

                if (originalButton.getVisibility() == View.INVISIBLE || originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                // autoHide is set only when the strength slider is dragged, not the balance
                // slider.
                autoHide = true;
                // The processing flag stays true for the whole drag and is cleared in
                // onStopTrackingTouch.
                waistView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (exiting) return;
                if (inputLocked) return;

                waistView.setProcessingFlag(false);
            }
        });

        seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress)
            {
                if (exiting) return;
                if (inputLocked) return;

                // The cast truncates toward zero, so 12.7 becomes 12 and -3.9 becomes -3. The
                // stored strength is then reapplied so the view redraws with the new balance.
                waistView.setBalance((int) progress);
                waistView.setProgress(hideAnimation);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar startPointSeekBar)
            {
                if (exiting) return;
                if (inputLocked) return;

                if (originalButton.getVisibility() == View.INVISIBLE || originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                waistView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar startPointSeekBar)
            {
                if (exiting) return;
                if (inputLocked) return;

                waistView.setProcessingFlag(false);
            }
        });

        backEnabled = true;
        // The original button only reacts to touches once this runs.
        originalButton.setOnTouchListener(originalTouchListener);
    }
}
