/*
 * Runs the "spring" body edit screen: a SpringImageView shows the bitmap, two draggable handles
 * mark the top and bottom of a horizontal band, and a seek bar sets how strongly that band is
 * applied. The UI is wired in applyLayoutSizes, and once the first layout pass ends a one-shot
 * listener places the handles and hands the bitmap to the view. A single touch listener serves the
 * handles and the undo, redo and original buttons. It shares topPosition, bottomPosition,
 * imageScreenY and baseOffset with the layout and range callbacks, and it reports each new band to
 * the view through setMoving. onValueChanged installs the seek bar listener, sets baseOffset and
 * turns on back handling.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.SpringImageView;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentSpring extends JPBeautyFragment {

    private SpringImageView springView;

    private ConstraintLayout bottomLayout4;
    private RelativeLayout topRange;
    private ImageView topRangeImage;
    private ImageView topRangeBar;
    private RelativeLayout bottomRange;
    private ImageView bottomRangeImage;
    private ImageView bottomRangeBar;

    /**
     * Distance from the finger's raw Y to the dragged handle, captured on ACTION_DOWN so that
     * ACTION_MOVE shifts the handle by exactly the finger's movement.
     */
    private int dragOffset;
    /**
     * Screen Y of the spring view's top edge, refreshed by updatePositions and used as the origin
     * for every handle position.
     */
    private int imageScreenY;
    private int topDrawableRes;
    private int bottomDrawableRes;
    private int dataSize;

    private int[] bottomLayoutCoords;
    /**
     * Top margins of the top and bottom handles, in the same screen-based pixels as imageScreenY.
     */
    private int topPosition;
    private int bottomPosition;
    /**
     * Half of the spring view's height minus the seek bar's maxValue, set in onValueChanged; it
     * stays 0 until then, so an earlier updatePositions ignores it.
     */
    private int baseOffset;
    /**
     * baseOffset shifted up by the padding from the last onRangeChanged call.
     */
    private int adjustedOffset;

    /**
     * Layout params of the handle touched last, captured on ACTION_DOWN and edited again on each
     * ACTION_MOVE.
     */
    private RelativeLayout.LayoutParams rangeParams;
    /**
     * Limits the "image modified" failure toast to one showing per fragment instance.
     */
    private boolean failToastShown;

    public static FragmentSpring newInstance() {
        return new FragmentSpring();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(getLayoutRes(), container, false);
        super.findViews(root);
        return root;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_spring;
    }

    @Override
    protected void applyLayoutSizes(View root) {
        super.applyLayoutSizes(root);
        ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updatePositions();

                // Kept in a field so that reload can pass the same value to setData again.
                dataSize = CameraConfig.themeColorDark;
                if (bitmap != null) {
                    springView.setData(bitmap, topRange.getHeight() / 2, imageSize, imageScreenY, dataSize, progressBar, FragmentSpring.this);
                }

                if (springView != null) {
                    springView.setPosition(topPosition, bottomPosition, topRange.getHeight() / 2);
                }

                enterAnim();

                // The listener removes itself so this setup runs once; API 16 renamed the removal
                // method, and older devices need the deprecated name.
                if (Build.VERSION.SDK_INT >= 16) {
                    FragmentSpring.this.root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    FragmentSpring.this.root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        layout_toast = root.findViewById(R.id.layout_toast);

        springView = root.findViewById(R.id.layout_spring);
        // Turns the view's clicks into a no-op; handle and seek bar input reach the view through
        // other paths.
        springView.setOnClickListener(FragmentSpring::onSpringClick);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) springView.getLayoutParams();
        // Width follows imageSize[0] from the base class, so the view matches the image's
        // displayed width.
        params.width = imageSize[0];
        springView.setLayoutParams(params);

        bottomLayout4 = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutParams = bottomLayout4.getLayoutParams();
        layoutParams.height = CameraConfig.bottomBarHeight;

        bottomLayout4.setLayoutParams(layoutParams);
        bottomLayout4.setBackgroundColor(Color.WHITE);
        if (amountText != null) amountText.setVisibility(View.VISIBLE);
        if (undoRedoLayout != null) undoRedoLayout.setVisibility(View.GONE);
        if (resetButton != null) resetButton.setVisibility(View.GONE);

        //range
        topRange = root.findViewById(R.id.btn_spring_range_top);
        topRange.setOnTouchListener(rangeTouchListener);
        topRangeImage = root.findViewById(R.id.iv_spring_range_top);
        topRangeBar = root.findViewById(R.id.iv_spring_range_top_bar);
        bottomRange = root.findViewById(R.id.btn_spring_range_bottom);
        bottomRange.setOnTouchListener(rangeTouchListener);
        bottomRangeImage = root.findViewById(R.id.iv_spring_range_bottom);
        bottomRangeBar = root.findViewById(R.id.iv_spring_range_bottom_bar);
        // The same listener object is attached to five views, and onTouch tells them apart by view
        // id.
        originalButton.setOnTouchListener(rangeTouchListener);
        undoLayout.setOnTouchListener(rangeTouchListener);
        redoLayout.setOnTouchListener(rangeTouchListener);

        springView.setTopBar(topRange);

        bottomLayout4.bringToFront();
        topDrawableRes = R.drawable.edit_btn_top_sel;
        bottomDrawableRes = R.drawable.edit_btn_bottom_sel;
        if (moveButton != null) moveButton.setVisibility(View.GONE);

        // An empty TextView array is passed, so only the typeface and toast text size go to the
        // helper's internal targets.
        layoutHelper.applyTextStyle(FontUtils.getTypeface(getContext()), R.dimen.toast_text_size, new TextView[0]);
        // On large screens the handle margins, bar heights and seek bar padding and thumb offset
        // are taken from dimension resources instead of the layout defaults.
        if (layoutHelper.isLargeScreen()) {
            int lr = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_range_margin_lr);
            int height = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_range_bar_height);
            int rightMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_range_bar_margin_right);
            int seekbarMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_margin_lr);
            int seekbarPadding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            int seekbarThumbOffset = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) topRange.getLayoutParams();
            marginLayoutParams.leftMargin = lr;
            marginLayoutParams.rightMargin = lr;
            topRange.setLayoutParams(marginLayoutParams);

            marginLayoutParams = (ViewGroup.MarginLayoutParams) bottomRange.getLayoutParams();
            marginLayoutParams.leftMargin = lr;
            marginLayoutParams.rightMargin = lr;
            bottomRange.setLayoutParams(marginLayoutParams);

            marginLayoutParams = (ViewGroup.MarginLayoutParams) topRangeBar.getLayoutParams();
            marginLayoutParams.height = height;
            marginLayoutParams.rightMargin = rightMargin;
            topRangeBar.setLayoutParams(marginLayoutParams);
            topRangeBar.invalidate();

            marginLayoutParams = (ViewGroup.MarginLayoutParams) bottomRangeBar.getLayoutParams();
            marginLayoutParams.height = height;
            marginLayoutParams.rightMargin = rightMargin;
            bottomRangeBar.setLayoutParams(marginLayoutParams);
            bottomRangeBar.invalidate();

            valueSeekBar.setThumbOffset(seekbarThumbOffset);
            valueSeekBar.setPadding(seekbarPadding, valueSeekBar.getPaddingTop(), seekbarPadding, valueSeekBar.getPaddingBottom());

            marginLayoutParams = (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();
            marginLayoutParams.leftMargin = seekbarMargin;
            marginLayoutParams.rightMargin = seekbarMargin;
            valueSeekBar.setLayoutParams(marginLayoutParams);
        }

        undoRedoVisible = true;
        // Reset runs reload, which clears all spring edits and rebuilds the view from the current
        // bitmap.
        this.setResetAction(() -> reload());

        ConstraintLayout.LayoutParams valueSeekLayoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        // setMargins changes the current params object in place and replaces any left and right
        // margins set in the large-screen branch with 25 dp on each side.
        valueSeekLayoutParams.setMargins(layoutHelper.dpToPx(25), 0, layoutHelper.dpToPx(25), 0);

        postFragmentEvent(R.raw.guide_longer, R.string.guide_spring);
        Logger.e("end");
    }


    @Override
    protected void init() {
    }

    /**
     * Order matters here: the seek bar goes to 0 and the view's spring state is cleared and
     * destroyed before updatePositions reads fresh screen coordinates, because setData and
     * setPosition use imageScreenY and the handle positions it computes. onEditStarted then sets
     * autoHide again and refreshes the undo and redo icons.
     */
    private void reload() {
        if (springView != null) {
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
            }
            springView.processSpring(false, false);
            springView.destory();
            updatePositions();
            springView.setData(bitmap, topRange.getHeight() / 2, imageSize, imageScreenY, dataSize, progressBar, this);
            springView.setPosition(topPosition, bottomPosition, topRange.getHeight() / 2);
            onEditStarted();
            springView.invalidate();
            hideButtons(false);
        }
        MemoryCleaner.clean();
    }

    @Override
    protected void setExitingState(boolean exiting) {
        if (springView != null) {
            springView.setHideStatus(exiting);
        }
    }

    private static final void onSpringClick(View v) {

    }

    /**
     * Puts the handles at fixed fractions of the view height: the top one at 6/10 and the bottom
     * one at 8/10. Example: imageScreenY 200, baseOffset 0 and height 1000 give 200 + 600 = 800
     * and 200 + 800 = 1000. Integer division comes first, so a height of 1005 gives 100 * 6 = 600
     * as well.
     */
    private void updatePositions() {
        int[] loc = new int[2];
        springView.getLocationOnScreen(loc);
        imageScreenY = loc[1];

        bottomLayoutCoords = new int[2];
        bottomLayout4.getLocationOnScreen(bottomLayoutCoords);

        topPosition = imageScreenY + baseOffset + springView.getHeight() / 10 * 6;
        bottomPosition = imageScreenY + baseOffset + springView.getHeight() / 10 * 8;

        // Positions are always stored, but the handle params are written only when the views
        // exist.
        if (root != null && springView != null && topRange != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topRange.getLayoutParams();
            layoutParams.topMargin = topPosition;
            topRange.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) bottomRange.getLayoutParams();
            layoutParams.topMargin = bottomPosition;
            bottomRange.setLayoutParams(layoutParams);
        }
    }

    /**
     * Starts an export of the edited bitmap. A visible progress bar means an export is already
     * running, so null is returned at once and no second export starts. Otherwise the bar is shown
     * and the view's saveBitmap Single is returned. If the view gives no Single, the bar is hidden
     * again and null is returned.
     */
    public Single<Bitmap> checkEditableImage() {
        Single<Bitmap> observable = null;
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        observable = springView.saveBitmap();

        if (observable != null) {
            return observable;
        }
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        return null;
    }

    @Override
    public void onEditStarted() {
        autoHide = true;
        showButtons(true);
        // The buttons are already shown when the icons are missing, so returning early skips only
        // the icon refresh.
        if (undoIcon == null || redoIcon == null) return;
        if (springView.isUndo()) {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (springView.isRedo()) {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onEditFinished() {

    }

    @Override
    protected void clearAnimators() {
        if (springView != null) {
            springView.destory();
            ViewRecycler.recycle(springView);
        }
        rangeTouchListener = null;
        if (valueSeekBar != null)
            valueSeekBar.setOnTouchListener(null);
    }

    @Override
    public boolean onBackPressed() {
        // Until onValueChanged has set backEnabled, back presses are consumed here and never reach
        // the base class.
        if (!backEnabled) return true;
        return super.onBackPressed();
    }

    @Override
    public void onValueChanged(int value, int maxValue) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // exiting and inputLocked both block spring changes; inputLocked is true while the
                // original button is held.
                if (exiting) return;
                if (inputLocked) return;
                // Progress 0 is skipped, so a handle's ACTION_DOWN, which sets progress to 0, does
                // not apply the spring.
                if (progress != 0) {
                    try {
                        springView.initSpring(progress);
                    } catch (IllegalStateException e) {
                        Logger.e("SpringFailed : " + e.getMessage());
                    } catch (Exception e) {
                        Logger.e("SpringFailed : " + e.getMessage());
                        valueSeekBar.setProgress(progress);
                        if (!failToastShown) {
                            showToast(true, getString(R.string.spring_failed_image_modified));
                            failToastShown = true;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (inputLocked) return;
                if (originalButton.getVisibility() == View.INVISIBLE) showButtons(true);
                autoHide = true;
                topRange.setVisibility(View.INVISIBLE);
                bottomRange.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (inputLocked) return;
                // afterMove runs once per slider drag, on release, before the handles reappear and
                // memory is cleaned.
                springView.afterMove();
                topRange.setVisibility(View.VISIBLE);
                bottomRange.setVisibility(View.VISIBLE);
                MemoryCleaner.clean();
            }
        });
        baseOffset = (springView.getHeight() - maxValue) / 2;
        adjustedOffset = baseOffset;
        backEnabled = true;
    }

    @Override
    public void onRangeChanged(int value, int maxValue, int padding, int minValue) {
        adjustedOffset = baseOffset - padding;
        topPosition = value + imageScreenY + springView.getInitBitmapCoords() + adjustedOffset - topRange.getHeight() / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topRange.getLayoutParams();
        layoutParams.topMargin = topPosition;
        if (springView != null) springView.setLastTopPosition(topPosition);
        topRange.setLayoutParams(layoutParams);
    }

    private View.OnTouchListener rangeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While exiting, false is returned so the event is not consumed; otherwise every path
            // returns true so the view keeps getting the rest of the gesture.
            if (exiting) return false;
            int id = v.getId();
            int Y = (int) event.getRawY();
            switch (id) {
                case R.id.btn_undo: {
                    // Masking with 0xFF, the same as ACTION_MASK, removes the pointer index bits
                    // so multi-touch events compare equal to the plain action constants.
                    int action = event.getAction() & 0xFF;
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // On press, the undo icon switches to the base class's undoDrawableRes
                            // only when an undo is available; on release, undo runs and
                            // onEditStarted redraws both icons from the new state.
                            if (springView.isUndo()) {
                                undoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            springView.undo();
                            onEditStarted();
                            break;
                    }
                }
                break;
                case R.id.btn_redo: {
                    int action = event.getAction() & 0xFF;
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (springView.isRedo()) {
                                redoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            springView.redo();
                            onEditStarted();
                            break;
                    }
                }
                break;
                case R.id.btn_original:
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // While held, inputLocked blocks the seek bar callbacks and the view
                            // shows the unedited bitmap. notifyEditFragment is called for every
                            // action, including moves, with the current lock state.
                            inputLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            springView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            inputLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            springView.showOriginalBitmap(false);
                            break;
                    }
                    notifyEditFragment(inputLocked);
                    break;
                case R.id.btn_spring_range_top:
                    // The first handle touch after onEditStarted or a slider drag resets the view,
                    // which may report a new top position through the callback. autoHide is then
                    // cleared, so the setMoving call on ACTION_DOWN passes false.
                    if (autoHide) {
                        springView.reset(new SpringImageView.OnTopPositionChangeListener() {
                            @Override
                            public void onPositionChanged(int position) {
                                topPosition = position;
                            }
                        });
                        autoHide = false;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            topRangeImage.setImageResource(topDrawableRes);
                            rangeParams = (RelativeLayout.LayoutParams) topRange.getLayoutParams();
                            // Example: raw Y 820, topMargin 800 and handle height 40 give
                            // dragOffset 820 - 800 + 20 = 40. A later move to Y 900 gives 900 - 40
                            // + 20 = 880, which moves the margin by the same 80 pixels as the
                            // finger.
                            dragOffset = Y - rangeParams.topMargin + topRange.getHeight() / 2;

                            // Before a drag starts, the spring is cleared and the slider returns
                            // to 0, so the new band always starts from zero strength.
                            springView.processSpring(false, true);
                            // The band sent to the view runs between the handles' centre lines,
                            // which are top margins plus half the handle height.
                            springView.setMoving(true, rangeParams.topMargin + topRange.getHeight() / 2, bottomPosition + topRange.getHeight() / 2, autoHide);
                            valueSeekBar.setProgress(0);
                            springView.startFadeInAnimation();
                            break;
                        case MotionEvent.ACTION_UP:
                            topRangeImage.setImageResource(R.drawable.edit_btn_top);
                            springView.startFadeOutAnimation();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // keep the top handle below the image top and above the bottom handle
                            if (Y - dragOffset > imageScreenY + baseOffset + springView.getInitBitmapCoords() - topRange.getHeight() && Y - dragOffset < bottomPosition - bottomRange.getHeight()) {
                                rangeParams.topMargin = Y - dragOffset + topRange.getHeight() / 2;
                                rangeParams.bottomMargin = (int) ScreenLayoutManager.getInstance(getContext()).scale(-250.0F);
                                topPosition = rangeParams.topMargin;
                                topRange.setLayoutParams(rangeParams);
                                springView.setMoving(true, topPosition + topRange.getHeight() / 2, bottomPosition + topRange.getHeight() / 2, false);
                            }
                            break;
                    }
                    break;
                case R.id.btn_spring_range_bottom:
                    if (autoHide) {
                        springView.reset(new SpringImageView.OnTopPositionChangeListener() {
                            @Override
                            public void onPositionChanged(int position) {
                                topPosition = position;
                            }
                        });
                        autoHide = false;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            bottomRangeImage.setImageResource(bottomDrawableRes);
                            rangeParams = (RelativeLayout.LayoutParams) bottomRange.getLayoutParams();
                            // The top handle's half-height is used here as well, so both handles
                            // must have the same height for the drag to follow the finger exactly.
                            dragOffset = Y - rangeParams.topMargin + topRange.getHeight() / 2;

                            springView.processSpring(false, true);
                            springView.setMoving(true, topPosition + topRange.getHeight() / 2, rangeParams.topMargin + topRange.getHeight() / 2, autoHide);
                            valueSeekBar.setProgress(0);
                            springView.startFadeInAnimation();
                            break;
                        case MotionEvent.ACTION_UP:
                            bottomRangeImage.setImageResource(R.drawable.edit_btn_bottom);
                            springView.startFadeOutAnimation();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // keep the bottom handle below the top handle and above the bottom layout
                            if (Y - dragOffset > topPosition && Y - dragOffset < bottomLayoutCoords[1] - bottomRange.getHeight() / 2 * 3) {
                                rangeParams.topMargin = Y - dragOffset + bottomRange.getHeight() / 2;
                                rangeParams.bottomMargin = (int) ScreenLayoutManager.getInstance(getContext()).scale(-250.0F);
                                bottomPosition = rangeParams.topMargin;
                                bottomRange.setLayoutParams(rangeParams);
                                springView.setMoving(true, topPosition + topRange.getHeight() / 2, bottomPosition + topRange.getHeight() / 2, false);
                            }
                            break;
                    }
                    break;
            }
            return true;
        }
    };
}
