/*
 * Drives a face-lift and liquify editing screen on top of the beauty-fragment base, with all image
 * work delegated to a FaceLiftView. applyLayoutSizes must run first: it finds the view and labels,
 * hands the image to the view, sizes widgets from dimension resources and installs the reset
 * action. onValueChanged then enables the seek bars and attaches their listeners, the
 * original/undo/redo touch handling and backEnabled. The toggle dialog and onEditFinished switch
 * between auto and manual layouts. All handlers share the inputLocked, exiting, undoRedoVisible,
 * autoHide and hideAnimation flags, so the order in which these methods run changes what each one
 * does.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.FaceLiftView;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentFaceLift extends JPBeautyFragment {

    /**
     * Creates a new fragment with no arguments and checks nothing; the image and overlay flag come
     * later from inherited fields read in applyLayoutSizes.
     */
    public static FragmentFaceLift verifyEditableImage() {
        FragmentFaceLift faceLifts = new FragmentFaceLift();
        return faceLifts;
    }

    /**
     * Nothing is prepared here; all view setup happens in applyLayoutSizes, once the root view
     * exists.
     */
    @Override
    protected void init() {
    }

    /**
     * Left, right and title labels of the balance seek bar; they are visible in auto mode and
     * hidden by setupManualLayout.
     */
    private TextView balanceLeftText;

    private TextView balanceRightText;
    private TextView balanceText;

    /**
     * Performs the actual edit; every handler below goes through it, and clearAnimators destroys
     * and recycles it.
     */
    private FaceLiftView faceLiftView;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_facelift;
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        // Looked up after super.applyLayoutSizes, which this code relies on to have set root;
        // every later null check on faceLiftView depends on this assignment.
        faceLiftView = (FaceLiftView) this.root.findViewById(R.id.layout_beauty);

        // Setting any click listener, even an empty one, makes the view clickable.
        faceLiftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        ConstraintLayout bottomLayout = (ConstraintLayout) this.root.findViewById(R.id.layout_bottom);

        // The bottom menu takes the shared camera bottom-menu height, so it lines up with the
        // other camera screens.
        ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
        params.height = CameraConfig.bottomMenuHeight;
        bottomLayout.setLayoutParams(params);


        // Keeps the undo/redo controls drawn above the image view that shares the layout.
        undoRedoLayout.bringToFront();

        balanceText = (TextView) this.root.findViewById(R.id.tv_balance);
        balanceLeftText = (TextView) this.root.findViewById(R.id.tv_balance_left);
        balanceRightText = (TextView) this.root.findViewById(R.id.tv_balance_right);

        // Starts with the auto-mode hint; the overlay branch below and updateToggleMode may
        // replace it.
        if (amountText != null) {
            amountText.setText(getString(R.string.edit_face_lift_touch_area));
        }

        // The move button only applies to manual mode, so it starts hidden; updateToggleMode and
        // onEditFinished show it again.
        if (moveButton != null) {
            moveButton.setVisibility(View.GONE);
            moveButton.setOnClickListener(this);
        }
        // Measuring with 0,0 (an unspecified spec) gives the bar its natural height, which is
        // copied to the balance bar so both bars are the same height.
        valueSeekBar.measure(0, 0);
        valueSeekBar.setProgress(0);
        ConstraintLayout.LayoutParams ps = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        ps.height = valueSeekBar.getMeasuredHeight();

        root.findViewById(R.id.btn_toggle).setOnClickListener(this);

        progressBar = (ProgressBar) root.findViewById(R.id.pb_beauty);
        if (balanceSeekBar != null) {
            balanceSeekBar.setValue(0.0);
        }
        // Reset puts the view back to its start state, zeroes the strength bar only in auto mode
        // (undoRedoVisible false), centres the balance, shows the buttons and frees memory.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (faceLiftView != null) faceLiftView.reset();

                if (valueSeekBar != null && !undoRedoVisible) valueSeekBar.setProgress(0);
                if (balanceSeekBar != null) balanceSeekBar.setValue(0.0);

                hideButtons(false);

                MemoryCleaner.clean();
            }
        });


        // The view gets the fragment's bitmap, or CameraConfig.lastBitmap when that is null, plus
        // the seek bar's max as the strength scale, the progress bar, the overlay flag and this
        // fragment as its listener.
        if (faceLiftView != null) {
            faceLiftView.setActivity(getActivity());

            if (bitmap != null)
                faceLiftView.setData(bitmap, imageSize, valueSeekBar.getMax(), progressBar, hasOverlay, this);
            else
                faceLiftView.setData(CameraConfig.lastBitmap, imageSize, valueSeekBar.getMax(), progressBar, hasOverlay, this);
        }

        // With an overlay the liquify label replaces the touch-area hint set above; a failure to
        // load the string is only printed.
        if (hasOverlay && amountText != null) {
            try {
                amountText.setText(getString(R.string.liquify));
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        // Three font sizes: one for the toggle button, one for the comment labels, one for the
        // small balance hints.
        layoutHelper.applyTextStyle(FontUtils.getFont(getContext()), R.dimen.fragment_edit_beauty_facelift_toggle_tv_text_size,
                new TextView[]{toggleButton});
        layoutHelper.applyTextStyle(FontUtils.getFont(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size,
                new TextView[]{amountText, balanceText});

        layoutHelper.applyTextStyle(FontUtils.getFont(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size,
                new TextView[]{balanceLeftText, balanceRightText});

        // Dimension values are truncated to whole pixels before use.
        int toggleButtonPadding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_btn_padding_lr);
        int toggleButtonTextSize = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_tv_size);
        int commentTextMarginBottom = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
        int hintTextMarginTop = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        int hintTextPaddingLr = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

        ScreenLayoutManager.applyTextSize(toggleButtonTextSize, toggleButton);

        toggleButton.setPadding(toggleButtonPadding, toggleButton.getPaddingTop(), toggleButtonPadding, toggleButton.getPaddingBottom());

        // Each layout-params object is changed and set back on its view so the new margins take
        // effect.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) toggleButton.getLayoutParams();
        margin.rightMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_btn_margin_right);
        toggleButton.setLayoutParams(margin);

        margin = (ViewGroup.MarginLayoutParams) amountText.getLayoutParams();
        margin.bottomMargin = commentTextMarginBottom;
        amountText.setLayoutParams(margin);
        margin = (ViewGroup.MarginLayoutParams) balanceText.getLayoutParams();
        margin.bottomMargin = commentTextMarginBottom;
        balanceText.setLayoutParams(margin);

        margin = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
        margin.topMargin = hintTextMarginTop;
        balanceLeftText.setLayoutParams(margin);
        balanceLeftText.setPadding(hintTextPaddingLr, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());

        margin = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
        margin.topMargin = hintTextMarginTop;
        balanceRightText.setLayoutParams(margin);
        balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), hintTextPaddingLr, balanceRightText.getPaddingBottom());

        // With an overlay the screen is tagged with a Liquify class name and posts the liquify
        // guide; otherwise both bars stay disabled until onValueChanged enables them.
        if (hasOverlay) {
            className = getClass().getSimpleName() + "Liquify";
            postFragmentEvent(R.raw.guide_liquify, R.string.guide_liquift);
        } else {
            valueSeekBar.setEnabled(false);
            balanceSeekBar.setEnabled(false);
        }
        Logger.e("end");
    }


    /**
     * One listener serves the original, undo and redo buttons, switching on the view id; it
     * consumes every event it sees unless the fragment is exiting.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while exiting leaves the event unconsumed, so no edit starts during
            // teardown.
            if (exiting) return false;
            switch (v.getId()) {
                case R.id.btn_original: {
                    // Masking the action drops the pointer index, so multi-touch variants match
                    // the plain DOWN/UP cases.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // While the original image is held, inputLocked makes the undo/redo,
                            // click and seek bar handlers ignore input until ACTION_UP or ACTION_CANCEL.
                            inputLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            faceLiftView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case android.view.MotionEvent.ACTION_UP:
                            inputLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            faceLiftView.showOriginalBitmap(false);
                            break;
                    }
                    // Runs for every event on the original button, including moves, and passes on
                    // the current lock state unchanged in those cases.
                    notifyEditFragment(inputLocked);
                    break;
                }
                case R.id.btn_undo: {
                    if (inputLocked) break;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Pressing only swaps the icon when an undo step exists; the undo
                            // itself runs on release, and onEditStarted then refreshes both icons
                            // from isUndo and isRedo.
                            if (faceLiftView.isUndo()) {
                                undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                            break;
                        case android.view.MotionEvent.ACTION_UP:
                            faceLiftView.undo();
                            onEditStarted();
                            break;
                    }
                    break;
                }
                case R.id.btn_redo: {
                    if (inputLocked) break;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Same press/release split as undo: icon on press if a redo step
                            // exists, redo and icon refresh on release.
                            if (faceLiftView.isRedo()) {
                                redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                            break;
                        case android.view.MotionEvent.ACTION_UP:
                            faceLiftView.redo();
                            onEditStarted();
                            break;
                    }
                    break;
                }
            }
            return true;
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // Both guards run before super.onClickView, so the base class handling is also skipped
        // while the original is held or the screen is closing.
        if (inputLocked) return;
        if (exiting) return;
        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_move: {
                if (faceLiftView == null) break;

                // The fragment flag flips first and is then copied into the view, keeping the two
                // in step.
                toggleMoveMode();
                faceLiftView.setMoving(moveMode);
                break;
            }
            case R.id.btn_toggle: {
                if (null == faceLiftView) break;
                // backEnabled stays false until onValueChanged, so the mode dialog cannot open
                // before the controls are live.
                if (!backEnabled) break;
                // '.' and ',' in the message mark the start and end of the grey highlighted part
                String msgString = getString(R.string.beauty_reset)
                        .replace(".", "<font color='#454545'>").replace(",", "</font>");
                // Positive switches mode with a reset, negative switches mode without one; both
                // close the dialog.
                CandyDialog dialog = new CandyDialog(getActivity(), Html.fromHtml(msgString),
                        new BaseDialog.DialogResultListener() {

                            @Override
                            public void onResultPositive(BaseDialog dialog) {
                                updateToggleMode(true);
                                dialog.dismiss();
                            }

                            @Override
                            public void onResultNegative(BaseDialog dialog) {
                                updateToggleMode(false);
                                dialog.dismiss();
                            }

                }) {
                    @Override
                    protected void onInitLayout() {
                        super.onInitLayout();

                        // The soft-key placeholder collapses to zero and the dialog takes the
                        // bottom-menu height plus the soft-key height, so it covers the bottom
                        // menu area.
                        View softkey = findViewById(R.id.dummy_softkey);
                        if (softkey != null) {
                            ViewGroup.LayoutParams params = softkey.getLayoutParams();
                            params.height = 0;
                        }

                        if (ly_dialog != null) {
                            ly_dialog.getLayoutParams().height = CameraConfig.bottomMenuHeight + CameraConfig.softKeyHeight;
                        }
                    }

                    @Override
                    protected int getChideLayoutRes() {
                        return R.layout.custom_dialog_candy_edit;
                    }
                };
                // The custom layout and candy type are set before show so the dialog is built with
                // them.
                dialog.setDialogType(BaseDialog.DialogType.CUSTOM);
                dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
                dialog.show();
                break;
            }
        }
    }

    /**
     * Back is consumed and ignored until onValueChanged enables it; in move mode back only leaves
     * move mode instead of closing the screen.
     */
    @Override
    public boolean onBackPressed() {
        if (!backEnabled) return true;
        if (moveMode) {
            toggleMoveMode();
            faceLiftView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Chooses the target mode from faceLiftView.getStatus() read before the switch: true moves to
     * the AUTO layout, false to MANUAL; reset is passed through to the view unchanged.
     */
    private void updateToggleMode(boolean reset) {

        if (faceLiftView == null) return;
        if (getActivity() == null) return;

        if (faceLiftView.getStatus()) {
            if (toggleButton != null) {
                toggleButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_liquify, null), null, null);
                toggleButton.setText(getString(R.string.beauty_manual_mode));
            }
            faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.AUTO, reset);

            if (balanceRightText != null) balanceRightText.setVisibility(View.VISIBLE);
            if (balanceLeftText != null) balanceLeftText.setVisibility(View.VISIBLE);
            if (balanceSeekBar != null) balanceSeekBar.setVisibility(View.VISIBLE);
            if (balanceText != null) balanceText.setVisibility(View.VISIBLE);

            if (amountText != null) amountText.setText(getString(R.string.edit_face_lift_touch_area));

            if (moveButton != null) moveButton.setVisibility(View.GONE);

            if (undoRedoLayout != null) undoRedoLayout.setVisibility(View.GONE);
            // Auto mode zeroes the strength and hangs the bar above the balance title, clearing
            // its parent anchors; setupManualLayout does the reverse.
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToTop = R.id.tv_balance;
                valueSeekBar.setLayoutParams(layoutParams);
            }
            // undoRedoVisible is the manual-mode marker read by the reset action and the strength
            // bar's drag start.
            undoRedoVisible = false;
        } else {
            if (toggleButton != null) {
                toggleButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_auto, null), null, null);
                toggleButton.setText(R.string.beauty_auto_mode);
            }
            if (moveButton != null) moveButton.setVisibility(View.VISIBLE);

            if (amountText != null) {
                amountText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                amountText.setText(getString(R.string.liquify));
            }

            undoRedoVisible = true;

            // The view switches to MANUAL before the bar is set to 30 and the layout changes, so
            // the new strength applies in manual mode.
            faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.MANUAL, reset);

            if (valueSeekBar != null)
                valueSeekBar.setProgress(30);

            setupManualLayout();
        }
        // Both branches end by leaving the buttons shown, through hideButtons(false).
        hideButtons(false);
    }

    /**
     * A visible progress bar means a save is already running, so a second call returns null at
     * once; otherwise the bar is shown and the view does the save. If the view returns null the
     * bar is hidden again and null is returned, so callers must handle null.
     */
    public Single<Bitmap> saveBitmap(Bitmap origin) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) return null;
            else progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> ret = faceLiftView.saveBitmap(origin);
        if (ret != null) return ret;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    /**
     * Editable only when an overlay is present.
     */
    public boolean checkEditableImage() {
        return hasOverlay;
    }

    /**
     * Called after each undo or redo: shows the buttons with auto-hide on and sets each icon to
     * its on or off drawable from isUndo and isRedo.
     */
    @Override
    public void onEditStarted() {
        autoHide = true;
        showButtons(true);

        if (faceLiftView.isUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (faceLiftView.isRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    /**
     * Switches to manual editing: hides the toggle, gives both bars 25dp side margins (for example
     * 50px at density 2.0), passes the current strength to the view, then applies the manual
     * layout and sets both the bar and the view to 30.
     */
    @Override
    public void onEditFinished() {
        toggleButton.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        param.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), param.topMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), param.bottomMargin);
        param = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        param.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), param.topMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), param.bottomMargin);


        faceLiftView.setProgress(valueSeekBar.getProgress());

        moveButton.setVisibility(View.VISIBLE);
        amountText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        undoRedoVisible = true;
        setupManualLayout();

        valueSeekBar.setProgress(30);
        faceLiftView.setProgress(30);
    }


    /**
     * Hides every balance widget and pins the strength bar to the parent's top and bottom so it
     * sits centred; the first-use manual flag is cleared once and never set back.
     */
    @SuppressWarnings("deprecation")
    private void setupManualLayout() {
        balanceRightText.setVisibility(View.GONE);
        balanceLeftText.setVisibility(View.GONE);
        balanceSeekBar.setVisibility(View.GONE);
        balanceText.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        valueSeekBar.setLayoutParams(layoutParams);

        if (prefs != null && prefs.getBoolean("isFirstFaceLiftManual", true) && prefsEditor != null) {
            prefsEditor.putBoolean("isFirstFaceLiftManual", false).apply();
        }
    }

    /**
     * Enables the controls: both bars, their listeners, back handling and the touch listener, then
     * posts the guide for the current status. The two progress arguments are not used.
     */
    @Override
    public void onValueChanged(int previousProgress, int newProgress) {
        valueSeekBar.setEnabled(true);
        balanceSeekBar.setEnabled(true);

        // Dragging sets the view's processing flag on at start and off at stop; each progress
        // value is also stored in hideAnimation for the balance listener to reuse.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (inputLocked) return;
                faceLiftView.setProcessingFlag(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (inputLocked) return;
                // In auto mode, starting a drag brings hidden buttons back and turns auto-hide on.
                if (!undoRedoVisible) {
                    if (originalButton.getVisibility() == View.INVISIBLE) {
                        showButtons(true);
                    }

                    if (!autoHide && editFragment != null) {
                        autoHide = true;
                    }
                }
                faceLiftView.setProcessingFlag(true);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) return;
                if (inputLocked) return;
                hideAnimation = progress;
                faceLiftView.setProgress(progress);
            }
        });


        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar v) {
                if (exiting) return;
                if (inputLocked) return;
                // Only when auto-hide is on, a balance drag brings hidden buttons back.
                if (autoHide) {
                    if (originalButton.getVisibility() == View.INVISIBLE) {
                        showButtons(true);
                    }
                }
            }

            @Override
            public void onProgressChanged(StartPointSeekBar v, double rate) {
                if (exiting) return;
                if (inputLocked) return;
                // The rate is truncated toward zero (for example -12.7 becomes -12), then the last
                // strength from hideAnimation is applied again so the new balance is drawn at that
                // strength.
                faceLiftView.setBalance((int) rate);
                faceLiftView.setProgress(hideAnimation);
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar v) {
            }
        });

        backEnabled = true;
        originalButton.setOnTouchListener(touchListener);

        // Undo and redo are bound through their layouts, so the id switch in the touch listener
        // must match the ids of those layouts.
        undoLayout.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);

        // Keeps the bottom menu above the image view once editing is live.
        root.findViewById(R.id.layout_bottom).bringToFront();

        // Matches the guide and class name to the view's status: Liquify when getStatus() is true,
        // plain face lift otherwise.
        if (faceLiftView.getStatus()) {
            className = getClass().getSimpleName() + "Liquify";
            postFragmentEvent(R.raw.guide_liquify, R.string.guide_liquift);
        } else {
            className = getClass().getSimpleName();
            postFragmentEvent(R.raw.guide_facelift, R.string.guide_facelift);
        }
    }

    /**
     * A range change only turns auto-hide on.
     */
    @Override
    public void onRangeChanged(int min, int max, int pos1, int pos2) {
        autoHide = true;
    }

    /**
     * Detaches the view's touch listener before destroying and recycling it, so no touch reaches a
     * destroyed view.
     */
    @Override
    protected void clearAnimators() {
        if (faceLiftView != null) {
            faceLiftView.setOnTouchListener(null);
            faceLiftView.destory();

            ViewRecycler.recycle((View) faceLiftView);
        }

        if (touchListener != null) {
            touchListener = null;
        }
    }

    /**
     * Forwards the exiting state to the view's hide status; the view is skipped if it was never
     * found.
     */
    @Override
    protected void setExitingState(boolean isExiting) {
        if (faceLiftView != null)
            faceLiftView.setHideStatus(isExiting);
    }

}
