// Stand-in for the maker's camera/GL engine (not available): one colour filter, with the common adjustments.
package com.jpbrothers.android.engine.filter;

import android.graphics.Color;
import android.graphics.ColorMatrix;

/**
 * A filter with its own colour matrix. The static makers give the usual adjustments; they can be
 * chained with then(), and withIntensity() fades the effect toward no change.
 */
public class Filter extends EngineFilter {

    private final ColorMatrix matrix;

    public Filter() {
        this(new ColorMatrix());
    }

    public Filter(ColorMatrix matrix) {
        this.matrix = new ColorMatrix(matrix);
    }

    @Override
    public ColorMatrix getColorMatrix() {
        return new ColorMatrix(matrix);
    }

    /**
     * This filter followed by next (next works on this one's output).
     */
    public Filter then(EngineFilter next) {
        ColorMatrix combined = getColorMatrix();
        combined.postConcat(next.getColorMatrix());
        return new Filter(combined);
    }

    /**
     * intensity 0 = no change, 1 = the full effect; values between fade each matrix entry.
     */
    public Filter withIntensity(float intensity) {
        float k = Math.max(0f, Math.min(1f, intensity));
        float[] identity = new ColorMatrix().getArray();
        float[] m = matrix.getArray();
        float[] out = new float[20];
        for (int i = 0; i < 20; i++) {
            out[i] = identity[i] + (m[i] - identity[i]) * k;
        }
        return new Filter(new ColorMatrix(out));
    }

    /** amount -1..1, added to each channel as a share of full scale. */
    public static Filter brightness(float amount) {
        float t = amount * 255f;
        return new Filter(new ColorMatrix(new float[]{
                1, 0, 0, 0, t,
                0, 1, 0, 0, t,
                0, 0, 1, 0, t,
                0, 0, 0, 1, 0}));
    }

    /** factor 1 = no change; below 1 flattens around mid grey, above 1 spreads. */
    public static Filter contrast(float factor) {
        float t = 128f * (1f - factor);
        return new Filter(new ColorMatrix(new float[]{
                factor, 0, 0, 0, t,
                0, factor, 0, 0, t,
                0, 0, factor, 0, t,
                0, 0, 0, 1, 0}));
    }

    /** factor 1 = no change, 0 = grey. */
    public static Filter saturation(float factor) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(factor);
        return new Filter(m);
    }

    /** ev stops of light: each stop doubles (or halves) every channel. */
    public static Filter exposure(float ev) {
        float s = (float) Math.pow(2, ev);
        ColorMatrix m = new ColorMatrix();
        m.setScale(s, s, s, 1);
        return new Filter(m);
    }

    /** amount -1..1: above 0 warmer (more red, less blue), below 0 cooler. */
    public static Filter warmth(float amount) {
        float t = amount * 30f;
        return new Filter(new ColorMatrix(new float[]{
                1, 0, 0, 0, t,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, -t,
                0, 0, 0, 1, 0}));
    }

    /** Moves every pixel toward color by amount 0..1. */
    public static Filter tint(int color, float amount) {
        float k = Math.max(0f, Math.min(1f, amount));
        float keep = 1f - k;
        return new Filter(new ColorMatrix(new float[]{
                keep, 0, 0, 0, Color.red(color) * k,
                0, keep, 0, 0, Color.green(color) * k,
                0, 0, keep, 0, Color.blue(color) * k,
                0, 0, 0, 1, 0}));
    }
}
