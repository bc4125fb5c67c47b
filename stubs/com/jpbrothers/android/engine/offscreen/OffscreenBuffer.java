// Stand-in for the maker's camera/GL engine (not available): an off-screen target a renderer draws into.
package com.jpbrothers.android.engine.offscreen;

import android.graphics.Bitmap;
import android.util.Log;

import com.jpbrothers.android.engine.view.FilterRenderer;

public class OffscreenBuffer {

    private final int width;
    private final int height;
    private FilterRenderer renderer;
    private boolean destroyed;

    public OffscreenBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(FilterRenderer renderer) {
        this.renderer = renderer;
    }

    public boolean isReady() {
        return !destroyed && renderer != null && width > 0 && height > 0;
    }

    /**
     * A new mutable bitmap of the buffer's size holding the rendered image; null when nothing
     * can be rendered.
     */
    public Bitmap renderBitmap() {
        int[] pixels = renderPixels();
        return pixels != null ? toBitmap(pixels) : null;
    }

    /**
     * Renders into target, reshaped to the buffer's size when its memory allows, and returns it.
     * A target that cannot take the image (recycled, immutable, too small) is left alone and a
     * new bitmap is returned instead.
     */
    public Bitmap renderInto(Bitmap target) {
        int[] pixels = renderPixels();
        if (pixels == null) {
            return null;
        }
        if (target == null || target.isRecycled() || !target.isMutable()) {
            return toBitmap(pixels);
        }
        if (target.getWidth() != width || target.getHeight() != height
                || target.getConfig() != Bitmap.Config.ARGB_8888) {
            try {
                target.reconfigure(width, height, Bitmap.Config.ARGB_8888);
            } catch (RuntimeException e) {
                Log.w("OffscreenBuffer", "renderInto: target cannot be reshaped, " + e);
                return toBitmap(pixels);
            }
        }
        target.setPixels(pixels, 0, width, 0, 0, width, height);
        return target;
    }

    private Bitmap toBitmap(int[] pixels) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    private int[] renderPixels() {
        if (!isReady()) {
            return null;
        }
        return renderer.render(width, height);
    }

    public void destroy() {
        destroyed = true;
        renderer = null;
    }
}
