/*
 * Builds three layers for the brush base to paint from, each made from a copy of the photo's
 * pixels: a whitened one, a darkened warm one, or an unchanged one that the eraser uses to bring
 * the photo back. The two mode setters pick the layer and its strength together, and the eraser
 * takes precedence over whitening.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Skin tone brush: whitens, darkens (tans) or, as an eraser, restores the photo under the brush.
 */
public class SkintoneView extends BrushImageView {
    private static final int LAYER_DARKEN = 0;
    private static final int LAYER_WHITEN = 1;
    private static final int LAYER_ERASE = 2;

    private boolean whitening;
    private boolean eraser;

    public SkintoneView(Context context) {
        this(context, null);
    }

    public SkintoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Matches the strength that updateLayer gives the two non-eraser layers, so strokes made
        // before any mode call already use 0.5.
        amount = 0.5f;
    }

    public void setData(Bitmap bitmap, int[] viewSize, ProgressBar progressBar, EditCallback callback) {
        initData(bitmap, viewSize, progressBar, callback);
    }

    public void setProgress(int progress) {
        setBrushSize(progress);
    }

    public void setWhiteningMode(boolean whitening) {
        this.whitening = whitening;
        updateLayer();
    }

    public void setEraserMode(boolean eraser) {
        this.eraser = eraser;
        updateLayer();
    }

    private void updateLayer() {
        // The eraser wins over whitening whichever setter ran last, and it gets full strength
        // while whiten and darken get 0.5.
        layer = eraser ? LAYER_ERASE : whitening ? LAYER_WHITEN : LAYER_DARKEN;
        amount = eraser ? 1f : 0.5f;
    }

    @Override
    protected int[] makeLayer(int layer, int[] px, int w, int h, float scale) {
        // Works on a copy so the caller's pixel array stays untouched, and the erase layer is that
        // copy unchanged.
        int[] out = px.clone();
        if (layer == LAYER_ERASE) {
            return out;
        }
        for (int i = 0; i < out.length; i++) {
            int c = out[i];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            if (layer == LAYER_WHITEN) {
                // Each channel moves a fixed share of its gap towards white, with blue moving
                // most, so no result can pass 255; r = 100 becomes 100 + 155 * 30 / 100 = 146.
                r += (255 - r) * 30 / 100;
                g += (255 - g) * 32 / 100;
                b += (255 - b) * 34 / 100;
            } else {
                // Scales the channels down with blue cut most, which warms the tone; a pixel of
                // 200, 200, 200 becomes 164, 140, 116.
                r = r * 82 / 100;
                g = g * 70 / 100;
                b = b * 58 / 100;
            }
            // Keeps the original alpha byte and packs the new channels back in.
            out[i] = (c & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        return out;
    }
}
