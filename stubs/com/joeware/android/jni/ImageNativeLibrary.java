// Stand-in for the maker's native image library (not available): rotate, flip, crop and scale in plain Java on ARGB pixels.
package com.joeware.android.jni;

import android.graphics.Bitmap;

/**
 * Holds a copy of a bitmap's pixels, so the caller may recycle the bitmap right after the
 * constructor. Every operation works on that copy; getBitmap returns a new mutable ARGB_8888
 * bitmap of the current pixels.
 */
public class ImageNativeLibrary {

    public enum ScaleMethod {
        BilinearInterpolation
    }

    private int[] pixels;
    private int width;
    private int height;

    public ImageNativeLibrary(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The live pixel array, row by row; changes to it change this image.
     */
    public int[] getPixels() {
        return pixels;
    }

    /** Quarter turn clockwise: the left column becomes the top row. */
    public void rotateCw90() {
        int[] out = new int[pixels.length];
        int newWidth = height;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int dx = height - 1 - y;
            for (int x = 0; x < width; x++) {
                out[x * newWidth + dx] = pixels[row + x];
            }
        }
        pixels = out;
        width = newWidth;
        height = out.length / newWidth;
    }

    /** Quarter turn counter-clockwise: the top row becomes the left column. */
    public void rotateCcw90() {
        int[] out = new int[pixels.length];
        int newWidth = height;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                out[(width - 1 - x) * newWidth + y] = pixels[row + x];
            }
        }
        pixels = out;
        width = newWidth;
        height = out.length / newWidth;
    }

    public void rotate180() {
        for (int i = 0, j = pixels.length - 1; i < j; i++, j--) {
            int t = pixels[i];
            pixels[i] = pixels[j];
            pixels[j] = t;
        }
    }

    /** The editor's name for rotateCw90. */
    public void rotate90() {
        rotateCw90();
    }

    /** The editor's name for rotateCcw90 (three quarter turns clockwise). */
    public void rotate270() {
        rotateCcw90();
    }

    /** Mirrors left and right. */
    public void flipHorizontal() {
        for (int y = 0; y < height; y++) {
            for (int i = y * width, j = i + width - 1; i < j; i++, j--) {
                int t = pixels[i];
                pixels[i] = pixels[j];
                pixels[j] = t;
            }
        }
    }

    /** Mirrors top and bottom. */
    public void flipVertical() {
        int[] row = new int[width];
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(pixels, top * width, row, 0, width);
            System.arraycopy(pixels, bottom * width, pixels, top * width, width);
            System.arraycopy(row, 0, pixels, bottom * width, width);
        }
    }

    /**
     * Keeps the given rectangle, clipped to the image.
     */
    public void crop(int left, int top, int cropWidth, int cropHeight) {
        left = Math.max(0, Math.min(left, width - 1));
        top = Math.max(0, Math.min(top, height - 1));
        cropWidth = Math.max(1, Math.min(cropWidth, width - left));
        cropHeight = Math.max(1, Math.min(cropHeight, height - top));
        int[] out = new int[cropWidth * cropHeight];
        for (int y = 0; y < cropHeight; y++) {
            System.arraycopy(pixels, (top + y) * width + left, out, y * cropWidth, cropWidth);
        }
        pixels = out;
        width = cropWidth;
        height = cropHeight;
    }

    public void scale(int newWidth, int newHeight, ScaleMethod method) {
        newWidth = Math.max(1, newWidth);
        newHeight = Math.max(1, newHeight);
        if (newWidth == width && newHeight == height) {
            return;
        }
        int[] out = new int[newWidth * newHeight];
        float sx = (float) width / newWidth;
        float sy = (float) height / newHeight;
        for (int y = 0; y < newHeight; y++) {
            float fy = Math.max(0f, (y + 0.5f) * sy - 0.5f);
            int y0 = Math.min(height - 1, (int) fy);
            int y1 = Math.min(height - 1, y0 + 1);
            float wy = fy - y0;
            for (int x = 0; x < newWidth; x++) {
                float fx = Math.max(0f, (x + 0.5f) * sx - 0.5f);
                int x0 = Math.min(width - 1, (int) fx);
                int x1 = Math.min(width - 1, x0 + 1);
                float wx = fx - x0;
                out[y * newWidth + x] = blend(pixels[y0 * width + x0], pixels[y0 * width + x1],
                        pixels[y1 * width + x0], pixels[y1 * width + x1], wx, wy);
            }
        }
        pixels = out;
        width = newWidth;
        height = newHeight;
    }

    private static int blend(int c00, int c10, int c01, int c11, float wx, float wy) {
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            float top = ((c00 >>> shift) & 0xff) * (1 - wx) + ((c10 >>> shift) & 0xff) * wx;
            float bottom = ((c01 >>> shift) & 0xff) * (1 - wx) + ((c11 >>> shift) & 0xff) * wx;
            int v = Math.round(top * (1 - wy) + bottom * wy);
            result |= (Math.max(0, Math.min(255, v)) << shift);
        }
        return result;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
