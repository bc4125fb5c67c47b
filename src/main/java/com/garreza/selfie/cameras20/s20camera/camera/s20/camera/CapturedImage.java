package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.graphics.Bitmap;

/**
 * One shot on its way to the album: the picture, its unfiltered copy (kept when originals are
 * saved) and the sticker overlay to burn in. isFixedSize marks a preview (silent) capture, whose
 * size is the preview's, not the camera picture's.
 */
public class CapturedImage {
    public Bitmap secondBitmap;
    public Bitmap mainBitmap;
    public Bitmap overlayBitmap;
    public boolean isFixedSize;

    public CapturedImage(Bitmap secondBitmap, Bitmap mainBitmap, Bitmap overlayBitmap) {
        this.secondBitmap = secondBitmap;
        this.mainBitmap = mainBitmap;
        this.overlayBitmap = overlayBitmap;
    }
}
