// Stand-in for the maker's filter library (not available): names of the filter categories.
package com.jpbrothers.android.filter;

public final class FilterLoader {

    private FilterLoader() {
    }

    /**
     * A filter's category is the id of its pack; its name is the pack's name ("" when no such
     * pack is loaded).
     */
    public static String getCategoryName(int category) {
        FilterPack pack = FilterPackLoader.INSTANCE.findPack(category);
        return pack != null ? pack.getName() : "";
    }
}
