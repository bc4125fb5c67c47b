package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

/**
 * One entry of the filter strip's pack bar: a loaded pack, or the favourites (id 99).
 */
public class CandyPack {

    public static final int FAVORITES_ID = 99;

    private final int packId;
    private final String name;

    public CandyPack(int packId, String name) {
        this.packId = packId;
        this.name = name;
    }

    public int getPackId() {
        return packId;
    }

    public String getName() {
        return name;
    }
}
