/*
 * Runs an eye-enlarging edit screen by connecting a BulgeEyeView to an amount slider, a balance
 * slider, a move button, a reset action and a hold-to-compare button. applyLayoutSizes sizes the
 * bottom bar, hands the image to the view and leaves both sliders disabled. onValueChanged then
 * enables the sliders and attaches their listeners. Releasing either slider disables both, shows
 * the progress bar and asks the view to reprocess, and onRangeChanged undoes that lock. The flags
 * exiting, inputLocked, moveMode and backEnabled decide whether touches and back presses are acted
 * on.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.BulgeEyeView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentEye extends JPBeautyFragment {

    public static FragmentEye newInstance() {
        return new FragmentEye();
    }

    private TextView tv_amount;
    private TextView tv_balance;
    private TextView tv_balanceLeft;
    private TextView tv_balanceRight;

    private BulgeEyeView bulgeEyeView;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_bulge_eye;
    }

    /**
     * Left empty because view lookups and wiring happen in applyLayoutSizes.
     */
    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        // Assigned first because checkEditableImage, called later in this method, dereferences it.
        bulgeEyeView = (BulgeEyeView) root.findViewById(R.id.layout_eye);

        ConstraintLayout layoutEdit = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutParamsEdit = layoutEdit.getLayoutParams();
        // The bottom bar takes its height from CameraConfig.bottomBarHeight and gets an opaque
        // white background.
        layoutParamsEdit.height = CameraConfig.bottomBarHeight;
        layoutEdit.setLayoutParams(layoutParamsEdit);
        layoutEdit.setBackgroundColor(0xFFFFFFFF);

        // measure(0, 0) passes unspecified specs, so getMeasuredHeight returns the amount slider's
        // natural height; the balance slider copies it so both bars match.
        valueSeekBar.measure(0, 0);
        balanceSeekBar.setValue(0);
        ConstraintLayout.LayoutParams layoutParamsBalanceSeeker = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        layoutParamsBalanceSeeker.height = valueSeekBar.getMeasuredHeight();

        tv_balance = (TextView) root.findViewById(R.id.tv_balance);
        tv_amount = (TextView) root.findViewById(R.id.tv_amount);
        tv_balanceLeft = (TextView) root.findViewById(R.id.tv_balance_left);
        tv_balanceRight = (TextView) root.findViewById(R.id.tv_balance_right);

        if(balanceSeekBar != null) {
            balanceSeekBar.setValue(0);
        }

        // Raised in z-order so the bottom bar is drawn above the eye view that shares the layout.
        root.findViewById(R.id.layout_bottom).bringToFront();

        moveButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        if(tv_amount != null && tv_balance != null) {
            layoutHelper.applyTextStyle(FontUtils.getFont(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{tv_amount, tv_balance});
        }

        if(tv_balanceLeft != null && tv_balanceRight != null) {
            layoutHelper.applyTextStyle(FontUtils.getFont(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{tv_balanceLeft, tv_balanceRight});
        }

        // Both dimensions are in pixels; the left hint label is padded on its left edge and the
        // right label on its right edge, so they are inset from opposite sides.
        int topMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int sideMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

        tv_balanceLeft.setPadding(sideMargin, tv_balanceLeft.getPaddingTop(), tv_balanceLeft.getPaddingRight(), tv_balanceLeft.getPaddingBottom());
        ViewGroup.MarginLayoutParams layoutParamsLeft = (ViewGroup.MarginLayoutParams) tv_balanceLeft.getLayoutParams();
        layoutParamsLeft.topMargin = topMargin;
        tv_balanceLeft.setLayoutParams(layoutParamsLeft);

        tv_balanceRight.setPadding(tv_balanceRight.getPaddingLeft(), tv_balanceRight.getPaddingTop(), sideMargin, tv_balanceRight.getPaddingBottom());
        ViewGroup.MarginLayoutParams layoutParamsRight = (ViewGroup.MarginLayoutParams) tv_balanceRight.getLayoutParams();
        layoutParamsRight.topMargin = topMargin;
        tv_balanceRight.setLayoutParams(layoutParamsRight);

        // Gives the view its bitmap before the reset action is registered.
        checkEditableImage();
        // The reset action leaves move mode on the view, zeroes both sliders and hideAnimation,
        // and reprocesses with amount 0; the stored amount is then also 0 for later balance
        // changes.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if(bulgeEyeView != null) {
                    undoRedoVisible = true;
                    hideButtons(false);
                    bulgeEyeView.setAreaMoved(false);
                    if(valueSeekBar != null) {
                        valueSeekBar.setProgress(0);
                    }
                    if(balanceSeekBar != null) {
                        balanceSeekBar.setValue(0);
                    }
                    hideAnimation = 0;
                    bulgeEyeView.processBulgeEye(0);
                }
                MemoryCleaner.clean();
            }
        });

        undoRedoLayout = null;
        postFragmentEvent(R.raw.guide_bigger_eyes, R.string.guide_eye);
        // The sliders stay unusable until onValueChanged enables them and installs their
        // listeners.
        valueSeekBar.setEnabled(false);
        balanceSeekBar.setEnabled(false);
        Logger.e("end");
    }

    @Override
    protected void setExitingState(boolean isExit) {
        if(bulgeEyeView != null) {
            bulgeEyeView.setHideStatus(isExit);
        }
    }

    /**
     * Prefers the fragment's own bitmap and falls back to CameraConfig.lastBitmap when it is null;
     * this fragment is passed as the view's callback target.
     */
    private void checkEditableImage() {
        bulgeEyeView.setActivity(getActivity());
        if(bitmap != null) {
            bulgeEyeView.setData(bitmap, imageSize, progressBar, this);
        } else {
            bulgeEyeView.setData(CameraConfig.lastBitmap, imageSize, progressBar, this);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        if(inputLocked){
            return;
        }

        if (exiting) return;

        super.onClickView(v);

        if (v.getId() == R.id.btn_move) {
            if(bulgeEyeView == null){
                return;
            }
            toggleMoveMode();
            bulgeEyeView.setAreaMoved(false);
            bulgeEyeView.setMoving(moveMode);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (!backEnabled) {
            return true;
        }

        if (moveMode) {
            toggleMoveMode();
            bulgeEyeView.setMoving(false);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Returns null without starting anything if the progress bar is already visible, treating that
     * as work in progress. Otherwise it shows the bar and returns the view's Single. If the view
     * gives null, the bar is hidden again and null is returned.
     */
    public Single<Bitmap> saveEditedBitmap(Bitmap bitmap) {

        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE)
                return null;
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> out = bulgeEyeView.saveBitmap(bitmap);
        if(out != null) {
            return out;
        }

        if(progressBar != null){
            progressBar.setVisibility(View.GONE);
        }

        return null;
    }

    @Override
    public void onEditStarted() {
        valueSeekBar.setProgress(0);
    }

    @Override
    public void onEditFinished() {
        ConstraintLayout.LayoutParams layoutParamsSeeker = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        layoutParamsSeeker.setMargins(layoutHelper.dpToPx(25), layoutParamsSeeker.topMargin, layoutHelper.dpToPx(25), layoutParamsSeeker.bottomMargin);

        ConstraintLayout.LayoutParams layoutParamsBar = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        layoutParamsBar.setMargins(layoutHelper.dpToPx(25), layoutParamsBar.topMargin, layoutHelper.dpToPx(25), layoutParamsBar.bottomMargin);

        valueSeekBar.setProgress(0);
        moveButton.setVisibility(View.VISIBLE);
        bulgeEyeView.processBulgeEye((double) valueSeekBar.getProgress());
        undoRedoVisible = true;
    }

    @Override
    public void onValueChanged(int lParam, int rParam) {

        valueSeekBar.setEnabled(true);
        balanceSeekBar.setEnabled(true);

        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                if (exiting){
                    return;
                }

                if(inputLocked){
                    return;
                }

                // Brings the hidden buttons back as soon as the user touches the slider.
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                autoHide = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (exiting){
                    return;
                }

                if(inputLocked){
                    return;
                }

                // Stops quietly if any needed view is missing.
                if (balanceSeekBar == null || FragmentEye.this.valueSeekBar == null || progressBar == null)
                    return;

                // Both sliders stay disabled and the edit fragment is notified until
                // onRangeChanged re-enables them, so a second change cannot start while one is
                // processing.
                FragmentEye.this.valueSeekBar.setEnabled(false);
                FragmentEye.this.balanceSeekBar.setEnabled(false);
                notifyEditFragment(true);

                FragmentEye.this.progressBar.setVisibility(View.VISIBLE);
                // The released amount is kept in hideAnimation, so the balance slider can
                // reprocess with the same strength.
                hideAnimation = seekBar.getProgress();

                bulgeEyeView.processBulgeEye(hideAnimation);
            }
        });

        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            // Holds the latest balance position cut to an int, for example 12.7 becomes 12 and
            // -3.9 becomes -3. It is applied only on release.
            int dv = 0;
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double d) {

                if (exiting){
                    return;
                }

                if(inputLocked){
                    return;
                }

                dv = (int) d;
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

                if (exiting){
                    return;
                }

                if(inputLocked){
                    return;
                }

                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

                if (exiting){
                    return;
                }

                if(inputLocked){
                    return;
                }

                // Unlike the amount listener, this check does not test valueSeekBar.
                if (balanceSeekBar == null || progressBar == null)
                    return;

                FragmentEye.this.valueSeekBar.setEnabled(false);
                FragmentEye.this.balanceSeekBar.setEnabled(false);
                notifyEditFragment(true);

                FragmentEye.this.progressBar.setVisibility(View.VISIBLE);

                // Sets the balance first, then reprocesses with the last released amount, so
                // moving the balance keeps the chosen strength.
                bulgeEyeView.setBalance(dv);
                bulgeEyeView.processBulgeEye(hideAnimation);
            }
        });

        backEnabled = true;
        originalButton.setOnTouchListener(originalTouchListener);
    }

    @Override
    public void onRangeChanged(int value1, int value2, int value3, int value4) {
        if (valueSeekBar != null) {
            valueSeekBar.setEnabled(true);
        }
        if (balanceSeekBar != null) {
            balanceSeekBar.setEnabled(true);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        notifyEditFragment(false);
    }

    @Override
    protected void clearAnimators() {
        if (bulgeEyeView != null) {
            bulgeEyeView.destory();
            ViewRecycler.recycle((View) bulgeEyeView);
        }
        originalTouchListener = null;
    }

    // Shows the original image while the button is held down.
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (exiting) {
                return false;
            }

            if (v.getId() == R.id.btn_original) {
                // ACTION_MASK strips the pointer-index bits, so multi-touch events still compare
                // against the plain action codes.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        inputLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        bulgeEyeView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        inputLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        bulgeEyeView.showOriginalBitmap(false);
                        break;
                }

                // Runs for every event on this button, including moves, and sends the current lock
                // state each time.
                notifyEditFragment(inputLocked);
            }

            return true;
        }
    };
}
