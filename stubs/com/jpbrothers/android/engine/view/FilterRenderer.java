// Stand-in for the maker's camera/GL engine (not available): renders one image through a filter, on the CPU.
package com.jpbrothers.android.engine.view;

import android.graphics.Bitmap;

import com.joeware.android.jni.ImageNativeLibrary;
import com.jpbrothers.android.engine.base.util.Rotation;
import com.jpbrothers.android.engine.filter.EngineFilter;

/**
 * Follows the GL renderer's conventions, so callers' settings mean the same as on a device:
 * the image is flipped in its own axes, then turned clockwise by the rotation, then read back
 * bottom row first (as glReadPixels does), and finally stretched to the output size. The filter's
 * colour matrix is applied to the result.
 */
public class FilterRenderer {

    private EngineFilter filter;
    private Bitmap image;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public FilterRenderer(EngineFilter filter) {
        this.filter = filter;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation != null ? rotation : Rotation.NORMAL;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    /**
     * Takes a copy of the pixels, as a texture upload would, so bitmap may be recycled afterwards;
     * with recycle set, it is recycled here.
     */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        releaseImage();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        image = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (recycle) {
            bitmap.recycle();
        }
    }

    private boolean hasImage() {
        return image != null && !image.isRecycled();
    }

    /**
     * The rendered pixels at width x height, row by row; null without an image.
     */
    public int[] render(int width, int height) {
        if (!hasImage()) {
            return null;
        }
        ImageNativeLibrary work = new ImageNativeLibrary(image);
        if (flipHorizontal) {
            work.flipHorizontal();
        }
        if (flipVertical) {
            work.flipVertical();
        }
        switch (rotation) {
            case ROTATION_90:
                work.rotateCw90();
                break;
            case ROTATION_180:
                work.rotate180();
                break;
            case ROTATION_270:
                work.rotateCcw90();
                break;
            default:
                break;
        }
        // read back bottom row first
        work.flipVertical();
        work.scale(width, height, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
        int[] pixels = work.getPixels();
        if (filter != null) {
            filter.apply(pixels);
        }
        return pixels;
    }

    private void releaseImage() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }

    public void release() {
        releaseImage();
        filter = null;
    }
}
