/*
 * Builds the layer for a dark-circle brush: a blurred copy of the photo with each channel moved
 * part of the way towards white. setData and setProgress pass the photo and the seek-bar value to
 * the inherited initData and setBrushSize.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Dark-circle brush: lightens and softens the skin under the brush.
 */
public class DarkCircleView extends BrushImageView {

    public DarkCircleView(Context context) {
        this(context, null);
    }

    public DarkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        amount = 0.6f;
    }

    public void setData(Bitmap bitmap, int[] viewSize, ProgressBar progressBar, EditCallback callback) {
        initData(bitmap, viewSize, progressBar, callback);
    }

    /** Brush size, as the seek bar gives it. */
    public void setProgress(int progress) {
        setBrushSize(progress);
    }

    @Override
    protected int[] makeLayer(int layer, int[] px, int w, int h, float scale) {
        // Blur radius grows with the photo: a 1200-pixel long side gives 4, and anything under 600
        // pixels gives 1.
        int[] out = WarpHelper.blur(px, w, h, Math.max(1, Math.max(w, h) / 300));
        for (int i = 0; i < out.length; i++) {
            int c = out[i];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            // Each channel closes a fixed share of its gap to 255, so red 100 becomes 100 + 155 *
            // 28 / 100 = 143; the alpha byte is kept as it was.
            r += (255 - r) * 28 / 100;
            g += (255 - g) * 26 / 100;
            b += (255 - b) * 22 / 100;
            out[i] = (c & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        return out;
    }
}
