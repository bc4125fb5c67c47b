// Stand-in for the maker's camera/GL engine (not available): base of every filter, rendered on the CPU as a colour matrix.
package com.jpbrothers.android.engine.filter;

import android.graphics.ColorMatrix;

/**
 * A filter is a 4x5 colour matrix (android.graphics.ColorMatrix layout) applied to each pixel.
 * begin() fixes the matrix for one render pass and end() releases it, as a GL program would be
 * bound and unbound; apply() outside a pass reads the current matrix.
 */
public class EngineFilter {

    private float[] passMatrix;

    public void begin() {
        passMatrix = getColorMatrix().getArray().clone();
    }

    public void end() {
        passMatrix = null;
    }

    /**
     * Identity here; subclasses return their colour settings.
     */
    public ColorMatrix getColorMatrix() {
        return new ColorMatrix();
    }

    /**
     * Applies the matrix to ARGB pixels in place.
     */
    public void apply(int[] pixels) {
        float[] m = passMatrix != null ? passMatrix : getColorMatrix().getArray();
        if (isIdentity(m)) {
            return;
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = c >>> 24;
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
            int ng = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
            int nb = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
            int na = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);
            pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
        }
    }

    private static boolean isIdentity(float[] m) {
        float[] identity = new ColorMatrix().getArray();
        for (int i = 0; i < 20; i++) {
            if (Math.abs(m[i] - identity[i]) > 1e-4f) {
                return false;
            }
        }
        return true;
    }

    private static int clamp(float v) {
        int i = Math.round(v);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }
}
