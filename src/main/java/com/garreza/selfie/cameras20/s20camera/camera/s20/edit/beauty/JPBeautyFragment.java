/*
 * Abstract base screen for the beauty edit tools. findViews looks up the shared seek bars, buttons
 * and bottom bar, fits the edit image into the space above the bottom bar, and prepares the button
 * slide animations, the bottom bar's enter and exit slides and the preferences handle. A bitmap
 * handed in through the setBitmap chain before the views are built decides the image size and
 * whether the layout sizing runs, and a posted check detaches the screen when that bitmap or
 * CameraConfig.lastBitmap is missing or recycled. Subclasses supply clearAnimators and
 * setExitingState; exitAnim sets the exiting flag, which blocks taps and back removal until the
 * fragment is removed when the slide finishes.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FailureListener;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditImage;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

/**
 * Shared base for the beauty edit fragments; it implements the EditCallback methods as empty hooks
 * so subclasses override only the ones they need.
 */
public abstract class JPBeautyFragment extends CandyFragment implements EditCallback {
    /**
     * While true, onClickView ignores every tap, including reset; the shown code only reads it, so
     * subclasses must set and clear it.
     */
    protected boolean inputLocked;
    /**
     * True from the start of the exit slide until it ends; onClickView and onBackPressed do
     * nothing while it is set.
     */
    protected boolean exiting;
    protected int thumbDrawableRes;
    protected int progressDrawableRes;
    protected int undoDrawableRes;
    protected int redoDrawableRes;
    protected int okDrawableRes;
    protected int extraDrawableRes;
    /**
     * Slide-down animation played by showButtons; its listener hides the buttons at the start and
     * makes them visible when it ends.
     */
    protected Animation hideAnimation2;
    /**
     * Slide-up animation played by hideButtons; its listener leaves the buttons invisible when it
     * ends.
     */
    protected Animation showAnimation;
    /**
     * Last value of the main seek bar, kept for re-renders such as a balance change.
     */
    protected int hideAnimation;
    protected ScreenLayoutManager layoutHelper;
    protected boolean hasOverlay;
    protected FailureListener loadCallback;
    protected String className;
    /**
     * Bottom bar slide from 0 to CameraConfig.bottomMenuCenterY, built in findViews and started by
     * exitAnim.
     */
    private Animator exitAnimator;
    /**
     * Rotation and duration stored by setPendingRotation and applied only when enterAnim runs, so
     * a rotation received before the views exist is not lost.
     */
    private float pendingRotation;
    private int pendingDuration;
    /**
     * 0.8 for quarter and three-quarter turns and 1.0 otherwise, recomputed on each applyRotation.
     */
    private float pendingScale;
    /**
     * Kept so onDestroyView can dismiss a reset dialog that is still open; cleared again by either
     * dialog button.
     */
    private CandyDialog dialog;
    /**
     * Work run when the user confirms the reset dialog; it may be null, in which case confirming
     * only closes the dialog.
     */
    private Runnable resetAction;
    private FragmentEditImage.ToggleListener toggleListener;
    /**
     * Bottom bar slide from CameraConfig.bottomMenuCenterY up to 0 over 300 ms, started by
     * enterAnim.
     */
    private Animator moveAnimator;
    protected FragmentEditImage editFragment;
    protected ConstraintLayout undoLayout;
    protected ConstraintLayout redoLayout;
    protected ConstraintLayout undoRedoLayout;
    protected TextView amountText;
    protected ScaleTextView toggleButton;
    protected ImageView undoIcon;
    protected ImageView redoIcon;
    protected Button moveButton;
    protected Button originalButton;
    protected Button resetButton;
    protected ProgressBar progressBar;
    /**
     * Display width and height of the edit image, computed in findViews from the bitmap and screen
     * size.
     */
    protected int[] imageSize;
    protected Bitmap bitmap;
    protected ViewGroup bottomLayout;
    protected SeekBar valueSeekBar;
    protected StartPointSeekBar balanceSeekBar;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Whether the undo/redo group takes part in the button slide animations; set through
     * setUndoRedoVisible.
     */
    protected boolean undoRedoVisible;
    protected boolean backEnabled;
    /**
     * True while either button slide animation runs; showButtons with checkVisible and hideButtons
     * with force skip their work while it is set.
     */
    protected boolean animationBusy;
    /**
     * When false, hideButtons does nothing and leaving move mode does not bring the buttons back.
     */
    protected boolean autoHide;
    protected boolean moveMode;
    /**
     * Set once any bitmap arrives with a non-null hint and never cleared here; findViews then
     * shows the progress bar instead of calling applyLayoutSizes.
     */
    protected boolean hasCustomBitmap;
    /**
     * The screen's own toast area (layout_toast), for the screens that have one.
     */
    protected ConstraintLayout layout_toast;

    /**
     * Sizes both seek bars to 70% of the screen width and gives the bottom bar the configured bar
     * height; for example a 1080 px wide screen gives seek bars 756 px wide, and with no screen
     * size known the width becomes 0.
     */
    protected void applyLayoutSizes(View view) {
        int hGap = (int) layoutHelper.getScaledDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
        layoutHelper.getScaledDimension(R.dimen.seekbar_thumb_offset);
        int seekPadding = (int) layoutHelper.getScaledDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
        int seekWidth = CameraConfig.screenSize != null ? (int) ((float) CameraConfig.screenSize.x * 0.7f) : 0;
        if (valueSeekBar != null) {
            ViewGroup.LayoutParams lp = this.valueSeekBar.getLayoutParams();
            lp.width = seekWidth;
            this.valueSeekBar.setLayoutParams(lp);
            // The value bar gets the same gap above and below, with the scaled side padding on
            // left and right.
            int vPadding = hGap;
            this.valueSeekBar.setPadding(seekPadding, vPadding, seekPadding, vPadding);
        }

        if (balanceSeekBar != null) {
            ViewGroup.LayoutParams lp = this.balanceSeekBar.getLayoutParams();
            lp.width = seekWidth;
            this.balanceSeekBar.setLayoutParams(lp);
            // The balance bar gets a double gap on top and a single gap below; its side padding
            // goes through setLRPadding instead of the view padding.
            int vPadding = hGap * 2;
            this.balanceSeekBar.setPadding(0, vPadding, 0, hGap);
            this.balanceSeekBar.setLRPadding(seekPadding);
        }

        if (bottomLayout != null) {
            ViewGroup.LayoutParams lp = this.bottomLayout.getLayoutParams();
            lp.height = CameraConfig.bottomBarHeight;
            this.bottomLayout.setLayoutParams(lp);
            // Raised above its siblings so the image view cannot draw over the controls.
            this.bottomLayout.bringToFront();
        }

    }

    /**
     * Animates each button that exists to the given angle over duration milliseconds; without a
     * view nothing runs, and any exception is printed rather than thrown.
     */
    protected void rotateButtons(float angle, int duration, float scale) {
        if (this.getView() != null) {
            try {
                if (toggleButton != null) {
                    this.toggleButton.animate().setDuration(duration).rotation(angle);
                }

                if (moveButton != null) {
                    this.moveButton.animate().setDuration(duration).rotation(angle);
                }

                if (originalButton != null) {
                    this.originalButton.animate().setDuration(duration).rotation(angle);
                }

                if (resetButton != null) {
                    this.resetButton.animate().setDuration(duration).rotation(angle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * onAttach and the start, resume, pause, stop, destroy and detach overrides below only write
     * an empty log line and call the base implementation; onCreate only calls it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.e("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.e("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e("");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.e("");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.e("");
    }

    @Override
    public void onDestroy() {
        Logger.e("");
        super.onDestroy();
    }

    /**
     * Releases the animations and dialog before the base class tears down the view: subclass
     * animators stop first, an open reset dialog is dismissed, and the view tree goes to
     * ViewRecycler before MemoryCleaner runs.
     */
    @Override
    public void onDestroyView() {
        Logger.e("");
        this.clearAnimators();
        moveAnimator = null;
        exitAnimator = null;
        hideAnimation2 = null;
        showAnimation = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        resetAction = null;
        ViewRecycler.recycle(root);
        MemoryCleaner.clean();
        super.onDestroyView();
    }

    /**
     * Subclasses stop and drop their own animators here; it runs at the start of onDestroyView.
     */
    protected abstract void clearAnimators();

    @Override
    public void onDetach() {
        Logger.e("");
        super.onDetach();
    }

    /**
     * Only stores the values; they take effect in enterAnim.
     */
    public void setPendingRotation(float pendingRotation, int pendingDuration) {
        this.pendingRotation = pendingRotation;
        this.pendingDuration = pendingDuration;
    }

    /**
     * Plus or minus 90 and 270 degrees count as sideways and set the scale to 0.8, any other angle
     * sets 1.0; for example -270 gives 0.8 and 180 gives 1.0.
     */
    public void applyRotation(float angle, int duration) {
        if (Math.abs(angle) != 90.0F && Math.abs(angle) != 270.0F) {
            this.pendingScale = 1.0F;
        } else {
            this.pendingScale = 0.8F;
        }

        this.rotateButtons(angle, duration, pendingScale);
    }

    /**
     * Wires the shared controls from the inflated layout. Any bitmap given to setBitmapInternal
     * beforehand decides the image size computed below, and hasCustomBitmap decides whether
     * applyLayoutSizes runs.
     */
    @Override
    protected void findViews(View root) {
        if (this.getActivity() == null) {
            Logger.e("start get acitivity is null");
        }

        if (this.imageSize != null) {
            Logger.e("width : " + this.imageSize[0] + " height : " + this.imageSize[1]);
        }

        JPBeautyFragment handler = this;
        // Queued on the view so the bitmap check runs after this setup returns; if the bitmap is
        // unusable the fragment removes itself and reports through loadCallback.
        root.post(() -> handler.verifyEditableImage());
        layoutHelper = ScreenLayoutManager.getInstance(getContext());
        this.thumbDrawableRes = R.drawable.draw_thumb_effect;
        this.progressDrawableRes = R.drawable.progress_effect_horizon;
        this.undoDrawableRes = R.drawable.edit_btn_undo_sel;
        this.redoDrawableRes = R.drawable.edit_btn_redo_sel;
        // The drawable resource fields are filled here, before the value seek bar below uses the
        // thumb and progress ids.
        this.okDrawableRes = R.drawable.btn_ic_ok;

        try {
            // A layout whose layout_bottom is not a ViewGroup only prints the cast error and
            // leaves bottomLayout null.
            this.bottomLayout = (ViewGroup) root.findViewById(R.id.layout_bottom);
            // swallow clicks so they don't reach the image below
            this.bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        this.originalButton = (Button) root.findViewById(R.id.btn_original);
        this.undoLayout = (ConstraintLayout) root.findViewById(R.id.btn_undo);
        this.redoLayout = (ConstraintLayout) root.findViewById(R.id.btn_redo);

        this.undoRedoLayout = (ConstraintLayout) root.findViewById(R.id.layout_undo_redo);
        this.toggleButton = (ScaleTextView) root.findViewById(R.id.btn_toggle);
        this.undoIcon = (ImageView) root.findViewById(R.id.iv_undo);
        this.redoIcon = (ImageView) root.findViewById(R.id.iv_redo);
        this.moveButton = (Button) root.findViewById(R.id.btn_move);
        this.progressBar = (ProgressBar) root.findViewById(R.id.pb_beauty);
        this.amountText = (TextView) root.findViewById(R.id.tv_amount);
        if (this.amountText != null) {
            // Scales the amount label's text for the system font scale.
            this.layoutHelper.applyTextPadding(FontUtils.getFontScale(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText});
        }

        try {
            this.valueSeekBar = (SeekBar) root.findViewById(R.id.sb_value);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        this.resetButton = (Button) root.findViewById(R.id.btn_reset);

        if (this.bottomLayout != null) {
            ViewGroup.LayoutParams lp = this.bottomLayout.getLayoutParams();
            lp.height = CameraConfig.bottomBarHeight;
            this.bottomLayout.setAlpha(1.0F);
        } else {
            root.findViewById(R.id.layout_bottom).setAlpha(1.0F);
        }

        if (this.resetButton != null) {
            // Reset taps reach onClickView, which opens the confirmation dialog.
            this.resetButton.setOnClickListener(this);
            this.resetButton.setBackgroundResource(R.drawable.draw_icon_reset);
            this.layoutHelper.applyButtonLayout(this.resetButton);
        }

        if (this.valueSeekBar != null) {
            this.valueSeekBar.setThumb(ContextCompat.getDrawable(this.getContext(), this.thumbDrawableRes));
            this.valueSeekBar.setProgressDrawable(ContextCompat.getDrawable(this.getContext(), this.progressDrawableRes));
        }

        this.balanceSeekBar = (StartPointSeekBar)root.findViewById(R.id.sb_balance);
        if (this.balanceSeekBar != null) {
            // The balance bar starts at 0 each time the views are built.
            this.balanceSeekBar.setValue(0.0D);
        }

        // Fits the image in three steps. First its height is matched to the screen minus the
        // bottom bar, then it is shrunk if wider than the screen, then shrunk again if taller than
        // the space that also excludes the navigation bar. For example, a 1080x2160 screen with a
        // 360 px bottom bar and 120 px navigation bar turns a 1500x3600 bitmap into 750x1800 and
        // then about 700x1680; without a usable bitmap the full screen size is used.
        this.imageSize = new int[2];
        int ah = CameraConfig.screenSize.y - CameraConfig.bottomBarHeight;
        int aw = CameraConfig.screenSize.x;
        float scale;
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            this.imageSize[0] = CameraConfig.screenSize.x;
            this.imageSize[1] = CameraConfig.screenSize.y;
        } else if (this.bitmap.getHeight() != ah) {
            scale = (float)this.bitmap.getHeight() / (float)ah;
            int[] sizes = this.imageSize;
            sizes[0] = (int)((float)this.bitmap.getWidth() / scale);
            sizes = this.imageSize;
            sizes[1] = (int)((float)this.bitmap.getHeight() / scale);
        } else {
            this.imageSize[0] = this.bitmap.getWidth();
            this.imageSize[1] = this.bitmap.getHeight();
        }

        // Scales both sides by the same factor so the aspect ratio is kept.
        if (this.imageSize[0] > aw) {
            scale = (float)this.imageSize[0] / (float)aw;
            int[] sizes = this.imageSize;
            sizes[0] = (int)((float)sizes[0] / scale);
            sizes = this.imageSize;
            sizes[1] = (int)((float)sizes[1] / scale);
        }

        // aw is reused here for the height that also leaves room for the navigation bar.
        aw = CameraConfig.screenSize.y - CameraConfig.bottomBarHeight - CameraConfig.navigationBarHeight;
        // Multiplying by a factor below 1 shrinks both sides so the height matches the available
        // height exactly.
        if (this.imageSize != null && this.imageSize[1] > aw) {
            scale = (float)aw / (float)this.imageSize[1];
            int[] sizes = this.imageSize;
            sizes[0] = (int)((float)sizes[0] * scale);
            sizes = this.imageSize;
            sizes[1] = (int)((float)sizes[1] * scale);
        }

        this.hideAnimation2 = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_down_top_beauty);
        this.hideAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (JPBeautyFragment.this.resetButton != null) {
                    JPBeautyFragment.this.resetButton.setVisibility(View.INVISIBLE);
                }

                if (JPBeautyFragment.this.originalButton != null) {
                    JPBeautyFragment.this.originalButton.setVisibility(View.INVISIBLE);
                }

                // The undo/redo group is animated only when undoRedoVisible is set; the reset and
                // original buttons are handled whenever they exist.
                if (JPBeautyFragment.this.undoRedoVisible && JPBeautyFragment.this.undoRedoLayout != null) {
                    JPBeautyFragment.this.undoRedoLayout.setVisibility(View.INVISIBLE);
                }

                JPBeautyFragment.this.animationBusy = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (JPBeautyFragment.this.resetButton != null) {
                    JPBeautyFragment.this.resetButton.setVisibility(View.VISIBLE);
                }

                if (JPBeautyFragment.this.originalButton != null) {
                    JPBeautyFragment.this.originalButton.setVisibility(View.VISIBLE);
                }

                if (JPBeautyFragment.this.undoRedoVisible && JPBeautyFragment.this.undoRedoLayout != null) {
                    JPBeautyFragment.this.undoRedoLayout.setVisibility(View.VISIBLE);
                }

                JPBeautyFragment.this.animationBusy = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.showAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_up_top_beauty);
        this.showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                JPBeautyFragment.this.animationBusy = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (JPBeautyFragment.this.resetButton != null) {
                    JPBeautyFragment.this.resetButton.setVisibility(View.INVISIBLE);
                }

                if (JPBeautyFragment.this.originalButton != null) {
                    JPBeautyFragment.this.originalButton.setVisibility(View.INVISIBLE);
                }

                // Unlike the other listener, this one hides the undo/redo group whether or not
                // undoRedoVisible is set.
                if (JPBeautyFragment.this.undoRedoLayout != null) {
                    JPBeautyFragment.this.undoRedoLayout.setVisibility(View.INVISIBLE);
                }

                JPBeautyFragment.this.animationBusy = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // editFragment stays null when no fragment is tagged "TAG_FRAG_EDIT"; notifyEditFragment
        // tolerates that.
        if (this.getActivity() != null && this.getActivity().getSupportFragmentManager() != null) {
            this.editFragment = (FragmentEditImage)this.getActivity().getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
        }

        int stage_1_btnWidth;
        int stage_1_btnMarginTop;
        // Tablets get larger buttons with fixed top and right margins; other devices keep the
        // sizes from the layout file.
        if (this.layoutHelper.isTablet()) {
            stage_1_btnWidth = (int)this.layoutHelper.getScaledDimension(R.dimen.fragment_edit_beauty_btn_move_size);
            stage_1_btnMarginTop = (int)this.layoutHelper.getScaledDimension(R.dimen.fragment_edit_beauty_functional_button_margin_tb);
            int btnMarginRight = (int)this.layoutHelper.getScaledDimension(R.dimen.fragment_edit_beauty_functional_button_margin_lr);
            ViewGroup.MarginLayoutParams layoutParams;
            if (this.moveButton != null) {
                layoutParams = (ViewGroup.MarginLayoutParams)this.moveButton.getLayoutParams();
                layoutParams.width = stage_1_btnWidth;
                layoutParams.height = stage_1_btnWidth;
                layoutParams.topMargin = stage_1_btnMarginTop;
                layoutParams.rightMargin = btnMarginRight;
                this.moveButton.setLayoutParams(layoutParams);
            }

            if (this.originalButton != null) {
                layoutParams = (ViewGroup.MarginLayoutParams)this.originalButton.getLayoutParams();
                layoutParams.width = stage_1_btnWidth;
                layoutParams.height = stage_1_btnWidth;
                layoutParams.topMargin = stage_1_btnMarginTop;
                layoutParams.rightMargin = btnMarginRight;
                this.originalButton.setLayoutParams(layoutParams);
            }

            if (this.resetButton != null) {
                layoutParams = (ViewGroup.MarginLayoutParams)this.resetButton.getLayoutParams();
                layoutParams.width = stage_1_btnWidth;
                layoutParams.height = stage_1_btnWidth;
                layoutParams.topMargin = stage_1_btnMarginTop;
                layoutParams.rightMargin = btnMarginRight;
                this.resetButton.setLayoutParams(layoutParams);
            }

            if (this.undoRedoLayout != null) {
                int stage_1_undoRedoWrapperWidth = (int)this.layoutHelper.getScaledDimension(R.dimen.fragment_edit_beauty_recent_undo_redo_wrapper_layout_width);
                // The two locals are reused: the undo/redo group's height comes from
                // original_button_width and its top margin from the wrapper's margin_right
                // dimension.
                stage_1_btnWidth = (int)this.layoutHelper.getScaledDimension(R.dimen.original_button_width);
                stage_1_btnMarginTop = (int)this.layoutHelper.getScaledDimension(R.dimen.fragment_edit_beauty_recent_undo_redo_wrapper_layout_margin_right);
                ViewGroup.MarginLayoutParams uLp = (ViewGroup.MarginLayoutParams)this.undoRedoLayout.getLayoutParams();
                uLp.width = stage_1_undoRedoWrapperWidth;
                uLp.height = stage_1_btnWidth;
                uLp.topMargin = stage_1_btnMarginTop;
                this.undoRedoLayout.setLayoutParams(uLp);
            }
        }

        if (this.originalButton != null) {
            this.layoutHelper.applyButtonLayout(this.originalButton);
        }

        if (this.moveButton != null) {
            this.layoutHelper.applyButtonLayout(this.moveButton);
        }

        if (this.hasCustomBitmap) {
            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            this.applyLayoutSizes(root);
        }

        // Both bottom bar slides move it vertically between CameraConfig.bottomMenuCenterY and its
        // resting place over 300 ms, one in each direction.
        this.moveAnimator = ObjectAnimator.ofFloat(this.bottomLayout, View.TRANSLATION_Y, new float[]{CameraConfig.bottomMenuCenterY, 0.0F});
        this.moveAnimator.setDuration(300L);
        this.exitAnimator = ObjectAnimator.ofFloat(this.bottomLayout, View.TRANSLATION_Y, new float[]{0.0F, CameraConfig.bottomMenuCenterY});
        this.exitAnimator.setDuration(300L);
        // Mode 0 opens the preferences file as private to the app; a single editor is kept for
        // subclasses to write through.
        this.prefs = this.getContext().getSharedPreferences(CameraConfig.prefName, 0);
        this.prefsEditor = this.prefs.edit();
    }

    /**
     * Called from the runnable posted in findViews; when the check fails, the fragment is removed
     * first and then loadCallback, if set, is told about the failure.
     */
    private void verifyEditableImage() {
        if (!this.hasValidBitmap()) {
            this.detachFragment();
            if (loadCallback != null) {
                loadCallback.onFailed();
            }
        }

    }

    /**
     * Shows a confirmation dialog sized to cover the bottom bar and the navigation bar; confirming
     * runs reset, and either button closes the dialog and clears the stored reference.
     */
    private void showResetDialog(final Runnable reset) {
        String title = getString(R.string.beauty_reset_title);
        // Each period in the text opens a coloured font span and each comma closes it, so "a.b,c"
        // becomes "a<font color='#454545'>b</font>c" before Html.fromHtml renders it.
        String body = this.getString(R.string.coll_reset).replace(".", "<font color='#454545'>").replace(",", "</font>");
        CandyDialog resetDialog = new CandyDialog(this.getActivity(), Html.fromHtml(body), title, new BaseDialog.DialogResultListener() {
            @Override
            public void onResultPositive(BaseDialog dialog) {
                if (reset != null) {
                    reset.run();
                }

                dialog.dismiss();
                JPBeautyFragment.this.dialog = null;
            }

            @Override
            public void onResultNegative(BaseDialog dialog) {
                dialog.dismiss();
                JPBeautyFragment.this.dialog = null;
            }
        }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                // The placeholder row for the soft keys is collapsed to zero height inside this
                // dialog.
                View view = this.findViewById(R.id.dummy_softkey);
                if (view != null) {
                    view.getLayoutParams().height = 0;
                }

                if (this.ly_dialog != null) {
                    this.ly_dialog.getLayoutParams().height = CameraConfig.bottomBarHeight + CameraConfig.navigationBarHeight;
                }

            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }
        };
        resetDialog.setDialogType(BaseDialog.DialogType.CUSTOM);
        resetDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        this.dialog = resetDialog;
        resetDialog.show();
    }

    public void setResetAction(Runnable resetAction) {
        this.resetAction = resetAction;
    }

    /**
     * Taps are dropped entirely while input is locked or an exit slide runs; otherwise the base
     * class handles them first, then reset opens the dialog and the guide overlay acts like the
     * back key.
     */
    @Override
    protected void onClickView(View button) {
        if (!this.inputLocked) {
            if (!this.exiting) {
                super.onClickView(button);
                int id = button.getId();
                if (id == R.id.btn_reset) {
                    this.showResetDialog(this.resetAction);
                } else if (id == R.id.ly_guide) {
                    this.onBackPressed();
                }
            }
        }
    }

    public void setLoadCallback(FailureListener loadCallback) {
        this.loadCallback = loadCallback;
    }

    public boolean isInputLocked() {
        return this.inputLocked;
    }

    public void setToggleListener(FragmentEditImage.ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    /**
     * The simple class name is worked out on first use and cached in className, then posted on the
     * EventBus with the two resource ids.
     */
    protected void postFragmentEvent(int rawRes, int strRes) {
        if (this.className == null) {
            this.className = this.getClass().getSimpleName();
        }

        EventBus.getInstance().post(new FragmentEditImage.LabelRange(this.className, rawRes, strRes));
    }

    /**
     * Records whether an effect is applied, then hands the bitmap on through setBitmapWithName and
     * setBitmapInternal.
     */
    public void setBitmapWithOptions(Bitmap bitmap, boolean inProgress, boolean applied, String hint) {
        this.hasOverlay = applied;
        this.setBitmapWithName(bitmap, inProgress, hint);
    }

    public void setBitmapWithName(Bitmap bitmap, boolean inProgress, String hint) {
        if (hint != null) {
            this.hasCustomBitmap = true;
        }

        this.setBitmapInternal(bitmap, inProgress);
    }

    /**
     * A null bitmap makes a JPActivity host handle the missing image, and any other host detaches
     * this fragment; the field is still set to null afterwards, so hasValidBitmap reports false.
     */
    public void setBitmapInternal(Bitmap bitmap, boolean inProgress) {
        if (bitmap == null) {
            if (this.getActivity() != null && this.getActivity() instanceof JPActivity) {
                ((JPActivity)this.getActivity()).handleMissingImage();
            } else {
                this.detachFragment();
            }
        }

        this.bitmap = bitmap;
    }

    @Override
    public void detachFragment() {
        this.remove();
    }

    /**
     * Plays the slide-up on the reset, original and undo/redo controls. Without force the busy
     * flag is cleared so the animation always starts; with force a running animation blocks it.
     * Nothing runs when autoHide is off or the animation is not loaded.
     */
    protected void hideButtons(boolean force) {
        if (!force) {
            this.animationBusy = false;
        }

        if (!this.animationBusy && this.autoHide && this.showAnimation != null) {
            if (this.resetButton != null) {
                this.resetButton.clearAnimation();
                this.resetButton.startAnimation(this.showAnimation);
            }

            if (this.originalButton != null) {
                this.originalButton.clearAnimation();
                this.originalButton.startAnimation(this.showAnimation);
            }

            if (this.undoRedoLayout != null && this.undoRedoVisible) {
                this.undoRedoLayout.clearAnimation();
                this.undoRedoLayout.startAnimation(this.showAnimation);
            }
        }

    }

    /**
     * With checkVisible false the slide-down always plays. With true it plays only when none of
     * the original, undo/redo and reset controls is visible and no button animation is running, so
     * it does not restart on controls already showing.
     */
    protected void showButtons(boolean checkVisible) {
        if (!checkVisible || (this.originalButton == null || this.originalButton.getVisibility() != View.VISIBLE) && (this.undoRedoLayout == null || !this.undoRedoVisible || this.undoRedoLayout.getVisibility() != View.VISIBLE) && (this.resetButton == null || this.resetButton.getVisibility() != View.VISIBLE) && !this.animationBusy) {
            if (this.originalButton != null) {
                this.originalButton.clearAnimation();
                this.originalButton.startAnimation(this.hideAnimation2);
            }

            if (this.undoRedoLayout != null && this.undoRedoVisible) {
                this.undoRedoLayout.clearAnimation();
                this.undoRedoLayout.startAnimation(this.hideAnimation2);
            }

            if (this.resetButton != null) {
                this.resetButton.clearAnimation();
                this.resetButton.startAnimation(this.hideAnimation2);
            }

        }
    }

    /**
     * Subclasses react to the exit slide here; exitAnim calls it with true when the slide starts
     * and false when it ends.
     */
    protected abstract void setExitingState(boolean exitingState);

    @Override
    public void onValueChanged(int originalValue, int value) {
    }

    @Override
    public void onRangeChanged(int originalMin, int originalMax, int min, int max) {
    }

    @Override
    public void onEditStarted() {
    }

    @Override
    public void onEditFinished() {
    }

    @Override
    public void onEditCanceled() {
    }

    /**
     * Enables or disables saving on the edit fragment found in findViews; when none was found the
     * call does nothing.
     */
    protected void notifyEditFragment(boolean enabled) {
        if (this.editFragment != null) {
            this.editFragment.setSaveEnabled(enabled);
        }

    }

    protected void setUndoRedoVisible(boolean visible) {
        this.undoRedoVisible = visible;
    }

    public boolean isBackEnabled() {
        return this.backEnabled;
    }

    /**
     * Removes the fragment only when back is enabled and no exit slide is running; in both shown
     * outcomes it returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (this.isBackEnabled()) {
            if (this.isBackEnabled()) {
                if (!this.exiting) {
                    this.remove();
                }

                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Flips moveMode and swaps the move icon. Entering move mode hides the buttons; leaving brings
     * them back only when autoHide is on. The toggle listener then receives the new state.
     */
    protected void toggleMoveMode() {
        if (this.moveMode) {
            this.moveMode = false;
            if (this.moveButton != null) {
                this.moveButton.setBackgroundResource(R.drawable.edit_btn_move);
            }

            if (this.autoHide) {
                this.showButtons(false);
            }
        } else {
            this.moveMode = true;
            if (this.moveButton != null) {
                this.moveButton.setBackgroundResource(R.drawable.edit_btn_move_sel);
            }

            this.hideButtons(false);
        }

        if (this.toggleListener != null) {
            this.toggleListener.onToggled(this.moveMode);
        }

    }

    /**
     * Applies the rotation saved by setPendingRotation before sliding the bottom bar into place.
     */
    @Override
    protected void enterAnim() {
        this.applyRotation(this.pendingRotation, this.pendingDuration);
        if (this.moveAnimator != null) {
            this.moveAnimator.start();
        }

    }

    /**
     * Adds a listener and starts the exit slide. At the start it sets exiting and calls
     * setExitingState(true). At the end it clears both and removes getCurrentFragment at once
     * through the parent fragment's child manager, or the activity's manager when there is no
     * parent; a removal failure is printed. Nothing happens when the slide was never built.
     */
    @Override
    protected void exitAnim(final AnimatorListenerAdapter listener) {
        if (this.exitAnimator != null) {
            this.exitAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    JPBeautyFragment.this.exiting = false;
                    JPBeautyFragment.this.setExitingState(false);

                    try {
                        if (JPBeautyFragment.this.getParentFragment() != null) {
                            JPBeautyFragment.this.getParentFragment().getChildFragmentManager().beginTransaction().remove(JPBeautyFragment.this.getCurrentFragment()).commitNow();
                        } else if (JPBeautyFragment.this.getActivity() != null) {
                            JPBeautyFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(JPBeautyFragment.this.getCurrentFragment()).commitNow();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    JPBeautyFragment.this.exiting = true;
                    JPBeautyFragment.this.setExitingState(true);
                }
            });
            this.exitAnimator.start();
        }

    }

    /**
     * Both this fragment's bitmap and CameraConfig.lastBitmap must be present and not recycled.
     */
    protected boolean hasValidBitmap() {
        return this.bitmap != null && !this.bitmap.isRecycled() && CameraConfig.lastBitmap != null && !CameraConfig.lastBitmap.isRecycled();
    }
}
