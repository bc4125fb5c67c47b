/*
 * Single-line label with 0.05 em letter spacing. On each layout it shrinks the text in 1-pixel
 * steps, starting from the last size set through setTextSize, until the text fits the width inside
 * the padding. It never goes below 8 pixels.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A one-line label with a little letter spacing that shrinks its text until it fits its width.
 */
public class LetterSpacingAutoFitTextView extends AppCompatTextView {

    private static final float LETTER_SPACING = 0.05f;
    private static final float MIN_TEXT_SIZE_PX = 8f;

    private float baseTextSize;

    public LetterSpacingAutoFitTextView(Context context) {
        this(context, null);
    }

    public LetterSpacingAutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setLetterSpacing(LETTER_SPACING);
        baseTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Stores the requested size, so fitText starts from it and can grow the text back after
        // shrinking it.
        baseTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText(right - left);
    }

    /**
     * Steps the text size down from its set size until the text fits the available width.
     */
    private void fitText(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || getText() == null) {
            return;
        }
        // Sizes are tried on a copy of the paint, so the view's own text size changes only once.
        Paint paint = new Paint(getPaint());
        float size = baseTextSize;
        paint.setTextSize(size);
        String text = getText().toString();
        while (size > MIN_TEXT_SIZE_PX && paint.measureText(text) > available) {
            size -= 1f;
            paint.setTextSize(size);
        }
        // Calls super in pixels so baseTextSize keeps the requested size; skipped when the size is
        // unchanged.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
