// Stand-in for the maker's base library (not available): screen metrics and size scaling for layouts.
package com.jpbrothers.base.screen;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.jpbrothers.base.layout.LayoutUtils;

/**
 * Sizes in the app's layouts are designed for a screen 360 units wide. A "scaled" size is such a
 * design size converted to pixels for this screen (unit = screen width / 360); a "dimension" is a
 * resource dimension in pixels, and its scaled form follows the screen width in the same way
 * (unchanged on a 360dp-wide screen). dp conversions use the display density.
 * Text sizes are set in pixels; while isTextSizeLocked is set they are left as they are.
 */
public class ScreenLayout {

    /** Design width of the layouts, in units. */
    private static final float DESIGN_WIDTH = 360f;

    protected static final Object lock = new Object();

    private static ScreenLayout instance;

    protected final Context context;

    /** When set, text sizes are not changed by the apply/set methods. */
    protected boolean isTextSizeLocked = false;

    private Point screenSize;

    /** Share of the screen height (percent) that the content area may take. */
    private int layoutRatio = 100;

    protected ScreenLayout(Context context) {
        this.context = context;
    }

    public static ScreenLayout getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ScreenLayout(context.getApplicationContext());
            }
            return instance;
        }
    }

    // ************ SCREEN ************ //

    /**
     * The full display size in portrait order (x is the short side) or, when isRotated, in
     * landscape order. It is also kept as the size getScreenSize returns.
     */
    public Point calculateScreenSize(boolean isRotated) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm != null ? wm.getDefaultDisplay() : null;
        if (display != null) {
            display.getRealSize(size);
        }
        if (size.x <= 0 || size.y <= 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            size.set(dm.widthPixels, dm.heightPixels);
        }
        int shortSide = Math.min(size.x, size.y);
        int longSide = Math.max(size.x, size.y);
        if (isRotated) {
            size.set(longSide, shortSide);
        } else {
            size.set(shortSide, longSide);
        }
        screenSize = new Point(size);
        return size;
    }

    public Point getScreenSize() {
        if (screenSize == null) {
            calculateScreenSize(false);
        }
        return new Point(screenSize);
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Pixels per design unit. */
    private float unit() {
        return getScreenSize().x / DESIGN_WIDTH;
    }

    /** Screen width in dp relative to the design width. */
    private float dimensionScale() {
        return getScreenSize().x / density() / DESIGN_WIDTH;
    }

    public boolean isLargeScreen() {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Long side / short side of at least 1.8 (18:9 and longer). */
    public boolean isTallScreen() {
        Point size = getScreenSize();
        return (float) size.y / size.x >= 1.8f;
    }

    /** Long side / short side of at most 1.5 (3:2, 4:3 and squarer). */
    public boolean isWideScreen() {
        Point size = getScreenSize();
        return (float) size.y / size.x <= 1.5f;
    }

    public int getNavigationBarHeight() {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public void setRatio(int percent) {
        layoutRatio = percent;
    }

    // ************ CONVERSION ************ //

    public float convertDpToPixel(float dp) {
        return dp * density();
    }

    public float dp(int dp) {
        return convertDpToPixel(dp);
    }

    public float dpToPixel(float dp) {
        return convertDpToPixel(dp);
    }

    public float toPixels(float dp) {
        return convertDpToPixel(dp);
    }

    public int dpToPx(int dp) {
        return Math.round(convertDpToPixel(dp));
    }

    public int getPixelSize(int dp) {
        return dpToPx(dp);
    }

    /** A resource dimension in pixels. */
    public float getDimension(int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }

    /** A resource dimension following the screen width (unchanged on a 360dp-wide screen). */
    public float getScaledDimension(int dimenRes) {
        return getDimension(dimenRes) * dimensionScale();
    }

    public float getScaledDimen(int dimenRes) {
        return getScaledDimension(dimenRes);
    }

    public float getScaledFloat(int dimenRes) {
        return getScaledDimension(dimenRes);
    }

    /** A design size in pixels. */
    public int getScaledSize(int size) {
        return Math.round(size * unit());
    }

    public float getScaledSize(float size) {
        return size * unit();
    }

    public float scale(float size) {
        return getScaledSize(size);
    }

    public int scaled(float size) {
        return Math.round(getScaledSize(size));
    }

    public int scaleSize(int size) {
        return getScaledSize(size);
    }

    public int scaleInt(int size) {
        return getScaledSize(size);
    }

    public float scaleFloat(float size) {
        return getScaledSize(size);
    }

    /** A font size in pixels following the screen width. */
    public float getScaledFontSize(float fontSize) {
        return fontSize * dimensionScale();
    }

    // ************ TEXT ************ //

    /** Sets a text size in pixels; a size of 0 or less leaves the view as it is. */
    public void applyTextSize(TextView view, float sizePx) {
        if (view != null && sizePx > 0 && !isTextSizeLocked) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
    }

    /** The typeface and the dimension's scaled size on each view. */
    public void applyTextStyle(Typeface typeface, int dimenRes, TextView... views) {
        if (views == null) {
            return;
        }
        float size = getScaledFontSize(getDimension(dimenRes));
        for (TextView v : views) {
            if (v == null) {
                continue;
            }
            if (typeface != null) {
                v.setTypeface(typeface);
            }
            applyTextSize(v, size);
        }
    }

    public void applyTextSize(Typeface typeface, int dimenRes, TextView[] views) {
        applyTextStyle(typeface, dimenRes, views);
    }

    public void applyFont(Typeface typeface, int dimenRes, TextView[] views) {
        applyTextStyle(typeface, dimenRes, views);
    }

    public void setTypeface(Typeface typeface, int dimenRes, TextView[] views) {
        applyTextStyle(typeface, dimenRes, views);
    }

    /** The dimension's scaled size on one view. */
    public void setTextSize(TextView view, int dimenRes) {
        applyTextSize(view, getScaledFontSize(getDimension(dimenRes)));
    }

    /** The dimension times the given scale on each view. */
    public void setTextSize(float scale, int dimenRes, TextView[] views) {
        if (views == null) {
            return;
        }
        float size = getDimension(dimenRes) * scale;
        for (TextView v : views) {
            applyTextSize(v, size);
        }
    }

    /** The dimension's scaled size on each view; root itself too when it is a TextView. */
    public void setFontSize(View root, int dimenRes, TextView[] views) {
        if (root instanceof TextView) {
            setTextSize((TextView) root, dimenRes);
        }
        if (views != null) {
            for (TextView v : views) {
                setTextSize(v, dimenRes);
            }
        }
    }

    // ************ VIEWS ************ //

    /** Scales a view's fixed width and height (match/wrap values are kept) to this screen. */
    public void resizeView(View view) {
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        float factor = dimensionScale();
        if (params.width > 0) {
            params.width = Math.round(params.width * factor);
        }
        if (params.height > 0) {
            params.height = Math.round(params.height * factor);
        }
        view.setLayoutParams(params);
    }

    public static void setHeight(int height, View... views) {
        LayoutUtils.setHeight(height, views);
    }

    private static void setWidth(int width, View... views) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            if (v != null && v.getLayoutParams() != null) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = width;
                v.setLayoutParams(params);
            }
        }
    }

    public static void setViewHeight(int height, View... views) {
        setHeight(height, views);
    }

    public static void applyViewHeight(int height, View... views) {
        setHeight(height, views);
    }

    public static void applyViewWidth(int width, View... views) {
        setWidth(width, views);
    }

    public static void setViewSize(int width, int height, View... views) {
        setWidth(width, views);
        setHeight(height, views);
    }

    /** The same padding on all four sides of each view. */
    public static void applyViewPadding(int padding, View... views) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            if (v != null) {
                v.setPadding(padding, padding, padding, padding);
            }
        }
    }

    /** A text size in pixels on each view. */
    public static void applyTextSize(float sizePx, TextView... views) {
        if (views == null || sizePx <= 0) {
            return;
        }
        for (TextView v : views) {
            if (v != null) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            }
        }
    }
}
