/*
 * Lets the user lay one of ten body-shape overlay images (abs, chest or breast, chosen by the body
 * type) over the photo and tune it before it is rendered into a bitmap. The selected overlay, its
 * opacity and saturation, the stretch or reshape mode, move mode and the hold-to-compare preview
 * are all passed to the ControllerView, which also does the final rendering. Two panels slide in
 * and out with animators: the edit panel rises from the bottom of the root layout, and the adjust
 * panel slides up inside the edit menu. Locked items open a download-with-ad child fragment, and
 * when it finishes the item is unlocked, saved to preferences and applied. setBodyType must be
 * called before the view is built, because the item list and the guide are chosen while the layout
 * is set up.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.Dimens;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.BeautyItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.DownloadWithAdFragment;
import com.jpbrothers.base.ui.ScaleImageView;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * Acts as its own seek bar listener and adapter listener, so slider changes and list taps both
 * reach the same controller field.
 */
public class FragmentAbs extends JPBeautyFragment implements SeekBar.OnSeekBarChangeListener,
        BeautyAdapter.BeautyAdapterListener {

    private ConstraintLayout rootLayout;

    private RecyclerView absList;
    private Space bottomSpace;

    private BeautyAdapter adapter;

    private ConstraintLayout editMenuLayout;
    private ConstraintLayout editLayout;
    private ConstraintLayout adjustLayout;

    private ImageView closeButton;

    private ConstraintLayout editModeButton;
    private ImageView editModeIcon;
    private TextView editModeText;
    private ConstraintLayout adjustButton;
    private ScaleImageView directOpacityButton;

    private SeekBar opacitySeekBar;
    private SeekBar saturationSeekBar;

    private ConstraintLayout downloadLayout;

    /**
     * Holds the selected overlay, its alpha and saturation, and does the final render; it stays
     * null until applyLayoutSizes finds it, which is why most uses are null-checked.
     */
    private ControllerView controller;

    /**
     * Loaded from the "is_enable_abs_guide" preference in applyLayoutSizes; while true, a guide
     * event specific to the body type is posted instead of the plain one.
     */
    private boolean guideEnabled = true;

    /**
     * Returns a new instance whose body type is MALE until setBodyType is called.
     */
    public static FragmentAbs checkEditableImage() {
        return new FragmentAbs();
    }

    /**
     * Adapter positions are shifted by one against this list: position 0 means no overlay, and
     * position p uses items.get(p - 1).
     */
    private ArrayList<BeautyItem> items = new ArrayList<>();


    public static enum BodyType {MALE, FEMALE, PECS, FEMALE_BREAST};

    private BodyType bodyType = BodyType.MALE;

    /**
     * Read only in applyLayoutSizes, so a call made after the view is built does not change the
     * list already shown.
     */
    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    @Override
    protected void init() {
        undoRedoVisible = true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_abs;
    }

    @Override
    protected void applyLayoutSizes(View v) {
        super.applyLayoutSizes(v);

        // Defaults to true, so the guide shows until something writes false under this key.
        guideEnabled = getPref().getBoolean("is_enable_abs_guide", true);
        undoRedoLayout = null;
        resetButton = null;
        rootLayout = v.findViewById(R.id.content);

        absList = v.findViewById(R.id.list_abs);
        bottomSpace = v.findViewById(R.id.space_bottom);
        editMenuLayout = v.findViewById(R.id.layout_edit_menu);
        editLayout = v.findViewById(R.id.layout_edit);
        adjustLayout = v.findViewById(R.id.layout_adjust);
        adjustLayout.setOnClickListener(v1 -> {
            // Consumes clicks on the adjust panel
        });

        closeButton = v.findViewById(R.id.btn_edit_close);
        // Closes the innermost open panel first: the adjust panel if it is showing, otherwise the
        // edit panel.
        closeButton.setOnClickListener(v1 -> {
            if (adjustLayout.getVisibility() == View.VISIBLE) {
                setAdjustPanelVisible(false);
            } else {
                setEditPanelVisible(false);
            }
        });
        editModeButton = v.findViewById(R.id.btn_edit_mode);
        // switchMode returns the mode now active, and setEditModeIcon turns that into the button's
        // icon and label.
        editModeButton.setOnClickListener(v1 -> {
            if (controller != null) {
                setEditModeIcon(controller.switchMode());
            }
        });
        adjustButton = v.findViewById(R.id.btn_edit_adjust);
        adjustButton.setOnClickListener(v1 -> setAdjustPanelVisible(true));
        directOpacityButton = v.findViewById(R.id.btn_direct_opacity);
        // Makes sure the edit panel is open, then toggles the adjust panel, so a second tap hides
        // the sliders but leaves the edit panel up.
        directOpacityButton.setOnClickListener(v1 -> {
            if (editLayout.getVisibility() != View.VISIBLE) {
                setEditPanelVisible(true);
            }

            setAdjustPanelVisible(adjustLayout.getVisibility() != View.VISIBLE);
        });

        editModeText = v.findViewById(R.id.tv_edit_mode);
        editModeIcon = v.findViewById(R.id.iv_edit_mode);
        opacitySeekBar = v.findViewById(R.id.sb_opacity);
        opacitySeekBar.setOnSeekBarChangeListener(this);
        saturationSeekBar = v.findViewById(R.id.sb_saturation);
        saturationSeekBar.setOnSeekBarChangeListener(this);

        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);

        // Sizes from Dimens and CameraConfig are applied through a cloned ConstraintSet; the edit
        // panel's height is bottomMenuCenterY plus the bottom space height, which sets how far
        // showEditPanel slides it.
        set.constrainHeight(absList.getId(), Dimens.thumbListHeight);
        set.constrainHeight(bottomSpace.getId(), Dimens.bottomSpaceHeight);
        set.constrainHeight(editLayout.getId(), CameraConfig.bottomMenuCenterY + Dimens.bottomSpaceHeight);

        set.applyTo(rootLayout);

        controller = v.findViewById(R.id.controller);
        // Passes the base fragment's image size and bitmap, plus this fragment, to the controller
        // before any overlay is selected.
        controller.setup(imageSize, bitmap, this);

        // Each body type adds ten pairs of thumbnail and full image resources; if the guide is on,
        // it also sets a className suffix and posts that type's guide. Only FEMALE_BREAST uses its
        // own guide text; the other three share guide_abs.
        switch (bodyType) {
            case MALE:

                items.add(new BeautyItem(R.drawable.thumb_abs_male_01, R.drawable.abs_male_01));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_02, R.drawable.abs_male_02));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_03, R.drawable.abs_male_03));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_04, R.drawable.abs_male_04));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_05, R.drawable.abs_male_05));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_06, R.drawable.abs_male_06));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_07, R.drawable.abs_male_07));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_08, R.drawable.abs_male_08));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_09, R.drawable.abs_male_09));
                items.add(new BeautyItem(R.drawable.thumb_abs_male_10, R.drawable.abs_male_10));

                if (guideEnabled) {
                    // The suffix gives each body type its own className value, so guide handling
                    // keyed on it is kept apart per type.
                    className = getClass().getSimpleName() + "male";
                    postFragmentEvent(R.raw.guide_abs_male, R.string.guide_abs);
                }
                break;

            case FEMALE:

                items.add(new BeautyItem(R.drawable.thumb_abs_female_01, R.drawable.abs_female_01));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_02, R.drawable.abs_female_02));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_03, R.drawable.abs_female_03));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_04, R.drawable.abs_female_04));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_05, R.drawable.abs_female_05));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_06, R.drawable.abs_female_06));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_07, R.drawable.abs_female_07));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_08, R.drawable.abs_female_08));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_09, R.drawable.abs_female_09));
                items.add(new BeautyItem(R.drawable.thumb_abs_female_10, R.drawable.abs_female_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() + "female";
                    postFragmentEvent(R.raw.guide_abs_female, R.string.guide_abs);
                }
                break;

            case PECS:
                items.add(new BeautyItem(R.drawable.thumb_chest_01, R.drawable.chest_01));
                items.add(new BeautyItem(R.drawable.thumb_chest_02, R.drawable.chest_02));
                items.add(new BeautyItem(R.drawable.thumb_chest_03, R.drawable.chest_03));
                items.add(new BeautyItem(R.drawable.thumb_chest_04, R.drawable.chest_04));
                items.add(new BeautyItem(R.drawable.thumb_chest_05, R.drawable.chest_05));
                items.add(new BeautyItem(R.drawable.thumb_chest_06, R.drawable.chest_06));
                items.add(new BeautyItem(R.drawable.thumb_chest_07, R.drawable.chest_07));
                items.add(new BeautyItem(R.drawable.thumb_chest_08, R.drawable.chest_08));
                items.add(new BeautyItem(R.drawable.thumb_chest_09, R.drawable.chest_09));
                items.add(new BeautyItem(R.drawable.thumb_chest_10, R.drawable.chest_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() +  "chest";
                    postFragmentEvent(R.raw.guide_chest, R.string.guide_abs);
                }
                break;

            case FEMALE_BREAST:

                items.add(new BeautyItem(R.drawable.thumb_breast_01, R.drawable.breast_01));
                items.add(new BeautyItem(R.drawable.thumb_breast_02, R.drawable.breast_02));
                items.add(new BeautyItem(R.drawable.thumb_breast_03, R.drawable.breast_03));
                items.add(new BeautyItem(R.drawable.thumb_breast_04, R.drawable.breast_04));
                items.add(new BeautyItem(R.drawable.thumb_breast_05, R.drawable.breast_05));
                items.add(new BeautyItem(R.drawable.thumb_breast_06, R.drawable.breast_06));
                items.add(new BeautyItem(R.drawable.thumb_breast_07, R.drawable.breast_07));
                items.add(new BeautyItem(R.drawable.thumb_breast_08, R.drawable.breast_08));
                items.add(new BeautyItem(R.drawable.thumb_breast_09, R.drawable.breast_09));
                items.add(new BeautyItem(R.drawable.thumb_breast_10, R.drawable.breast_10));

                if (guideEnabled) {
                    className = getClass().getSimpleName() +  "female_breast";
                    postFragmentEvent(R.raw.guide_female_breast, R.string.guide_female_breast);
                }
                break;
        }

        downloadLayout = v.findViewById(R.id.ly_download);
        // With the guide off, -1 is posted for both resources in place of a guide.
        if (!guideEnabled) postFragmentEvent( -1, -1);
        // The body type name goes to the adapter and is the same prefix onLockedItemClicked uses
        // for the unlock preference key, so the lock state is kept per body type.
        adapter = new BeautyAdapter(getContext(), items, bodyType.name(),this);
        absList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        absList.setAdapter(adapter);


        originalButton.setOnTouchListener(originalTouchListener);

        // Closes any open panels before toggling move mode, so no panel stays over the image while
        // it is being moved; the direct opacity button is hidden for the whole time move mode is
        // on.
        moveButton.setOnClickListener(v1 -> {
            if (adjustLayout.getVisibility() == View.VISIBLE) {
                setAdjustPanelVisible(false);
            }

            if (editLayout.getVisibility() == View.VISIBLE) {
                setEditPanelVisible(false);
            }

            if (controller != null) {
                toggleMoveMode();
                controller.setMoving(moveMode);
                if (directOpacityButton != null) {
                    directOpacityButton.setVisibility(moveMode ? View.GONE : View.VISIBLE);
                }
            }
        });

        backEnabled = true;
    }

    /**
     * Shows the unedited image while the original button is held and restores the edit on release
     * or cancel. inputLocked stays true while it is held, and processBitmap returns null during
     * that time.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while exiting lets the touch pass on without showing the original.
            if (exiting) return false;

            if (v.getId() == R.id.btn_original) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:

                        inputLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        controller.setShowOriginal(true);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        inputLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        controller.setShowOriginal(false);
                        break;
                }
                // Runs on every event for this button, including moves, and reports the current
                // lock state each time.
                notifyEditFragment(inputLocked);
            }

            // Returning true claims the gesture, so this listener also receives the UP or CANCEL
            // event that ends the preview.
            return true;
        }
    };

    /**
     * The panel animators are local to each show and hide call and are never stored in fields, so
     * there is nothing here to clear.
     */
    @Override
    protected void clearAnimators() {

    }

    @Override
    protected void setExitingState(boolean exiting) {this.exiting = exiting;}

    /**
     * Back is handled in this order: an active download fragment, the adjust panel, the edit
     * panel, then move mode, and only after that the base class. During a download the press is
     * consumed and does nothing.
     */
    @Override
    public boolean onBackPressed() {
        if (getDownloadFragment() != null) {
            if (getDownloadFragment().isDownloading()) {
                return  true;
            } else {
                getDownloadFragment().remove();
                return true;
            }
        }
        else if (adjustLayout.getVisibility() == View.VISIBLE) {
            setAdjustPanelVisible(false);
            return true;
        } else if (editLayout.getVisibility() == View.VISIBLE) {
            setEditPanelVisible(false);
            return true;
        }

        // With backEnabled false, any press that got past the panels is consumed here.
        if (!backEnabled) return true;

        // Leaving move mode this way undoes the same three things the move button sets: the mode
        // flag, the controller's moving state and the hidden opacity button.
        if (moveMode) {
            toggleMoveMode();
            if (controller != null) controller.setMoving(false);
            if (directOpacityButton != null) directOpacityButton.setVisibility(View.VISIBLE);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    // BeautyAdapterListener
    @Override
    public boolean onItemSelected(int position) {
        // Returning false refuses the selection while move mode is on, so the adapter can tell the
        // tap was ignored.
        if (moveMode) return false;

        if (directOpacityButton != null) {
            // Position 0 hides the opacity button and sends -1 to the controller for no overlay;
            // for example, position 3 selects items.get(2), the third pair's full image.
            directOpacityButton.setVisibility(position <= 0 ? View.GONE : View.VISIBLE);
        }

        if (controller != null) {
            controller.setResource(position <= 0 ? -1 : items.get(position - 1).getImageRes());
        }

        return true;
    }

    @Override
    public void onSelectedItemClicked() {
        // A second tap on the selected item opens the edit panel, unless move mode is on.
        if (moveMode) return;

        setEditPanelVisible(true);
    }

    @Override
    public void onLockedItemClicked(int position) {
        // Brought to front so the download fragment placed in this container draws above the list
        // and panels.
        downloadLayout.bringToFront();

        // The same position-minus-one mapping picks the locked item's thumbnail to show in the
        // download screen.
        DownloadWithAdFragment fragment = DownloadWithAdFragment.newFragment(items.get(position - 1).getThumbRes(),"place_edit_abs_sticker_download");
        fragment.setDownloadCompleteListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (adapter != null) {
                    // Writes false under a key such as "MALElock3" for body type MALE and position
                    // 3, so the item stays unlocked the next time it is shown.
                    if (getContext() != null)
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(bodyType.name() + "lock" + position, false).apply();
                    adapter.unlockItem(position);
                    adapter.notifyDataSetChanged();
                    // Selects the newly unlocked item straight away; in move mode onItemSelected
                    // refuses it and nothing is applied.
                    onItemSelected(position);
                }
            }
        });

        // The class name tag is what getDownloadFragment looks up, and onBackPressed relies on it
        // to find or remove this fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.ly_download, fragment, DownloadWithAdFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    private DownloadWithAdFragment getDownloadFragment() {
        return (DownloadWithAdFragment) getChildFragmentManager().findFragmentByTag(DownloadWithAdFragment.class.getSimpleName());
    }

    /**
     * A GONE view has no size, so it is switched to INVISIBLE to get laid out, and the slide is
     * posted to run after layout, when getHeight is no longer zero.
     */
    private void setEditPanelVisible(boolean visible) {
        if (visible) {
            if (editLayout.getVisibility() == View.GONE) {
                editLayout.setVisibility(View.INVISIBLE);
            }
            rootLayout.bringChildToFront(editLayout);
            editLayout.post(this::showEditPanel);
        } else {
            editLayout.post(this::hideEditPanel);
        }
    }

    private void showEditPanel() {
        editLayout.setVisibility(View.VISIBLE);

        // Slides from the current offset up by the panel's own height; with a height of 400 the
        // translation goes from 0 to -400 over 300 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(editLayout.getTranslationY(), -editLayout.getHeight());
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> updateEditPanelShow(set, animation));

        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Runs on each animation frame, reusing one ConstraintSet: it clones the root's current
     * constraints, sets the panel's translation and applies the set again.
     */
    private void updateEditPanelShow(ConstraintSet set, ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();

        set.clone(rootLayout);
        set.setTranslationY(editLayout.getId(), value);
        set.applyTo(rootLayout);
    }

    private void hideEditPanel() {
        // Slides back to offset 0, then leaves the panel INVISIBLE rather than GONE, so it keeps
        // its measured height for the next show.
        ValueAnimator animator = ValueAnimator.ofFloat(editLayout.getTranslationY(), 0);
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> updateEditPanelHide(set, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (editLayout != null) {
                    editLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void updateEditPanelHide(ConstraintSet set, ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();

        set.clone(rootLayout);
        set.setTranslationY(editLayout.getId(), value);
        set.applyTo(rootLayout);
    }

    /**
     * The controller's selection is reset each time the adjust panel opens or closes.
     */
    private void setAdjustPanelVisible(boolean visible) {
        if (controller != null) {
            controller.resetSelection();
        }

        if (visible) {
            if (adjustLayout.getVisibility() == View.GONE) {
                adjustLayout.setVisibility(View.INVISIBLE);
            }
            adjustLayout.post(this::showAdjustPanel);
        } else {
            adjustLayout.post(this::hideAdjustPanel);
        }
    }

    private void showAdjustPanel() {
        // The panel is first placed one full height below its resting spot, so the slide starts
        // from a hidden position; a 200-pixel panel moves from 200 to 0.
        adjustLayout.setTranslationY(adjustLayout.getHeight());
        adjustLayout.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), 0);
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> updateAdjustPanelShow(set, animation));

        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Adjust panel constraints live in editMenuLayout, not the root layout, so that parent's set
     * is cloned and applied on each frame.
     */
    private void updateAdjustPanelShow(ConstraintSet set, ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();

        set.clone(editMenuLayout);
        set.setTranslationY(adjustLayout.getId(), value);
        set.applyTo(editMenuLayout);
    }

    private void hideAdjustPanel() {
        // Slides down by its own height, then becomes INVISIBLE at the end, which is the starting
        // state showAdjustPanel expects.
        ValueAnimator animator = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), adjustLayout.getHeight());
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> updateAdjustPanelHide(set, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (adjustLayout != null) {
                    adjustLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void updateAdjustPanelHide(ConstraintSet set, ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();

        set.clone(editMenuLayout);
        set.setTranslationY(adjustLayout.getId(), value);
        set.applyTo(editMenuLayout);
    }

    /**
     * The icon and label name the mode a tap would switch to: while STRETCH is active they show
     * reshape, and in any other mode they show stretch.
     */
    private void setEditModeIcon(ControllerView.ControllerMode mode) {
        editModeIcon.setImageResource(mode == ControllerView.ControllerMode.STRETCH
                ? R.drawable.edit_btn_reshape
                : R.drawable.edit_btn_stretch);

        editModeText.setText(getString(mode == ControllerView.ControllerMode.STRETCH
                ? R.string.abs_edit_reshape
                : R.string.abs_edit_stretch));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_opacity:
                if (controller != null) {
                    controller.setAbsAlpha(progress);
                }
                break;

            case R.id.sb_saturation:
                if (controller != null) {
                    controller.setAbsSatu(progress);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onEditStarted() {
        autoHide = true;
        showButtons(true);
    }

    /**
     * Returns null, not a Single, while the original is held or the progress bar is showing, so
     * callers must check for null. Otherwise the controller renders onto the given bitmap on the
     * IO scheduler and the result is delivered on the main thread; a null or recycled result
     * becomes an error instead of a success.
     */
    public Single<Bitmap> processBitmap(Bitmap b) {
        if (inputLocked) return null;
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) return null;

        return Single.<Bitmap>create(e -> {
            Bitmap bitmap = controller.applyToBitmap(b);
            if (bitmap != null && !bitmap.isRecycled()) {
                e.onSuccess(bitmap);
            } else {
                e.onError(new Throwable("Bitmap is " + (bitmap == null ? "null" : "recycled")));
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

}
