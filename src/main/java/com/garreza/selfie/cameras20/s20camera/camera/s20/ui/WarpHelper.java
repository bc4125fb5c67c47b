/*
 * Warps, blends and blurs row-major ARGB int arrays, where pixel (x, y) is at index y * w + x.
 * bulge and shift both go through warp, which copies the affected rectangle first so that every
 * output pixel is sampled, via sample, from unwarped input. blendCircle mixes a same-sized layer
 * into the image with a radial falloff. blur runs two rounds of a horizontal and a vertical
 * boxPass on a copy, leaving its input array unchanged.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

/**
 * Pixel warps on ARGB int arrays, by inverse mapping with bilinear sampling. Each warp changes only
 * the pixels inside its circle.
 */
public final class WarpHelper {

    /**
     * Not instantiable; all operations are static.
     */
    private WarpHelper() {
    }

    /**
     * Magnifies (strength &gt; 0) or pinches (strength &lt; 0) the circle around (cx, cy).
     * |strength| up to about 0.5 looks natural.
     */
    public static void bulge(int[] px, int w, int h, float cx, float cy, float r, float strength) {
        warp(px, w, h, cx, cy, r, strength, 0, 0);
    }

    /**
     * Pushes the pixels inside the circle by (dx, dy), most at the centre and fading to the edge.
     */
    public static void shift(int[] px, int w, int h, float cx, float cy, float r, float dx, float dy) {
        warp(px, w, h, cx, cy, r, 0, dx, dy);
    }

    private static void warp(int[] px, int w, int h, float cx, float cy, float r, float strength, float dx, float dy) {
        // A radius below 1 or a warp with no effect leaves px untouched.
        if (r < 1 || (strength == 0 && dx == 0 && dy == 0)) {
            return;
        }
        // The copy reaches past the circle by the largest shift plus 2 so shifted samples stay
        // inside it, e.g. dx = 5.3 gives pad 8.
        int pad = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy))) + 2;
        int x0 = Math.max(0, (int) (cx - r) - pad);
        int y0 = Math.max(0, (int) (cy - r) - pad);
        int x1 = Math.min(w - 1, (int) (cx + r) + pad);
        int y1 = Math.min(h - 1, (int) (cy + r) + pad);
        // Nothing to do when the clipped rectangle is empty, i.e. the circle lies off the image.
        if (x0 > x1 || y0 > y1) {
            return;
        }
        int rw = x1 - x0 + 1;
        int rh = y1 - y0 + 1;
        // The copy is needed because px is written in place; without it later pixels would sample
        // already warped neighbours.
        int[] src = new int[rw * rh];
        for (int y = 0; y < rh; y++) {
            System.arraycopy(px, (y0 + y) * w + x0, src, y * rw, rw);
        }
        float r2 = r * r;
        int cy0 = Math.max(0, (int) (cy - r));
        int cy1 = Math.min(h - 1, (int) (cy + r));
        int cx0 = Math.max(0, (int) (cx - r));
        int cx1 = Math.min(w - 1, (int) (cx + r));
        for (int y = cy0; y <= cy1; y++) {
            float vy = y - cy;
            for (int x = cx0; x <= cx1; x++) {
                float vx = x - cx;
                float d2 = vx * vx + vy * vy;
                // Pixels on or outside the circle are kept as they are.
                if (d2 >= r2) {
                    continue;
                }
                // t runs from 0 at the centre to 1 at the edge.
                float t = d2 / r2;
                float sx;
                float sy;
                if (strength != 0) {
                    // With strength 0.5 the centre pixel samples from half its distance (f = 0.5),
                    // which magnifies, while f reaches 1 at the edge; negative strength makes f
                    // above 1 and pinches.
                    float f = 1f - strength * (1f - t);
                    sx = cx + vx * f;
                    sy = cy + vy * f;
                } else {
                    // The push falls off as (1 - t)^2: full at the centre, 0.5625 at half the
                    // radius, 0 at the edge.
                    float f = (1f - t) * (1f - t);
                    // Sampling from x - dx moves the content by +dx.
                    sx = x - dx * f;
                    sy = y - dy * f;
                }
                // Subtracting x0 and y0 converts to coordinates in the copy.
                px[y * w + x] = sample(src, rw, rh, sx - x0, sy - y0);
            }
        }
    }

    /** Bilinear sample, clamped to the array. */
    static int sample(int[] src, int w, int h, float x, float y) {
        // Out-of-range positions take the nearest edge pixel.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x > w - 1) x = w - 1;
        if (y > h - 1) y = h - 1;
        int ix = (int) x;
        int iy = (int) y;
        // At the last column or row both neighbours are the same pixel, so no index goes past the
        // array.
        int ix1 = Math.min(ix + 1, w - 1);
        int iy1 = Math.min(iy + 1, h - 1);
        float fx = x - ix;
        float fy = y - iy;
        int c00 = src[iy * w + ix];
        int c10 = src[iy * w + ix1];
        int c01 = src[iy1 * w + ix];
        int c11 = src[iy1 * w + ix1];
        int out = 0;
        // All four channels, alpha included, at shifts 0, 8, 16 and 24; with fx = 0.25 each row
        // value is 0.75 of the left pixel plus 0.25 of the right.
        for (int shift = 0; shift <= 24; shift += 8) {
            float a = ((c00 >>> shift) & 0xFF) * (1 - fx) + ((c10 >>> shift) & 0xFF) * fx;
            float b = ((c01 >>> shift) & 0xFF) * (1 - fx) + ((c11 >>> shift) & 0xFF) * fx;
            // Adding 0.5 rounds to nearest.
            int v = (int) (a * (1 - fy) + b * fy + 0.5f);
            out |= (Math.min(255, v) << shift);
        }
        return out;
    }

    /**
     * Blends the layer into px inside the circle, fully at the centre and fading to the edge, by
     * amount (0..1).
     */
    public static void blendCircle(int[] px, int[] layer, int w, int h, float cx, float cy, float r, float amount) {
        // The layer must be indexed like px (same w and h); its weight is amount * (1 - d²/r²),
        // e.g. amount 0.8 at half the radius gives 0.6.
        int y0 = Math.max(0, (int) (cy - r));
        int y1 = Math.min(h - 1, (int) (cy + r));
        int x0 = Math.max(0, (int) (cx - r));
        int x1 = Math.min(w - 1, (int) (cx + r));
        float r2 = r * r;
        for (int y = y0; y <= y1; y++) {
            float vy = y - cy;
            for (int x = x0; x <= x1; x++) {
                float vx = x - cx;
                float d2 = vx * vx + vy * vy;
                if (d2 >= r2) {
                    continue;
                }
                float a = amount * (1f - d2 / r2);
                int i = y * w + x;
                int c = px[i];
                int l = layer[i];
                // The alpha of px is kept; the layer's alpha is ignored.
                int out = c & 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int cv = (c >> shift) & 0xFF;
                    int lv = (l >> shift) & 0xFF;
                    out |= ((int) (cv + (lv - cv) * a + 0.5f) & 0xFF) << shift;
                }
                px[i] = out;
            }
        }
    }

    /** Separable box blur with the given radius, run twice (close to a gaussian). */
    public static int[] blur(int[] px, int w, int h, int radius) {
        // Blurs a copy, so px is never changed; a radius below 1 returns the unblurred copy.
        int[] a = px.clone();
        if (radius < 1) {
            return a;
        }
        int[] b = new int[a.length];
        for (int pass = 0; pass < 2; pass++) {
            // Horizontal from a into b, then vertical back into a, so each round ends with the
            // result in a.
            boxPass(a, b, w, h, radius, true);
            boxPass(b, a, w, h, radius, false);
        }
        return a;
    }

    private static void boxPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        // Window size, e.g. radius 2 averages 5 pixels.
        int div = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * w : line;
            int step = horizontal ? 1 : w;
            int sr = 0, sg = 0, sb = 0;
            // Fills the window for the first pixel, repeating the edge pixel for positions before
            // the line start.
            for (int k = -r; k <= r; k++) {
                int c = in[base + Math.max(0, Math.min(len - 1, k)) * step];
                sr += (c >> 16) & 0xFF;
                sg += (c >> 8) & 0xFF;
                sb += c & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                int idx = base + i * step;
                // Alpha is copied from the input; RGB averages are truncated by integer division.
                out[idx] = (in[idx] & 0xFF000000) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                // The window slides by dropping the pixel at i - r and adding the one at i + r +
                // 1, both clamped to the line, so each step costs the same at any radius.
                int cOut = in[base + Math.max(0, i - r) * step];
                int cIn = in[base + Math.min(len - 1, i + r + 1) * step];
                sr += ((cIn >> 16) & 0xFF) - ((cOut >> 16) & 0xFF);
                sg += ((cIn >> 8) & 0xFF) - ((cOut >> 8) & 0xFF);
                sb += (cIn & 0xFF) - (cOut & 0xFF);
            }
        }
    }
}
