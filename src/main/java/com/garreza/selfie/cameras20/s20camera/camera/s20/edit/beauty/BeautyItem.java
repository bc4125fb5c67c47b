package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

/**
 * One entry of a texture list: the thumbnail shown in the list and the image laid over the photo.
 */
public class BeautyItem {
    private final int thumbRes;
    private final int imageRes;

    public BeautyItem(int thumbRes, int imageRes) {
        this.thumbRes = thumbRes;
        this.imageRes = imageRes;
    }

    public int getThumbRes() {
        return thumbRes;
    }

    public int getImageRes() {
        return imageRes;
    }
}
