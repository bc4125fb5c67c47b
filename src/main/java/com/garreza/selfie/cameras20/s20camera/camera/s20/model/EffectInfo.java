package com.garreza.selfie.cameras20.s20camera.camera.s20.model;

public class EffectInfo {

    public String description;
    public String name;
    /**
     * Defaults to 0. name and description stay null until set.
     */
    public int sortOrder = 0;
    /**
     * Media row this entry was read from (GalleryLoader): its id, file path and DATE_MODIFIED.
     */
    public int fileId;
    public String source;
    public String originSource;
}
