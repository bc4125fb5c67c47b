// Stand-in for the maker's base library (not available): renders a short text (a date) as a drawable stamp.
package com.jpbrothers.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A stamp is the text in one line, sized so that its width is the given share of the screen
 * width (createStamp(text, type, 0.3f) is 30% of the screen wide). DATE stamps are orange with a
 * dark shadow, like a film camera's date imprint. The stamp's intrinsic size is that text box.
 */
public class TextStampBuilder {

    public enum Type {
        DATE
    }

    private final Context context;

    public TextStampBuilder(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Stamp createStamp(String text, Type type, float widthRatio) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        return new Stamp(text != null ? text : "", type, Math.max(1f, screenWidth * widthRatio));
    }

    public static class Stamp extends Drawable {

        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float stampWidth;
        private final float stampHeight;
        private final float padding;

        Stamp(String text, Type type, float targetWidth) {
            this.text = text;
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(type == Type.DATE ? Color.rgb(255, 140, 0) : Color.WHITE);
            // Measure at a reference size, then scale the size so the text fills targetWidth.
            paint.setTextSize(100f);
            float measured = Math.max(1f, paint.measureText(text.isEmpty() ? " " : text));
            float textSize = 100f * targetWidth / measured;
            paint.setTextSize(textSize);
            paint.setShadowLayer(textSize / 12f, textSize / 24f, textSize / 24f, Color.argb(160, 0, 0, 0));
            padding = textSize / 8f;
            stampWidth = targetWidth + padding * 2f;
            stampHeight = paint.descent() - paint.ascent() + padding * 2f;
        }

        public float getStampWidth() {
            return stampWidth;
        }

        public float getStampHeight() {
            return stampHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.round(stampWidth);
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(stampHeight);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / stampWidth, bounds.height() / stampHeight);
            canvas.drawText(text, padding, padding - paint.ascent(), paint);
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
