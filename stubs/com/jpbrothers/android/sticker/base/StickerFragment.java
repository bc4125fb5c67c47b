// Stand-in for the maker's sticker library (not available): base of the sticker panel fragments.
package com.jpbrothers.android.sticker.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jpbrothers.android.engine.R;
import com.jpbrothers.android.sticker.config.StickerConfig;
import com.jpbrothers.android.sticker.manager.StickerManager;
import com.jpbrothers.android.sticker.model.StickerPack;
import com.jpbrothers.android.sticker.view.StickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The panel's view comes from the subclass (which calls initialize() in onCreate and
 * initViews(view) in onCreateView). The stickers themselves live in a StickerView put into the
 * host's container (setStickerContainer), so they stay on screen while the panel is hidden.
 * The panel's button bar: close gives up the stickers (StickerCallback.onClose), apply keeps
 * them (onApply), opacity works on the selected sticker.
 */
public abstract class StickerFragment extends Fragment implements View.OnClickListener {

    private static final int MAX_ASSET_STICKERS = 200;
    private static final int DEFAULT_STICKER_SIZE = 256;

    protected SharedPreferences prefs;
    /** The app's own stickers: names of its sticker drawables. */
    protected ArrayList<String> assetStickers = new ArrayList<>();
    protected TextView toastView;
    protected View topView;
    /** The subclass's root view (the whole panel). */
    protected View contentLayout;
    protected StickerView stickerView;
    protected StickerCallback panelListener;

    private FrameLayout stickerContainer;
    private TextView closeButton;
    private TextView alphaButton;
    private TextView applyButton;
    private int referenceWidth;
    private int referenceHeight;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ---------- host interface ----------

    /**
     * The stickers are drawn in a layer added to container (filling it).
     */
    public void setStickerContainer(FrameLayout container) {
        this.stickerContainer = container;
        if (container == null) {
            return;
        }
        if (stickerView == null) {
            stickerView = new StickerView(container.getContext());
            stickerView.setOnStickerListener(new StickerView.OnStickerListener() {
                @Override
                public void onStickerSelected() {
                    StickerFragment.this.onStickerSelected();
                }

                @Override
                public void onStickerChanged() {
                    onStickerUpdated();
                }
            });
        }
        if (stickerView.getParent() == null) {
            container.addView(stickerView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setListener(StickerCallback listener) {
        this.panelListener = listener;
    }

    /**
     * The size the stickers are placed in while their layer is not laid out yet.
     */
    public void setSize(int width, int height) {
        this.referenceWidth = width;
        this.referenceHeight = height;
    }

    public boolean hasSticker() {
        return stickerView != null && stickerView.getStickerCount() > 0;
    }

    /** Shows the panel for the stickers already placed (the last one selected). */
    public void showStickerEdit() {
        showSelf();
        clearPanels();
        if (stickerView != null && !stickerView.hasSelection()) {
            stickerView.selectLast();
        }
        onShowPanel();
    }

    /** Shows the panel with the pack list. */
    public void showStickerPack() {
        showSelf();
        onShowPanel();
        int index = StickerManager.getSelectedIndex();
        if (index >= 0) {
            scrollPackListTo(index);
        }
    }

    public boolean handleBack() {
        return onBackPressed();
    }

    /**
     * Before recording: the selection frame goes and the panel is put away; the stickers stay.
     */
    public void saveStickerState() {
        if (stickerView != null) {
            stickerView.clearSelection();
        }
        hidePanel();
    }

    public void clearSticker() {
        if (stickerView != null) {
            stickerView.clear();
        }
    }

    /**
     * Draws the stickers (no frames) onto canvas, scaled from the screen to the canvas width.
     */
    public void drawStickers(Canvas canvas) {
        if (stickerView != null) {
            stickerView.drawStickers(canvas, referenceWidth, referenceHeight);
        }
    }

    /** Removes the stickers and this fragment. */
    public void detachFragment() {
        if (stickerView != null) {
            stickerView.clear();
            if (stickerContainer != null) {
                stickerContainer.removeView(stickerView);
            }
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.beginTransaction().remove(this).commitNowAllowingStateLoss();
        }
    }

    // ---------- subclass hooks ----------

    protected void initialize() {
        Context context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assetStickers.clear();
        for (int i = 1; i <= MAX_ASSET_STICKERS; i++) {
            String name = StickerConfig.stickerPrefix + i;
            if (getStickerResId(context, name) == 0) {
                break;
            }
            assetStickers.add(name);
        }
    }

    /**
     * Adds the panel's button bar (close, opacity, apply) as the first child of the subclass's
     * root view; it is topView.
     */
    protected void initViews(View view) {
        contentLayout = view;
        if (!(view instanceof ViewGroup)) {
            return;
        }
        Context context = view.getContext();
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0x99000000);
        closeButton = addBarButton(bar, R.string.sticker_close, Color.WHITE);
        alphaButton = addBarButton(bar, R.string.sticker_alpha, Color.WHITE);
        applyButton = addBarButton(bar, R.string.sticker_apply, 0xFFFFEB3B);
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        ((ViewGroup) view).addView(bar, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        topView = bar;
    }

    private TextView addBarButton(LinearLayout bar, int textRes, int color) {
        TextView button = new TextView(bar.getContext());
        button.setText(textRes);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(this);
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return button;
    }

    protected void onShowPanel() {
        if (topView != null) {
            topView.setVisibility(View.VISIBLE);
        }
    }

    /** The opacity button: it works on the selected sticker, else on the last one placed. */
    protected void onAlphaButtonClick() {
        if (stickerView != null && !stickerView.hasSelection()) {
            stickerView.selectLast();
        }
    }

    /** A sticker was selected (tapped or just placed). */
    protected void onStickerSelected() {
        if (topView != null) {
            topView.setVisibility(View.VISIBLE);
        }
    }

    /** A sticker was placed, moved or removed. */
    protected void onStickerUpdated() {
    }

    /** The pack list was listed again. */
    protected void onStickerListUpdated() {
    }

    /** The pack at position (in the pack list) changed, e.g. it was installed. */
    protected void onPackItemChanged(int position) {
    }

    protected void scrollPackListTo(int position) {
    }

    /** Closes the panel's overlays. */
    protected void clearPanels() {
        if (toastView != null) {
            toastView.setVisibility(View.GONE);
        }
    }

    /**
     * The close button: first it drops the selection; else the panel closes without the
     * stickers. true = handled.
     */
    public boolean onCloseRequest() {
        if (hasSelectedSticker()) {
            stickerView.clearSelection();
            return true;
        }
        hideWithAnimation();
        if (panelListener != null) {
            panelListener.onClose();
        }
        return true;
    }

    public void hideWithAnimation() {
        if (topView != null) {
            topView.setVisibility(View.GONE);
        }
    }

    public void hidePanel() {
        if (topView != null) {
            topView.setVisibility(View.GONE);
        }
    }

    /**
     * Back drops the selection, else keeps the stickers and puts the panel away; false when the
     * panel was not showing.
     */
    public boolean onBackPressed() {
        if (hasSelectedSticker()) {
            stickerView.clearSelection();
            return true;
        }
        if (!isHidden() && topView != null && topView.getVisibility() == View.VISIBLE) {
            apply();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        onClickView(v);
    }

    protected void onClickView(View v) {
        if (v == closeButton) {
            onCloseRequest();
        } else if (v == applyButton) {
            apply();
        } else if (v == alphaButton) {
            onAlphaButtonClick();
        }
    }

    /**
     * Back from an install prompt: the packs are listed again and the ones whose install state
     * changed are reported.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getContext() == null) {
            return;
        }
        final List<Boolean> before = new ArrayList<>();
        for (StickerPack pack : StickerManager.getDefaultStickers()) {
            before.add(pack.isInstalled());
        }
        StickerManager.loadDefaults(getContext(), new StickerManager.OnLoadListener() {
            @Override
            public void onDefaultComplete() {
                List<StickerPack> packs = StickerManager.getDefaultStickers();
                for (int i = 0; i < packs.size(); i++) {
                    if (i >= before.size() || before.get(i) != packs.get(i).isInstalled()) {
                        onPackItemChanged(i);
                    }
                }
                onStickerListUpdated();
            }

            @Override
            public void onDefaultError(String message) {
                showToast(message);
            }
        });
    }

    // ---------- helpers for subclasses ----------

    /**
     * Places one of the app's stickers, named by a file path or by a drawable name; false when
     * there is no such sticker.
     */
    protected boolean addAssetSticker(String item) {
        Context context = getContext();
        if (context == null || item == null) {
            return false;
        }
        Bitmap bitmap = null;
        if (new File(item).isFile()) {
            bitmap = BitmapFactory.decodeFile(item);
        } else {
            int resId = getStickerResId(context, item);
            if (resId != 0) {
                bitmap = renderDrawable(context.getResources(), resId);
            }
        }
        if (bitmap == null) {
            return false;
        }
        addStickerBitmap(bitmap, item);
        return true;
    }

    /**
     * Places a sticker drawn by an installed pack app; false when the app or the drawable is
     * missing.
     */
    protected boolean addPackageSticker(String packageName, String item) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        try {
            Resources resources = context.getPackageManager().getResourcesForApplication(packageName);
            int resId = resources.getIdentifier(item, "drawable", packageName);
            Bitmap bitmap = resId != 0 ? renderDrawable(resources, resId) : null;
            if (bitmap == null) {
                return false;
            }
            addPackageStickerBitmap(bitmap, packageName, item);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app's drawable of that name, 0 when there is none. */
    protected int getStickerResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    protected void addStickerBitmap(Bitmap bitmap, String name) {
        placeSticker(bitmap);
    }

    protected void addPackageStickerBitmap(Bitmap bitmap, String packageName, String name) {
        placeSticker(bitmap);
    }

    protected boolean hasSelectedSticker() {
        return stickerView != null && stickerView.hasSelection();
    }

    protected boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---------- internals ----------

    private void placeSticker(Bitmap bitmap) {
        if (stickerView == null || !stickerView.addSticker(bitmap, referenceWidth, referenceHeight)) {
            if (getContext() != null) {
                showToast(getContext().getString(R.string.sticker_not_found));
            }
        }
    }

    private void apply() {
        if (stickerView != null) {
            stickerView.clearSelection();
        }
        hideWithAnimation();
        if (panelListener != null) {
            panelListener.onApply();
        }
    }

    private void showSelf() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && isHidden()) {
            fm.beginTransaction().show(this).commitNowAllowingStateLoss();
        }
    }

    private void showToast(String message) {
        if (toastView == null) {
            return;
        }
        toastView.setText(message);
        toastView.setVisibility(View.VISIBLE);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if (toastView != null) {
                toastView.setVisibility(View.GONE);
            }
        }, 2000);
    }

    private static Bitmap renderDrawable(Resources resources, int resId) {
        Drawable drawable;
        try {
            drawable = resources.getDrawable(resId, null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        if (drawable == null) {
            return null;
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_STICKER_SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_STICKER_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
