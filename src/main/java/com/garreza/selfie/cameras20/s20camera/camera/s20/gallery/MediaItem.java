/*
 * Contract shared by album grid entries: selectability, header link, media URI, date key, list
 * position.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

public interface MediaItem {

    boolean isSelectable();

    void setHeader(AlbumHeaderItem header);

    String getMediaUri();

    String getDateKey();

    int getPosition();

    void setPosition(int position);
}
