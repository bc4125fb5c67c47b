package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

/**
 * A selected filter as the filter strip places it: the filter and its index inside its group of the
 * strip (favourites, or its pack).
 */
public class FilterItem {

    private final CandyFilter filter;
    private final int indexInPack;

    public FilterItem(CandyFilter filter, int indexInPack) {
        this.filter = filter;
        this.indexInPack = indexInPack;
    }

    public CandyFilter getFilter() {
        return filter;
    }

    public int getIndexInPack() {
        return indexInPack;
    }

    public boolean isFavorite() {
        return filter.isFavorite();
    }

    public int getCategory() {
        return filter.getCategory();
    }
}
