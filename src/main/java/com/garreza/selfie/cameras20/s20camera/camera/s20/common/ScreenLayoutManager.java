/*
 * Holds one shared, screen-dependent helper built on the base ScreenLayout. It works out camera
 * screen metrics and sizes text and buttons. updateLayout takes the screen size and writes the
 * aspect class, horizontal padding, bottom menu geometry and dialog heights into static fields of
 * CameraConfig and BaseConfig for other code to read; applyDefaultLayout runs it for the unrotated
 * case. The text helpers first resolve a font size (scaled, default or left alone) and then apply
 * it to each view along with padding or margins. Button resizing only happens on large screens.
 * Instances come from getInstance, which binds to the application context.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.common;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.jpbrothers.base.config.BaseConfig;
import com.jpbrothers.base.screen.ScreenLayout;

/**
 * Extension of ScreenLayout class for s20camera project.
 */
public class ScreenLayoutManager extends ScreenLayout {

    /**
     * Read once in the constructor and used whenever a caller passes -2 as the font size.
     */
    private float defaultFontSize = 0f;

    private static ScreenLayoutManager instance;

    protected ScreenLayoutManager(Context context) {
        super(context);
        defaultFontSize = super.getDimension(R.dimen.bottom_menu_default_font_size);
    }

    public static ScreenLayoutManager getInstance(Context context) {
        // Locking makes concurrent first calls build only one instance; after that, the context
        // passed in is ignored.
        synchronized (lock) {
            if (instance == null) {
                instance = new ScreenLayoutManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void applyDefaultLayout() {
        updateLayout(false);
    }

    /** Updates all layout values considering full screen size. */
    public void updateLayout(boolean isRotated) {
        CameraConfig.screenSize = calculateScreenSize(isRotated);

        float displayedWidth = CameraConfig.screenSize.x;
        float displayedHeight = CameraConfig.screenSize.y;

        // Height of a 4:3 preview and the extra height a 16:9 preview would need.
        int rightRect_minWidth = (int) (displayedWidth * 1.33333333333333);
        // For a width of 1080 px: 1080 × 1.333… truncates to 1439 and 1080 × 1.777… to 1920, so
        // extraHeight is 1920 − 1439 = 481.
        int extraHeight = (int) (1.77777777777778 * displayedWidth) - rightRect_minWidth;

        // to calculate rest of rect factors.
        float screenRatio = displayedHeight / displayedWidth;

        CameraConfig.isTallScreen = false;
        CameraConfig.isShortScreen = false;
        // Both flags are reset first, so at most one is set. For example, 2340/1080 ≈ 2.17 is
        // tall, 1920/1080 ≈ 1.78 is neither, and 1280/960 ≈ 1.33 is short.
        if (screenRatio >= 1.8f) {
            CameraConfig.isTallScreen = true;
        } else if (screenRatio <= 1.4f) {
            CameraConfig.isShortScreen = true;
        }

        // layout offset values
        float surfaceHeight = rightRect_minWidth;
        // Half of how much the 4:3 surface height exceeds the width: (1439 − 1080) / 2 = 179.5 for
        // a 1080 px width.
        float paddingX = CameraConfig.layoutPaddingX = (surfaceHeight - displayedWidth) / 2.0f;

        // 15 dp plus 25 dp, that is 40 dp converted to pixels and truncated.
        BaseConfig.bottomMenuOffset = (int) (convertDpToPixel(15.0f) + convertDpToPixel(25.0f));

        CameraConfig.layoutPaddingX = paddingX;
        CameraConfig.layoutOffsetX = 0;

        // Fixed shutter size, so that it doesn't change with the screen ratio.
        Drawable button = ResourcesCompat.getDrawable(context.getResources(), R.drawable.camera_btn_shutter, null);
        // The intrinsic height of the shutter drawable, in pixels for the current density, sizes
        // the menu no matter what the aspect ratio is.
        CameraConfig.shutterHeight = button.getIntrinsicHeight();
        int bottom_menu_height = Math.round(CameraConfig.shutterHeight + convertDpToPixel(5.0f) * 2.0f);
        // Short screens get the shutter plus 5 dp above and below plus the offset. Other screens
        // get the smaller of the height left under the surface and extraHeight; for 1080×2340 that
        // is min(2340 − 1439, 481) = 481.
        if (CameraConfig.isShortScreen) {
            BaseConfig.bottomMenuHeight = bottom_menu_height + BaseConfig.bottomMenuOffset;
        } else {
            BaseConfig.bottomMenuHeight = Math.min((int) (displayedHeight - surfaceHeight), extraHeight);
        }

        // Integer division halves the menu height, for example 481 / 2 = 240, before the offset is
        // added.
        CameraConfig.bottomMenuCenterY = CameraConfig.bottomMenuHeight / 2 + CameraConfig.bottomMenuOffset;
        // True only when the shutter is taller than half the menu height plus getPixelSize(15).
        CameraConfig.isHeaderFits = CameraConfig.shutterHeight > CameraConfig.bottomMenuHeight / 2 + getPixelSize(15);

        // Custom dialog body: 180dp of content plus 40dp for its button row.
        CameraConfig.dialogBaseHeight = (int) convertDpToPixel(180.0f);
        CameraConfig.dialogExtraHeight = (int) convertDpToPixel(40.0f);
    }


    // ************ TEXT_VIEW_LAYOUT ************ //

    public enum TextPaddingMode {
        NONE,
        PADDING_LEFT,
        PADDING_RIGHT,
        MARGIN_TOP_AND_BOTTOM
    }

    /**
     * Apply padding to a textview.
     *
     * @param padding Padding of the textview.
     * @param paddingMode Mode to apply padding.
     * @param fontSize Font size of the view. -1 to leave it, -2 to use default.
     * @param targetView Target view.
     */
    public void applyTextPadding(int padding, TextPaddingMode paddingMode, float fontSize, TextView... targetView) {
        // A null or empty view list returns before any size is worked out.
        if (targetView == null || targetView.length < 1) {
            return;
        }

        // tSize stays -1 when text size is locked or the caller passes -1, and that value goes to
        // applyTextSize unchanged.
        float tSize = -1.0f;
        if (!super.isTextSizeLocked && fontSize != -1) {
            if (fontSize == -2.0f) {
                tSize = defaultFontSize;
            } else {
                tSize = super.getScaledFontSize(fontSize);
            }
        }

        ViewGroup.MarginLayoutParams params;

        // Switching on a null paddingMode throws a NullPointerException, because Java switches on
        // an enum through its ordinal.
        switch (paddingMode) {
        case PADDING_LEFT:
            for (TextView v : targetView) {
                super.applyTextSize(v, tSize);
                // Only the left padding changes; the other three sides are read back and kept.
                v.setPadding(padding, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
            }
            break;
        case PADDING_RIGHT:
            for (TextView v : targetView) {
                super.applyTextSize(v, tSize);
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), padding, v.getPaddingBottom());
            }
            break;
        case MARGIN_TOP_AND_BOTTOM:
            // same margin on top and bottom.
            for (TextView v : targetView) {
                super.applyTextSize(v, tSize);

                // The view's layout params must be MarginLayoutParams, or this cast fails.
                params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                params.topMargin = padding;
                params.bottomMargin = padding;
                v.setLayoutParams(params);
            }
            break;
        case NONE:
            for (TextView v : targetView) {
                super.applyTextSize(v, tSize);
            }
            break;
        default: // none
            break;
        }
    }

    /** Apply layout for button. */
    public void applyButtonLayout(Button button) {
        // Only large screens are resized; other screens keep the button's XML size.
        if (!super.isLargeScreen()) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();

        params.width = (int) super.getDimension(R.dimen.original_button_width);
        // Width and height both come from original_button_width, so the button ends up square.
        params.height = (int) super.getDimension(R.dimen.original_button_width);

        params.topMargin = (int) super.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_tb);
        params.rightMargin = (int) super.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_lr);

        button.setLayoutParams(params);
    }

    /** The typeface and the dimension's scaled text size on each view (editor tool labels). */
    public void applyTextPadding(Typeface typeface, int dimenRes, TextView... views) {
        // Hands the typeface and dimension to the base applyTextStyle; no padding is touched.
        applyTextStyle(typeface, dimenRes, views);
    }

    /** The dimension times the font scale on each view (beauty tool comment). */
    public void applyTextPadding(float fontScale, int dimenRes, TextView[] views) {
        // Hands the scale and dimension to the base setTextSize; no padding is touched.
        setTextSize(fontScale, dimenRes, views);
    }

    public float dpToPx(float dp) {
        return convertDpToPixel(dp);
    }

    public float getScreenRatio(Context context) {
        // Falls back to getScreenSize when updateLayout has not stored a size yet or either side
        // is zero.
        if(CameraConfig.screenSize == null || CameraConfig.screenSize.x == 0 || CameraConfig.screenSize.y == 0) CameraConfig.screenSize = getScreenSize();
        // The navigation bar height is added to the height: 1080 wide, 2160 high with a 120 px bar
        // gives 2280 / 1080 ≈ 2.11.
        return ((float) (CameraConfig.screenSize.y + ScreenLayout.getInstance(context).getNavigationBarHeight())) / CameraConfig.screenSize.x;
    }
}
