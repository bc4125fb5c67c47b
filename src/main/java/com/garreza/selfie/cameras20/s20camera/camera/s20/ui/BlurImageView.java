/*
 * A brush view that blurs the picture under its strokes. It starts with a strength of 0.85 and a
 * brush size of 20; makeLayer supplies the blurred layer, and setData reports processing around
 * the base class's initData.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Blemish brush: smooths the skin under the brush into its surroundings.
 */
public class BlurImageView extends BrushImageView {

    public interface OnProcessingListener {
        void onProcessing(boolean process);
    }

    public BlurImageView(Context context) {
        this(context, null);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        amount = 0.85f;
        brushSize = 20;
    }

    public void setData(Bitmap bitmap, int[] viewSize, ProgressBar progressBar, EditCallback callback, OnProcessingListener listener) {
        if (listener != null) {
            listener.onProcessing(true);
        }
        initData(bitmap, viewSize, progressBar, callback);
        if (listener != null) {
            // The end signal is posted to the view's message queue, so it runs on the UI thread
            // after setData returns rather than inside it.
            post(() -> listener.onProcessing(false));
        }
    }

    public void setBubbleSize(int size) {
        setBrushSize(size);
    }

    @Override
    protected int[] makeLayer(int layer, int[] px, int w, int h, float scale) {
        // The last argument grows with the larger side: a 160th of it, at least 2. For example,
        // 1600 px gives 10, while 200 px gives 1 by integer division, raised to 2.
        return WarpHelper.blur(px, w, h, Math.max(2, Math.max(w, h) / 160));
    }
}
