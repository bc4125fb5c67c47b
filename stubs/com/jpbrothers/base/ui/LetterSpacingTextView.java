// Stand-in for the maker's base library (not available): TextView with widened letter spacing.
package com.jpbrothers.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Spaces its letters by 0.1 em unless the layout sets android:letterSpacing itself.
 */
public class LetterSpacingTextView extends TextView {

    private static final float DEFAULT_SPACING = 0.1f;

    public LetterSpacingTextView(Context context) {
        super(context);
        applyDefaultSpacing();
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultSpacing();
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyDefaultSpacing();
    }

    private void applyDefaultSpacing() {
        if (getLetterSpacing() == 0f) {
            setLetterSpacing(DEFAULT_SPACING);
        }
    }
}
