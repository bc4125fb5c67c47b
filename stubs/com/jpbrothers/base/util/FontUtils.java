// Stand-in for the maker's base library (not available): the app's typefaces and text scale.
package com.jpbrothers.base.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app ships no font files of its own, so the typefaces are the system families: regular text,
 * labels (medium) and display text (bold). The text scale is the user's system font scale.
 */
public final class FontUtils {

    private FontUtils() {
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getFont(Context context) {
        return getTypeface(context);
    }

    public static Typeface getDefaultTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getLabelTypeface(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getDisplayTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    /** The system font scale (1.0 by default). */
    public static float getFontScale(Context context) {
        if (context == null) {
            return 1f;
        }
        float scale = context.getResources().getConfiguration().fontScale;
        return scale > 0f ? scale : 1f;
    }

    public static float getTextScale(Context context) {
        return getFontScale(context);
    }
}
