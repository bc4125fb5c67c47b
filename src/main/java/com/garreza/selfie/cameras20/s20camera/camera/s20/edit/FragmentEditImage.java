/*
 * Keeps one working bitmap of the photo, with its longest side at most 2048, next to the original
 * and a short undo list, and lets one tool at a time change it. Full-screen tools and the filter
 * strip go into ly_edit_tool through openTool; the adjust, stamp and sticker panels go into
 * ly_edit_panel. On apply, either this class renders the change itself (adjust values, stamp,
 * filter, stickers) or the tool returns a Single that yields the new bitmap, and pushResult makes
 * that result current and keeps the old one for undo. refreshImage redraws the image view from the
 * working bitmap plus whatever the open panel previews. setWorkBitmap mirrors the current bitmap
 * into CameraConfig.lastBitmap, which tools read, and bitmaps are recycled by hand, so history and
 * preview recycling first compares identity with originalBitmap, workBitmap or previewBitmap.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraUtils;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.FragmentAutoBeauty;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.FragmentBlur;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.FragmentDarkCircle;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.FragmentEye;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.FragmentFaceLift;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.FragmentNose;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.FragmentSmile;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body.FragmentAbs;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body.FragmentBreast;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body.FragmentPelvis;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body.FragmentSkintone;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body.FragmentSpring;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body.FragmentWaist;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.FragmentLogo;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.sticker.FragmentStickerEdit;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManagerFactory;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterEngine;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui.FilterFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.AlbumEventBus;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.IconItem;
import com.jpbrothers.android.engine.view.ImageEditView;
import com.jpbrothers.android.sticker.base.StickerCallback;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The image editor host. It shows the photo being edited with a tool menu; each tool opens as a
 * child fragment over the photo and its result replaces the working bitmap when applied. Undo
 * steps back through applied results, the compare button shows the photo as opened, and leaving
 * with unsaved edits asks for confirmation. Save writes a JPEG to the camera folder and hands its
 * uri to the host's UriListener (or, without one, shows its own save and share screens).
 */
public class FragmentEditImage extends EditFragment {

    /**
     * Reports move-mode changes of a tool (true = moving).
     */
    public interface ToggleListener {
        void onToggled(boolean moving);
    }

    /**
     * Guide event a tool posts on the EventBus: its class name, a guide animation and a guide text.
     */
    public static class LabelRange {
        private final String className;
        private final int rawRes;
        /**
         * strRes is the only value the editor reads from the event; showGuide ignores events whose
         * strRes is 0.
         */
        private final int strRes;

        public LabelRange(String className, int rawRes, int strRes) {
            this.className = className;
            this.rawRes = rawRes;
            this.strRes = strRes;
        }

        public int getStrRes() {
            return strRes;
        }
    }

    /**
     * TAG_TOOL tags what openTool puts in ly_edit_tool (including the filter strip); TAG_PANEL
     * tags the adjust, stamp and sticker panels in ly_edit_panel.
     */
    public static final String TAG_TOOL = "TAG_EDIT_TOOL";
    public static final String TAG_PANEL = "TAG_EDIT_PANEL";
    /**
     * TAG_SAVE and TAG_SHARE let onBackPressed and removeChild find the editor's own save and
     * share screens among its child fragments.
     */
    private static final String TAG_SAVE = "TAG_EDIT_SAVE";
    private static final String TAG_SHARE = "TAG_EDIT_SHARE";
    /**
     * Longest side of the working bitmap.
     */
    private static final int MAX_SIZE = 2048;
    /**
     * pushResult keeps at most five earlier bitmaps; the sixth push drops the oldest entry and
     * recycles it unless it is originalBitmap.
     */
    private static final int MAX_UNDO = 5;

    /**
     * Adjust slider order: brightness, contrast, vibrance, white balance, saturation, noise,
     * vignette.
     */
    private static final int ADJUST_COUNT = 7;

    /**
     * Set through decodeEditImage; when it is null, save shows the editor's own save or share
     * screen instead of reporting the uri.
     */
    private UriListener uriListener;
    private boolean allowEditing = true;
    private float scaleFactor = 1f;
    /**
     * Holds a uri given before the fragment had a context; init reads it once and clears it.
     */
    private Uri pendingUri;

    /**
     * The photo as opened, or as last saved (save makes the working bitmap the original); the
     * compare button shows it, and the undo, history and push paths skip it when recycling.
     */
    private Bitmap originalBitmap;
    /**
     * The current result shown and saved; setWorkBitmap also copies the reference into
     * CameraConfig.lastBitmap.
     */
    private Bitmap workBitmap;
    /**
     * Oldest step at index 0, newest at the end; undo takes from the end and pushResult drops from
     * the front.
     */
    private final ArrayList<Bitmap> undoStack = new ArrayList<>();
    /**
     * One value per adjust slider, indexed as in adjustIndex; all zero means no adjustment, and
     * the array is reset whenever the adjust panel opens, applies or closes.
     */
    private final int[] adjustValues = new int[ADJUST_COUNT];
    /**
     * The stamp picked in the stamp panel; only refreshImage (as a preview) and applyTool (on
     * apply) draw it.
     */
    private Drawable stampDrawable;
    private CandyFilter editFilter;
    /**
     * Reduced copy used as the source for adjust and filter previews; scaledPreview returns
     * workBitmap itself for small photos, so any recycling of previewBitmap first checks that it
     * is not workBitmap.
     */
    private Bitmap previewBitmap;

    private ImageView imageView;
    private ImageEditView rotateView;
    private View topLayout;
    private View menuLayout;
    private View applyLayout;
    private View applyButton;
    private View undoButton;
    private View saveButton;
    private View shareButton;
    private ProgressBar progressBar;
    private TextView guideText;
    private FrameLayout stickerLayout;

    /**
     * At most one tool is open; while it is non-null the menu buttons, undo and save do nothing.
     */
    private Fragment currentTool;
    /**
     * Set by onExitConfirmed so the next back press skips the unsaved-edit dialog; cleared when
     * the editor closes or is shown again.
     */
    private boolean exitConfirmed;
    /**
     * True only during save; onClickView ignores every click meanwhile.
     */
    private boolean saving;
    private boolean saved;
    /**
     * The file shareTo sends; set by each successful save.
     */
    private File lastSavedFile;
    /**
     * -1 means no tool was requested; openNavigationTool uses the value once and resets it.
     */
    private int navigation = -1;
    private String navFunction;
    /**
     * Holds the guide subscription and any pending tool apply; cleared in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_edit_image;
    }

    /**
     * Only stores the listener that save reports to; nothing is decoded here.
     */
    public void decodeEditImage(UriListener listener) {
        this.uriListener = listener;
    }

    /**
     * false when another app asked for the edit: a save then becomes that app's result.
     */
    public void setAllowEditing(boolean allowEditing) {
        this.allowEditing = allowEditing;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Hands over the photo to edit. A copy is kept, since tools recycle the bitmaps they are
     * given.
     */
    public void setEditBitmap(Bitmap bitmap) {
        // A null or recycled bitmap is ignored and the editor keeps its current photo.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // The open tool was given the previous working bitmap, so it is removed before the history
        // of that photo is dropped.
        if (currentTool != null) {
            closeTool();
        }
        // Runs while originalBitmap still refers to the previous photo, so clearHistory skips that
        // bitmap and recycles the other undo entries.
        clearHistory();
        // The caller's bitmap is copied first because fitBitmap recycles its input when it scales;
        // e.g. a 4000x3000 copy becomes 2048x1536 (scale 0.512) and only the copy is recycled.
        originalBitmap = fitBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        // The working bitmap is a second copy, so changes and recycling of working bitmaps leave
        // originalBitmap intact for the compare button.
        setWorkBitmap(originalBitmap.copy(Bitmap.Config.ARGB_8888, true));
        // If the layout is already done the requested tool opens now; otherwise onLayoutComplete
        // opens it later.
        if (mIsLayoutComplete) {
            openNavigationTool();
        }
    }

    /**
     * Opens the photo at the uri. Before the fragment is attached the uri is only kept and read
     * when the view is made; true then means a uri was given.
     */
    public boolean setImage(Uri uri) {
        if (uri == null) {
            return false;
        }
        // Before attach there is no content resolver to read with, so the uri waits for init.
        if (getContext() == null) {
            pendingUri = uri;
            return true;
        }
        // decodeUri returns null when the stream cannot be opened or decoded, and that is reported
        // as false.
        Bitmap bitmap = decodeUri(getContext(), uri);
        if (bitmap == null) {
            return false;
        }
        setEditBitmap(bitmap);
        // setEditBitmap made its own copies, so the decoded bitmap is no longer needed.
        bitmap.recycle();
        return true;
    }

    /**
     * True while the editor is on screen.
     */
    public boolean isReady() {
        return isAdded() && !isHidden();
    }

    /**
     * True once this editor has written a photo to the album, so the host reloads its list.
     */
    public boolean isGuideShowing() {
        return saved;
    }

    /**
     * Turns the editor buttons to the device rotation over 250 ms and forwards the angle to an
     * open beauty or adjust tool so its controls turn with them.
     */
    public void setRotation(float rotation) {
        View[] buttons = {undoButton, saveButton, shareButton, applyButton};
        for (View v : buttons) {
            if (v != null) {
                v.animate().setDuration(250).rotation(rotation);
            }
        }
        if (currentTool instanceof JPBeautyFragment) {
            ((JPBeautyFragment) currentTool).applyRotation(rotation, 250);
        } else if (currentTool instanceof FragmentAdjust) {
            ((FragmentAdjust) currentTool).onRotationChanged(rotation, 250);
        }
    }

    /**
     * Frees the preview bitmaps; the working bitmap stays for a later save.
     */
    public void releaseGpuView() {
        // Clears the view first so it no longer draws a bitmap that is about to be recycled.
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        if (previewBitmap != null && previewBitmap != workBitmap && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
    }

    /**
     * The album moved to another photo: drops the edits of the previous one.
     */
    public void clearGpuView() {
        // Closes any open tool, drops the undo list, the chosen stamp and the adjust values, but
        // keeps the working and original bitmaps.
        if (currentTool != null) {
            closeTool();
        }
        clearHistory();
        stampDrawable = null;
        resetAdjust();
    }

    /**
     * Drops the chosen date stamp.
     */
    public void clearLogo() {
        stampDrawable = null;
        refreshImage();
    }

    /**
     * Tools hide the editor's controls while the user draws.
     */
    public void setControlsVisible(boolean visible) {
        // Only while a tool is open: without one the apply bar is hidden by showMenu and must stay
        // hidden.
        if (applyLayout != null && currentTool != null) {
            applyLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Tools pass their input lock (true while the original is held): apply is off meanwhile.
     */
    public void setSaveEnabled(boolean inputLocked) {
        // Despite the name it controls the apply button; closeTool calls it with false to make
        // apply usable again for the next tool.
        if (applyButton != null) {
            applyButton.setEnabled(!inputLocked);
            applyButton.setAlpha(inputLocked ? 0.4f : 1f);
        }
    }

    /**
     * Shows the progress bar and disables apply while a tool's Single is running, so apply cannot
     * start twice.
     */
    public void setProcessing(boolean processing) {
        if (progressBar != null) {
            progressBar.setVisibility(processing ? View.VISIBLE : View.GONE);
        }
        if (applyButton != null) {
            applyButton.setEnabled(!processing);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // navigation and navFunction come from the arguments; openNavigationTool turns them
            // into a menu click once the view and photo exist.
            navigation = args.getInt("navigation", -1);
            navFunction = args.getString("navFunction");
        }
    }

    @Override
    protected void findViews(View parent) {
        imageView = (ImageView) parent.findViewById(R.id.iv_edit_image);
        rotateView = (ImageEditView) parent.findViewById(R.id.iv_edit_rotate);
        topLayout = parent.findViewById(R.id.layout_edit_top);
        menuLayout = parent.findViewById(R.id.layout_edit_menu);
        applyLayout = parent.findViewById(R.id.layout_edit_apply);
        applyButton = parent.findViewById(R.id.btn_edit_apply);
        undoButton = parent.findViewById(R.id.btn_edit_undo);
        saveButton = parent.findViewById(R.id.btn_edit_save);
        shareButton = parent.findViewById(R.id.btn_edit_share);
        progressBar = (ProgressBar) parent.findViewById(R.id.pb_edit);
        guideText = (TextView) parent.findViewById(R.id.tv_edit_guide);
        stickerLayout = (FrameLayout) parent.findViewById(R.id.ly_edit_sticker);

        // Back, undo, save, share, apply, cancel and every tool button share onClickView.
        int[] clickIds = {R.id.btn_edit_back, R.id.btn_edit_undo, R.id.btn_edit_save, R.id.btn_edit_share,
                R.id.btn_edit_apply, R.id.btn_edit_cancel,
                R.id.btn_menu_adjust, R.id.btn_menu_crop, R.id.btn_menu_rotate, R.id.btn_menu_tilt,
                R.id.btn_menu_mosaic, R.id.btn_menu_stamp, R.id.btn_menu_sticker, R.id.btn_menu_filter,
                R.id.btn_menu_auto_beauty, R.id.btn_menu_facelift, R.id.btn_menu_eye, R.id.btn_menu_nose,
                R.id.btn_menu_smile, R.id.btn_menu_dark_circle, R.id.btn_menu_blur,
                R.id.btn_menu_abs, R.id.btn_menu_waist, R.id.btn_menu_breast, R.id.btn_menu_pelvis,
                R.id.btn_menu_skintone, R.id.btn_menu_spring};
        // Buttons missing from the layout are skipped by the null check.
        for (int id : clickIds) {
            View v = parent.findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        // The compare button uses a touch listener rather than a click so the original shows only
        // while it is held down.
        parent.findViewById(R.id.btn_edit_compare).setOnTouchListener(compareTouchListener);
    }

    @Override
    protected void init() {
        // The tools size their image area from the screen size.
        if (CameraConfig.screenSize == null || CameraConfig.screenSize.x <= 0 || CameraConfig.screenSize.y <= 0) {
            // The screen size is worked out here only when CameraConfig has none yet.
            ScreenLayoutManager.getInstance(getContext()).updateLayout(false);
        }
        // Guide events from tools arrive through showGuide until onDestroy clears the
        // subscription.
        disposables.add(EventBus.getInstance().subscribe(LabelRange.class, this::showGuide));
        // The uri is cleared before setImage so it is read only once; if it cannot be decoded the
        // whole activity finishes.
        if (pendingUri != null) {
            Uri uri = pendingUri;
            pendingUri = null;
            if (!setImage(uri) && getActivity() != null) {
                getActivity().finish();
                return;
            }
        }
        // Without a photo from a uri, the bitmap last left in CameraConfig becomes the photo to
        // edit.
        if (workBitmap == null && CameraConfig.lastBitmap != null && !CameraConfig.lastBitmap.isRecycled()) {
            setEditBitmap(CameraConfig.lastBitmap);
        }
        // Draws the photo, sets the undo button state and shows the menu, since no tool is open
        // yet.
        refreshImage();
        updateButtons();
        showMenu(true);
    }

    @Override
    protected void onLayoutComplete() {
        // Second chance to open the requested tool, for when the photo arrived before the layout
        // was done.
        openNavigationTool();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again: the exit confirmation starts over, and the image is redrawn because
        // releaseGpuView may have cleared the view while it was hidden.
        if (!hidden) {
            exitConfirmed = false;
            refreshImage();
            updateButtons();
        }
    }

    @Override
    public void onDestroy() {
        // Disposes the guide subscription and stops any running tool apply from calling back into
        // a destroyed fragment.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Opens the tool the host asked for ("navigation" ids as in home.ItemIds, or "navFunction"),
     * once the view and the photo are there (the album hands the photo over when it is decoded).
     */
    private void openNavigationTool() {
        // Without a view or a photo the request stays stored, so a later call from setEditBitmap
        // or onLayoutComplete still opens it.
        if (root == null || workBitmap == null) {
            return;
        }
        // The stored value is cleared before use so the tool opens only once.
        int nav = navigation;
        navigation = -1;
        // navFunction wins over navigation, e.g. "nav_body_edit" gives 118, which opens the spring
        // tool.
        if ("nav_face_edit".equals(navFunction)) {
            nav = 101;
        } else if ("nav_body_edit".equals(navFunction)) {
            nav = 118;
        } else if (navFunction != null && navFunction.startsWith("nav_filter")) {
            nav = 200;
        }
        navFunction = null;
        int id = 0;
        // Values not listed leave id at 0 and no tool opens.
        switch (nav) {
            case 101: id = R.id.btn_menu_auto_beauty; break;
            case 102: id = R.id.btn_menu_facelift; break;
            case 103: id = R.id.btn_menu_eye; break;
            case 104: id = R.id.btn_menu_nose; break;
            case 105: id = R.id.btn_menu_smile; break;
            case 106: id = R.id.btn_menu_dark_circle; break;
            case 107: id = R.id.btn_menu_blur; break;
            case 113: id = R.id.btn_menu_abs; break;
            case 114: id = R.id.btn_menu_waist; break;
            case 115: id = R.id.btn_menu_breast; break;
            case 116: id = R.id.btn_menu_pelvis; break;
            case 117: id = R.id.btn_menu_skintone; break;
            case 118: id = R.id.btn_menu_spring; break;
            case 200: // the filter editor; 201: the same, after the home banner filter was unlocked
            case 201: id = R.id.btn_menu_filter; break;
        }
        if (id != 0) {
            // Goes through onClickView so the same guards hold as for a real tap.
            onClickView(root.findViewById(id));
        }
    }

    @Override
    protected void onClickView(View v) {
        // Clicks arriving during a save are dropped.
        if (v == null || saving) {
            return;
        }
        int id = v.getId();
        // The control buttons work whether or not a tool is open; only the tool buttons below need
        // the menu state.
        if (id == R.id.btn_edit_back) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return;
        } else if (id == R.id.btn_edit_undo) {
            undo();
            return;
        } else if (id == R.id.btn_edit_save) {
            save(false);
            return;
        } else if (id == R.id.btn_edit_share) {
            save(true);
            return;
        } else if (id == R.id.btn_edit_apply) {
            applyTool();
            return;
        } else if (id == R.id.btn_edit_cancel) {
            closeTool();
            return;
        }
        // Tool buttons need a usable photo and no open tool, so two tools are never open together.
        if (workBitmap == null || workBitmap.isRecycled() || currentTool != null) {
            return;
        }
        if (id == R.id.btn_menu_adjust) {
            openAdjust();
        } else if (id == R.id.btn_menu_crop) {
            // Crop is the only tool given the working bitmap at construction; the others read it
            // from CameraConfig.lastBitmap, which openTool sets.
            openTool(FragmentCrop.newInstance(workBitmap));
        } else if (id == R.id.btn_menu_rotate) {
            openRotate();
        } else if (id == R.id.btn_menu_tilt) {
            openTool(FragmentTilt.newInstance());
        } else if (id == R.id.btn_menu_mosaic) {
            openTool(FragmentMosaic.newInstance());
        } else if (id == R.id.btn_menu_stamp) {
            openStamp();
        } else if (id == R.id.btn_menu_sticker) {
            openSticker();
        } else if (id == R.id.btn_menu_filter) {
            openFilter();
        } else if (id == R.id.btn_menu_auto_beauty) {
            // If one of these factories returns null, openTool ignores it and the menu stays as it
            // is.
            openTool(FragmentAutoBeauty.verifyEditableImage());
        } else if (id == R.id.btn_menu_facelift) {
            openTool(FragmentFaceLift.verifyEditableImage());
        } else if (id == R.id.btn_menu_eye) {
            openTool(FragmentEye.newInstance());
        } else if (id == R.id.btn_menu_nose) {
            openTool(FragmentNose.verifyEditableImage());
        } else if (id == R.id.btn_menu_smile) {
            openTool(FragmentSmile.verifyEditableImage());
        } else if (id == R.id.btn_menu_dark_circle) {
            openTool(FragmentDarkCircle.verifyEditableImage());
        } else if (id == R.id.btn_menu_blur) {
            openTool(FragmentBlur.verifyEditableImage());
        } else if (id == R.id.btn_menu_abs) {
            openTool(FragmentAbs.checkEditableImage());
        } else if (id == R.id.btn_menu_waist) {
            openTool(FragmentWaist.verifyEditableImage());
        } else if (id == R.id.btn_menu_breast) {
            openTool(FragmentBreast.newInstance());
        } else if (id == R.id.btn_menu_pelvis) {
            openTool(FragmentPelvis.newInstance());
        } else if (id == R.id.btn_menu_skintone) {
            openTool(FragmentSkintone.newInstance());
        } else if (id == R.id.btn_menu_spring) {
            openTool(FragmentSpring.newInstance());
        }
    }

    // ---- tools ----

    /**
     * Adds a full-screen tool over the photo. Tools read the photo from their bitmap and from
     * CameraConfig.lastBitmap.
     */
    private void openTool(Fragment tool) {
        // A null tool leaves the menu shown and nothing opens.
        if (tool == null) {
            return;
        }
        // Tools read the current photo from CameraConfig.lastBitmap, so it is set before the tool
        // is created in the container.
        CameraConfig.lastBitmap = workBitmap;
        if (tool instanceof JPBeautyFragment) {
            JPBeautyFragment beauty = (JPBeautyFragment) tool;
            // Beauty tools get the working bitmap directly; their load callback closes the tool,
            // and while the user moves the photo the apply bar hides.
            beauty.setBitmapInternal(workBitmap, false);
            beauty.setLoadCallback(this::closeTool);
            beauty.setToggleListener(moving -> setControlsVisible(!moving));
        }
        // currentTool is set before the synchronous commit, so callbacks that run during the
        // commit already see the tool as open.
        currentTool = tool;
        showMenu(false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ly_edit_tool, tool, TAG_TOOL)
                .commitNowAllowingStateLoss();
    }

    private void openAdjust() {
        // Each adjust session starts from zero on every slider.
        resetAdjust();
        // Previews run on a copy whose longest side is at most 1024, e.g. 2048x1536 becomes
        // 1024x768, a quarter of the pixels, so each slider move redraws faster.
        previewBitmap = scaledPreview(workBitmap);
        FragmentAdjust adjust = new FragmentAdjust();
        adjust.setListener2(new FragmentAdjust.AdjustListener() {
            @Override
            public void onSeekBarChanged(StartPointSeekBar bar, int value, boolean fromUser) {
                // Bars with unknown ids are ignored; each known change stores the value and
                // redraws the preview.
                int index = adjustIndex(bar.getId());
                if (index >= 0) {
                    adjustValues[index] = value;
                    refreshImage();
                }
            }

            @Override
            public void onClose() {
                // The panel can ask to close itself; nothing is applied then.
                if (currentTool != null) {
                    closeTool();
                }
            }

            @Override
            public void onHeightChanged(float height) {
            }
        });
        // The adjust panel bypasses openTool, so CameraConfig.lastBitmap is not set here;
        // setWorkBitmap already keeps it equal to the working bitmap.
        currentTool = adjust;
        showMenu(false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ly_edit_panel, adjust, TAG_PANEL)
                .commitNowAllowingStateLoss();
    }

    /**
     * Maps a slider id to its slot in adjustValues, in the order listed at ADJUST_COUNT; -1 for
     * any other id.
     */
    private static int adjustIndex(int id) {
        if (id == R.id.sb_brightness) return 0;
        if (id == R.id.sb_contrast) return 1;
        if (id == R.id.sb_vibrance) return 2;
        if (id == R.id.sb_white_balance) return 3;
        if (id == R.id.sb_saturation) return 4;
        if (id == R.id.sb_noise) return 5;
        if (id == R.id.sb_vinet) return 6;
        return -1;
    }

    private void openRotate() {
        FragmentRotate rotate = FragmentRotate.newInstance();
        if (rotateView != null) {
            // The rotate view takes over from the image view while the tool is open; closeTool
            // hides it and shows the image view again.
            rotateView.setImage(workBitmap);
            rotateView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
        }
        rotate.setEditor(rotateView, AlbumEventBus.getInstance());
        openTool(rotate);
    }

    private void openStamp() {
        FragmentLogo logo = new FragmentLogo();
        // The stamp panel gets the edit image path; picking a stamp only previews it until apply.
        logo.setLogoPath(CameraConfig.editImagePath);
        logo.setSelectionListener(drawable -> {
            stampDrawable = drawable;
            refreshImage();
        });
        // The instanceof check ignores dismiss calls after another tool has replaced the stamp
        // panel.
        logo.setDismissListener(() -> {
            if (currentTool instanceof FragmentLogo) {
                closeTool();
            }
        });
        currentTool = logo;
        showMenu(false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ly_edit_panel, logo, TAG_PANEL)
                .commitNowAllowingStateLoss();
        // The panel takes the "already stamped" state once its list exists.
        logo.setAttached(LogoManager.getInstance(getContext()).isTagged());
    }

    private void openSticker() {
        FragmentStickerEdit sticker = new FragmentStickerEdit();
        // The sticker layer is first placed over the photo, then its size is passed to the sticker
        // panel so stickers are placed in layer coordinates.
        if (stickerLayout != null) {
            fitStickerLayer();
            stickerLayout.setVisibility(View.VISIBLE);
            sticker.setStickerContainer(stickerLayout);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stickerLayout.getLayoutParams();
            sticker.setSize(lp.width, lp.height);
        }
        sticker.setListener(new StickerCallback() {
            @Override
            public void onApply() {
                // Callbacks from a sticker panel that is no longer the open tool are ignored.
                if (currentTool instanceof FragmentStickerEdit) {
                    applyTool();
                }
            }

            @Override
            public void onClose() {
                if (currentTool instanceof FragmentStickerEdit) {
                    closeTool();
                }
            }
        });
        currentTool = sticker;
        showMenu(false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ly_edit_panel, sticker, TAG_PANEL)
                .commitNowAllowingStateLoss();
    }

    /**
     * The camera's filter strip (half height) over the photo; the chosen filter is shown on a
     * preview and applied to the photo on apply.
     */
    private void openFilter() {
        Context context = getContext();
        // The filter packs are loaded before the manager is created; the preview copy is made as
        // for adjust.
        FilterEngine.loadPacks(context);
        previewBitmap = scaledPreview(workBitmap);
        CandyFilterManager manager = CandyFilterManagerFactory.Companion.create(getActivity(), new CandyFilterManager.FilterCallback() {
            @Override
            public void onFilterSelected(CandyFilter filter, int position) {
                // Selecting and previewing a filter both store it and redraw the preview; the
                // photo itself changes only on apply.
                editFilter = filter;
                refreshImage();
            }

            @Override
            public void onFilterPreview(CandyFilter filter, int position) {
                onFilterSelected(filter, position);
            }

            @Override
            public void onFilterStateChanged(int position, boolean is43) {
            }
        }, -1);
        // The filter strip goes through openTool, so it lands in ly_edit_tool under TAG_TOOL.
        openTool(FilterFragment.Companion.newInstance(manager, new FilterFragment.FilterCallback() {
            @Override
            public void onClose() {
                if (currentTool instanceof FilterFragment) {
                    closeTool();
                }
            }

            @Override
            public void onNoFilters() {
                // With no filters to show, the strip closes as if closed by the user.
                onClose();
            }

            @Override
            public void onRefresh() {
            }
        }));
        // editFilter was cleared by the last closeTool, so this shows the plain photo until a
        // filter is chosen.
        refreshImage();
    }

    /**
     * Puts the sticker layer exactly over the photo as the image view shows it (fit centre), so the
     * layer's width maps to the photo's width when the stickers are drawn into it.
     */
    private void fitStickerLayer() {
        // Before the image view is laid out the layer keeps its current layout params.
        if (imageView == null || workBitmap == null || imageView.getWidth() <= 0 || imageView.getHeight() <= 0) {
            return;
        }
        float vw = imageView.getWidth();
        float vh = imageView.getHeight();
        // Fit centre: for a 1080x1440 view and a 2048x1536 photo, scale is min(0.527, 0.9375),
        // giving 1080x810, so the layer is offset 0 horizontally and 315 vertically.
        float scale = Math.min(vw / workBitmap.getWidth(), vh / workBitmap.getHeight());
        int w = Math.round(workBitmap.getWidth() * scale);
        int h = Math.round(workBitmap.getHeight() * scale);
        // Top-left gravity makes the margins absolute offsets, and they include the image view's
        // own left and top so the layer matches it when both share a parent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, android.view.Gravity.TOP | android.view.Gravity.LEFT);
        lp.leftMargin = imageView.getLeft() + Math.round((vw - w) / 2f);
        lp.topMargin = imageView.getTop() + Math.round((vh - h) / 2f);
        stickerLayout.setLayoutParams(lp);
    }

    /**
     * Runs the open tool's save on the working bitmap; the result becomes the new working bitmap
     * and the previous one an undo step.
     */
    private void applyTool() {
        // Nothing is applied without an open tool or a photo.
        Fragment tool = currentTool;
        if (tool == null || workBitmap == null) {
            return;
        }
        // The adjust values go onto the full-size working bitmap, not the preview; they are reset
        // before pushResult so the redraw it triggers shows the result without adjusting it again.
        if (tool instanceof FragmentAdjust) {
            Bitmap result = applyAdjust(workBitmap, adjustValues);
            resetAdjust();
            pushResult(result);
            closeTool();
            return;
        }
        // The stamp is cleared before pushResult so refreshImage does not draw it a second time
        // over the already stamped result.
        if (tool instanceof FragmentLogo) {
            Bitmap result = drawStamp(workBitmap, stampDrawable);
            stampDrawable = null;
            pushResult(result);
            closeTool();
            return;
        }
        if (tool instanceof FilterFragment) {
            // With no filter chosen pushResult gets null, so no undo step is added and the strip
            // just closes.
            pushResult(editFilter != null ? applyFilter(workBitmap, editFilter) : null);
            closeTool();
            return;
        }
        if (tool instanceof FragmentStickerEdit) {
            FragmentStickerEdit sticker = (FragmentStickerEdit) tool;
            // With no stickers there is no new bitmap and no undo step.
            if (sticker.hasSticker()) {
                // The stickers scale themselves from their layer to the canvas width.
                Bitmap result = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(result);
                sticker.drawStickers(canvas);
                sticker.clearSticker();
                pushResult(result);
            }
            closeTool();
            return;
        }
        // The tool gets a copy, so whatever it does with its input leaves the working bitmap and
        // the undo list intact.
        Single<Bitmap> single = saveTool(tool, workBitmap.copy(Bitmap.Config.ARGB_8888, true));
        // For a tool type saveTool does not know, apply does nothing and the tool stays open.
        if (single == null) {
            return;
        }
        // The progress bar shows until the Single ends; its thread choice is the tool's.
        setProcessing(true);
        // Success makes the result current and closes the tool; an error is logged and the tool
        // closes with the photo unchanged.
        disposables.add(single.subscribe(result -> {
            setProcessing(false);
            pushResult(result);
            closeTool();
        }, e -> {
            Logger.e("edit apply error : " + e.getLocalizedMessage());
            setProcessing(false);
            closeTool();
        }));
    }

    /**
     * Each tool names its save step differently.
     */
    private Single<Bitmap> saveTool(Fragment tool, Bitmap bitmap) {
        // FragmentSpring's result comes from checkEditableImage() and does not use the copy passed
        // in.
        if (tool instanceof FragmentCrop) return ((FragmentCrop) tool).cropBitmap(bitmap);
        if (tool instanceof FragmentRotate) return ((FragmentRotate) tool).applyRotation(bitmap);
        if (tool instanceof FragmentTilt) return ((FragmentTilt) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentMosaic) return ((FragmentMosaic) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentAutoBeauty) return ((FragmentAutoBeauty) tool).processBitmap(bitmap);
        if (tool instanceof FragmentAbs) return ((FragmentAbs) tool).processBitmap(bitmap);
        if (tool instanceof FragmentEye) return ((FragmentEye) tool).saveEditedBitmap(bitmap);
        if (tool instanceof FragmentSpring) return ((FragmentSpring) tool).checkEditableImage();
        if (tool instanceof FragmentBlur) return ((FragmentBlur) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentDarkCircle) return ((FragmentDarkCircle) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentFaceLift) return ((FragmentFaceLift) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentNose) return ((FragmentNose) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentSmile) return ((FragmentSmile) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentBreast) return ((FragmentBreast) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentPelvis) return ((FragmentPelvis) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentSkintone) return ((FragmentSkintone) tool).saveBitmap(bitmap);
        if (tool instanceof FragmentWaist) return ((FragmentWaist) tool).saveBitmap(bitmap);
        return null;
    }

    /**
     * Removes the open tool without applying it.
     */
    private void closeTool() {
        // currentTool is cleared before the removal, so close and dismiss listeners fired during
        // it fail their currentTool checks and do not close twice.
        Fragment tool = currentTool;
        currentTool = null;
        // Only an added tool is removed; a commit failure is printed and the rest of the cleanup
        // still runs.
        if (tool != null && tool.isAdded()) {
            try {
                getChildFragmentManager().beginTransaction().remove(tool).commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Restores the normal view: rotate view hidden, stickers removed, image view and no
        // progress.
        if (rotateView != null) {
            rotateView.setVisibility(View.GONE);
        }
        if (stickerLayout != null) {
            stickerLayout.removeAllViews();
            stickerLayout.setVisibility(View.GONE);
        }
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Drops any unapplied adjust values, stamp and filter, unlocks apply, brings back the menu
        // and redraws the plain working bitmap.
        resetAdjust();
        stampDrawable = null;
        editFilter = null;
        setSaveEnabled(false);
        showMenu(true);
        refreshImage();
    }

    /**
     * A null result adds nothing; otherwise the old working bitmap goes on the undo list.
     */
    private void pushResult(Bitmap result) {
        if (result == null) {
            return;
        }
        if (workBitmap != null && !workBitmap.isRecycled()) {
            undoStack.add(workBitmap);
            // After a save, originalBitmap is the working bitmap, so the first push puts the
            // original on the list; when it falls off the front the check keeps it alive for
            // compare.
            if (undoStack.size() > MAX_UNDO) {
                Bitmap old = undoStack.remove(0);
                if (old != originalBitmap) {
                    old.recycle();
                }
            }
        }
        setWorkBitmap(result);
    }

    /**
     * Undo is ignored while a tool is open, since the tool holds the current working bitmap.
     */
    public void undo() {
        if (undoStack.isEmpty() || currentTool != null) {
            return;
        }
        Bitmap previous = undoStack.remove(undoStack.size() - 1);
        // The bitmap being undone is recycled unless it is the original, which still backs the
        // compare button.
        if (workBitmap != null && workBitmap != originalBitmap && !workBitmap.isRecycled()) {
            workBitmap.recycle();
        }
        setWorkBitmap(previous);
    }

    /**
     * The preview was made from the previous working bitmap, so it is recycled (unless it is that
     * same bitmap) and rebuilt by the next panel that needs it.
     */
    private void setWorkBitmap(Bitmap bitmap) {
        if (previewBitmap != null && previewBitmap != workBitmap && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
        workBitmap = bitmap;
        CameraConfig.lastBitmap = bitmap;
        refreshImage();
        updateButtons();
    }

    /**
     * Recycles every undo bitmap except the original and empties the list, which also disables
     * undo.
     */
    private void clearHistory() {
        for (Bitmap b : undoStack) {
            if (b != null && b != originalBitmap && !b.isRecycled()) {
                b.recycle();
            }
        }
        undoStack.clear();
        updateButtons();
    }

    private void resetAdjust() {
        for (int i = 0; i < ADJUST_COUNT; i++) {
            adjustValues[i] = 0;
        }
    }

    /**
     * True when any slider is off zero; with all zero refreshImage shows the plain bitmap.
     */
    private boolean hasAdjust() {
        for (int v : adjustValues) {
            if (v != 0) return true;
        }
        return false;
    }

    /**
     * Shows the working bitmap, with the adjust values, the chosen filter or the chosen stamp while
     * those panels are open.
     */
    private void refreshImage() {
        // Checked in order: adjust preview, filter preview, stamp, then the plain working bitmap.
        if (imageView == null) {
            return;
        }
        if (workBitmap == null || workBitmap.isRecycled()) {
            imageView.setImageDrawable(null);
            return;
        }
        // Adjust and filter previews are rendered from the reduced preview when there is one; each
        // call builds a new bitmap for the view.
        if (currentTool instanceof FragmentAdjust && hasAdjust()) {
            Bitmap source = previewBitmap != null && !previewBitmap.isRecycled() ? previewBitmap : workBitmap;
            imageView.setImageBitmap(applyAdjust(source, adjustValues));
        } else if (currentTool instanceof FilterFragment && editFilter != null) {
            Bitmap source = previewBitmap != null && !previewBitmap.isRecycled() ? previewBitmap : workBitmap;
            imageView.setImageBitmap(applyFilter(source, editFilter));
        } else if (stampDrawable != null) {
            // The stamp preview is drawn on a copy of the full working bitmap, so it looks as it
            // will after apply.
            imageView.setImageBitmap(drawStamp(workBitmap, stampDrawable));
        } else {
            imageView.setImageBitmap(workBitmap);
        }
    }

    /**
     * Undo is usable exactly when the undo list has entries; otherwise the button is dimmed to
     * 0.4.
     */
    private void updateButtons() {
        if (undoButton != null) {
            undoButton.setEnabled(!undoStack.isEmpty());
            undoButton.setAlpha(undoStack.isEmpty() ? 0.4f : 1f);
        }
    }

    /**
     * The menu and top bar are shown exactly when the apply bar is hidden, and the other way
     * round.
     */
    private void showMenu(boolean show) {
        if (menuLayout != null) {
            menuLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (topLayout != null) {
            topLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (applyLayout != null) {
            applyLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A guide with no text is ignored; a text id that setText cannot resolve drops the event.
     */
    private void showGuide(LabelRange label) {
        if (guideText == null || label == null || label.getStrRes() == 0) {
            return;
        }
        try {
            guideText.setText(label.getStrRes());
        } catch (Exception e) {
            return;
        }
        guideText.setVisibility(View.VISIBLE);
        // Each guide text hides itself 2 seconds after it appears.
        guideText.postDelayed(() -> {
            if (guideText != null) {
                guideText.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Press shows the original; release or cancel redraws the current state through refreshImage.
     * Returning true on ACTION_DOWN is what makes the view receive the later ACTION_UP.
     */
    private final View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (imageView == null) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        imageView.setImageBitmap(originalBitmap);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    refreshImage();
                    return true;
            }
            return true;
        }
    };

    // ---- back / exit ----

    /**
     * An open tool gets the press first and is closed if it does not keep it. With unsaved edits
     * the exit is confirmed first. false means the editor closes (it hides itself).
     */
    @Override
    public boolean onBackPressed() {
        // The base class gets the first say.
        if (super.onBackPressed()) {
            return true;
        }
        // An open share or save screen closes before anything else.
        FragmentManager fm = isAdded() ? getChildFragmentManager() : null;
        if (fm != null) {
            Fragment share = fm.findFragmentByTag(TAG_SHARE);
            Fragment save = fm.findFragmentByTag(TAG_SAVE);
            if (share instanceof ShareFragment) {
                ((ShareFragment) share).remove();
                return true;
            }
            if (save instanceof SaveFragment) {
                ((SaveFragment) save).remove();
                return true;
            }
        }
        // While a tool is open the press is always consumed; it either stays in the tool or closes
        // it.
        if (currentTool != null) {
            boolean kept = false;
            if (currentTool instanceof CandyFragment) {
                kept = ((CandyFragment) currentTool).onBackPressed();
            } else if (currentTool instanceof FragmentStickerEdit) {
                kept = ((FragmentStickerEdit) currentTool).onBackPressed();
            }
            // A tool that keeps the press (e.g. leaving move mode) stays open; the date panel
            // closes itself through its dismiss listener.
            if (!kept && currentTool != null) {
                closeTool();
            }
            return true;
        }
        // An undo entry means unsaved edits, so the user is asked first; a save clears the list
        // and lets the editor close without asking.
        if (!undoStack.isEmpty() && !exitConfirmed) {
            showExitDialog();
            return true;
        }
        // The flag is used up, and false lets the host continue its own back handling.
        exitConfirmed = false;
        closeEditor();
        return false;
    }

    @Override
    protected void onExitConfirmed() {
        exitConfirmed = true;
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Hides the editor and drops its edits; the hosts show it again for the next photo.
     */
    private void closeEditor() {
        // The working and original bitmaps stay; only the history and panel state are dropped
        // before hiding.
        clearHistory();
        resetAdjust();
        stampDrawable = null;
        if (isAdded() && getFragmentManager() != null) {
            getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
        }
    }

    // ---- save / share ----

    /**
     * Writes the working bitmap as a new JPEG in the camera folder, adds it to the media store and
     * reports it to the host (onSave, or onShare when share was tapped).
     */
    private void save(boolean share) {
        // Saving is refused while a tool is open, so an unapplied change never gets saved.
        if (workBitmap == null || workBitmap.isRecycled() || currentTool != null || getContext() == null) {
            return;
        }
        // The write runs right here on the calling thread, so the click and back locks are set
        // just around it and cleared right after.
        saving = true;
        backLocked = true;
        setProcessing(true);
        File file = null;
        try {
            file = writeJpeg(getContext(), workBitmap);
        } catch (Exception e) {
            Logger.e("edit save error : " + e.getLocalizedMessage());
        }
        saving = false;
        backLocked = false;
        setProcessing(false);
        // A failed write shows a toast and leaves the edits and history as they were.
        if (file == null) {
            showToast(true, getString(R.string.edit_save_failed));
            return;
        }
        // The history is cleared and the saved bitmap becomes the original, so compare shows the
        // saved state and leaving no longer asks.
        saved = true;
        lastSavedFile = file;
        CameraConfig.lastSavedPath = file.getAbsolutePath();
        clearHistory();
        originalBitmap = workBitmap;
        Uri uri = Uri.fromFile(file);
        if (!allowEditing && getActivity() != null) {
            // Opened for another app's edit request: the saved copy is its result.
            getActivity().setResult(android.app.Activity.RESULT_OK, new Intent().setData(uri));
        }
        // With a listener the host handles the uri; without one the editor shows its own share
        // screen, or its save screen for a plain save.
        if (uriListener != null) {
            if (share) {
                uriListener.onShare(uri);
            } else {
                uriListener.onSave(uri);
            }
        } else if (share) {
            showOwnShare();
        } else {
            showOwnSave(uri);
        }
    }

    public static File writeJpeg(Context context, Bitmap bitmap) throws Exception {
        // The name comes from CameraUtils for the current time; when its folder cannot be made,
        // the same name goes into the app's pictures folder or, failing that, its files folder.
        String path = CameraUtils.getImagePath(System.currentTimeMillis());
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            // Without the camera folder the app's own pictures folder is used.
            dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = context.getFilesDir();
            }
            dir.mkdirs();
            file = new File(dir, file.getName());
        }
        // The stream is closed in finally even if compress throws; the exception then reaches
        // save, which reports failure.
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, CameraConfig.jpegQuality, out);
        } finally {
            out.close();
        }
        // A failed media store insert is only logged and the written file is still returned.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.TITLE, file.getName());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.WIDTH, bitmap.getWidth());
            values.put(MediaStore.Images.Media.HEIGHT, bitmap.getHeight());
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Logger.e("media store insert error : " + e.getLocalizedMessage());
        }
        return file;
    }

    private void showOwnSave(Uri uri) {
        // Go home finishes the activity; close and edit more just remove this screen; share swaps
        // it for the share screen.
        SaveFragment fragment = SaveFragment.newInstance(uri, new SaveFragment.SaveListener() {
            @Override
            public void goHome() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void close() {
                removeChild(TAG_SAVE);
            }

            @Override
            public void share() {
                removeChild(TAG_SAVE);
                showOwnShare();
            }

            @Override
            public void editMore() {
                removeChild(TAG_SAVE);
            }
        });
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_edit_save, fragment, TAG_SAVE)
                .commitNowAllowingStateLoss();
    }

    private void showOwnShare() {
        // Tapping an app on the share screen calls shareTo.
        ShareFragment fragment = ShareFragment.newInstance(this::shareTo);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_edit_share, fragment, TAG_SHARE)
                .commitNowAllowingStateLoss();
    }

    /**
     * Sends the last saved photo to the chosen app ("..." opens the chooser) through the app's
     * FileProvider.
     */
    private void shareTo(IconItem item) {
        // Needs an activity, a saved file and a chosen item.
        if (getActivity() == null || lastSavedFile == null || item == null) {
            return;
        }
        Uri uri = CameraUtils.convertUriForSharing(getActivity(), Uri.fromFile(lastSavedFile));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String target = item.getLabel();
        try {
            // A null label or "..." opens the system chooser; any other label is used as the
            // target package name.
            if (target == null || target.equals("...")) {
                startActivity(Intent.createChooser(intent, getString(R.string.share_more)));
            } else {
                intent.setPackage(target);
                startActivity(intent);
            }
        } catch (Exception e) {
            // When the target app cannot be started, its store page is tried, and a failure there
            // is ignored.
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + target));
            try {
                startActivity(market);
            } catch (Exception ignored) {
            }
        }
        // The share screen is removed whatever the outcome.
        removeChild(TAG_SHARE);
    }

    private void removeChild(String tag) {
        // Without being added there is no child fragment manager to use.
        if (!isAdded()) {
            return;
        }
        Fragment f = getChildFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            getChildFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
        }
    }

    // ---- pixels ----

    private static Bitmap decodeUri(Context context, Uri uri) {
        try {
            // First pass reads only the size.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            if (in != null) in.close();
            int sample = 1;
            // Doubles the sample while a side is over twice MAX_SIZE, e.g. 6000x4000 stops at 2
            // and decodes to 3000x2000, which fitBitmap then scales to 2048x1365.
            while (bounds.outWidth / sample > MAX_SIZE * 2 || bounds.outHeight / sample > MAX_SIZE * 2) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            // The stream is opened again because the first one was read by the size pass.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (in != null) in.close();
            return bitmap;
        } catch (Exception e) {
            Logger.e("edit decode error : " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Limits the longest side to MAX_SIZE.
     */
    private static Bitmap fitBitmap(Bitmap bitmap) {
        // Returns the same object when it already fits; otherwise returns a new one and recycles
        // the input, so callers must not use the argument after this call.
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= MAX_SIZE) {
            return bitmap;
        }
        float scale = (float) MAX_SIZE / longest;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        bitmap.recycle();
        return scaled;
    }

    /**
     * Unlike fitBitmap it never recycles its input and may return the same bitmap when the longest
     * side is 1024 or less.
     */
    private static Bitmap scaledPreview(Bitmap bitmap) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= 1024) {
            return bitmap;
        }
        float scale = 1024f / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * The seven adjust values (-100..100 each) on a copy of the source: brightness, contrast,
     * vibrance, white balance and saturation through a colour matrix, then grain (noise above 0)
     * or softening (below 0), then a dark (above 0) or light (below 0) vignette.
     */
    public static Bitmap applyAdjust(Bitmap source, int[] values) {
        // Each slider value is divided by 100, so -100..100 becomes -1..1.
        float brightness = values[0] / 100f;
        float contrast = values[1] / 100f;
        float vibrance = values[2] / 100f;
        float warmth = values[3] / 100f;
        float saturation = values[4] / 100f;
        int noise = values[5];
        int vignette = values[6];

        ColorMatrix matrix = new ColorMatrix();
        ColorMatrix sat = new ColorMatrix();
        // Saturation and half the vibrance add up, floored at 0: saturation -100 gives 0 (grey),
        // saturation 50 with vibrance 40 gives 1.7.
        sat.setSaturation(Math.max(0f, 1f + saturation + vibrance * 0.5f));
        matrix.postConcat(sat);
        // Contrast scales around 128 and brightness adds up to 100: at contrast 100, c is 1.8 and
        // t is -102.4, and brightness 50 adds 50 to that.
        float c = 1f + contrast * 0.8f;
        float t = 128f * (1f - c) + brightness * 100f;
        // postConcat applies each matrix after the ones already in place: saturation, then
        // contrast and brightness, then warmth.
        matrix.postConcat(new ColorMatrix(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0}));
        // Warmth 100 scales red by 1.2 and blue by 0.8; -100 does the opposite.
        matrix.postConcat(new ColorMatrix(new float[]{
                1f + warmth * 0.2f, 0, 0, 0, 0,
                0, 1f, 0, 0, 0,
                0, 0, 1f - warmth * 0.2f, 0, 0,
                0, 0, 0, 1, 0}));

        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Bitmap filtering smooths the stretch of the small copy in the softening case.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        if (noise < 0) {
            // Softening: draw through a smaller copy.
            float f = 1f + (-noise) / 25f;
            // Each side of the small copy is at least one pixel.
            Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, (int) (w / f)), Math.max(1, (int) (h / f)), true);
            canvas.drawBitmap(small, null, new android.graphics.Rect(0, 0, w, h), paint);
            small.recycle();
        } else {
            canvas.drawBitmap(source, 0, 0, paint);
        }

        if (noise > 0) {
            int[] pixels = new int[w * h];
            out.getPixels(pixels, 0, w, 0, 0, w, h);
            // The seed depends only on the size, so the same values give the same grain each time
            // for that size.
            Random random = new Random(w * 31L + h);
            // At noise 100 each pixel moves by up to ±40; the same offset goes to red, green and
            // blue, so the grain is grey; noise 1 gives amp 0 and no change.
            int amp = noise * 40 / 100;
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                int d = random.nextInt(amp * 2 + 1) - amp;
                int r = clamp(Color.red(p) + d);
                int g = clamp(Color.green(p) + d);
                int b = clamp(Color.blue(p) + d);
                pixels[i] = Color.argb(Color.alpha(p), r, g, b);
            }
            out.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        if (vignette != 0) {
            // Edge alpha is twice the value, capped at 255: vignette 100 gives a black edge at
            // alpha 200, -100 a white one.
            int edge = vignette > 0 ? Color.argb(Math.min(255, vignette * 2), 0, 0, 0)
                    : Color.argb(Math.min(255, -vignette * 2), 255, 255, 255);
            // Half the diagonal reaches the corners; the inner half of the radius stays clear and
            // the colour ramps up from there to the edge colour.
            float radius = (float) Math.sqrt(w * w + h * h) / 2f;
            Paint vp = new Paint();
            vp.setShader(new RadialGradient(w / 2f, h / 2f, radius,
                    new int[]{Color.TRANSPARENT, Color.TRANSPARENT, edge}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, vp);
        }
        return out;
    }

    /**
     * Keeps a channel within 0..255 after grain is added.
     */
    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * The pack filter's colour settings at the user's strength for it, on a copy of the source,
     * through the engine's CPU filter.
     */
    public static Bitmap applyFilter(Bitmap source, CandyFilter filter) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // The filter works in place on the pixel array at the stored strength divided by 100, and
        // the result goes into a new bitmap of the same size.
        filter.getInfo().createFilter(filter.getStrength() / 100f).apply(pixels);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Draws the stamp at the bottom right, its width a quarter of the photo's.
     */
    public static Bitmap drawStamp(Bitmap source, Drawable stamp) {
        // Always returns a new copy, even when there is no stamp.
        Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
        if (stamp == null) {
            return out;
        }
        // Without an intrinsic size the stamp is taken as a quarter of the width by a twelfth of
        // the height before scaling.
        int sw = stamp.getIntrinsicWidth() > 0 ? stamp.getIntrinsicWidth() : out.getWidth() / 4;
        int sh = stamp.getIntrinsicHeight() > 0 ? stamp.getIntrinsicHeight() : out.getHeight() / 12;
        // On 2048x1536 a 300x100 stamp scales by 512/300 to 512x170, with margin 68, giving bounds
        // 1468,1298 to 1980,1468.
        float scale = (out.getWidth() / 4f) / sw;
        int w = (int) (sw * scale);
        int h = (int) (sh * scale);
        int margin = out.getWidth() / 30;
        Canvas canvas = new Canvas(out);
        // The list tints the selected stamp and sizes it for its row: the tint is dropped (the list
        // sets it again when it binds the row) and the bounds are put back after.
        android.graphics.Rect bounds = new android.graphics.Rect(stamp.getBounds());
        stamp.clearColorFilter();
        stamp.setBounds(out.getWidth() - w - margin, out.getHeight() - h - margin, out.getWidth() - margin, out.getHeight() - margin);
        stamp.draw(canvas);
        stamp.setBounds(bounds);
        return out;
    }
}
