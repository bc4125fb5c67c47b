/*
 * Click handler bound to one grid item and one fixed position, forwarding a tap to that item's
 * image-click listener.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.view.View;

class GalleryImageItem$1 implements View.OnClickListener {
    final GalleryImageItem item;
    final int val$position;

    GalleryImageItem$1(GalleryImageItem galleryImageItem, int i) {
        this.item = galleryImageItem;
        this.val$position = i;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so a listener set or cleared after binding still
        // applies.
        if (this.item.onItemClickListener != null) {
            this.item.onItemClickListener.onImageClick(this.val$position);
        }
    }
}
