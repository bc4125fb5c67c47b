// Stand-in for the maker's filter library (not available): the pack loader under its older access path.
package com.jpbrothers.android.filter;

public final class FilterPacks {

    /** The shared pack loader (FilterPackLoader.INSTANCE). */
    public static final com.jpbrothers.android.filter.FilterPackLoader FilterPackLoader =
            com.jpbrothers.android.filter.FilterPackLoader.INSTANCE;

    private FilterPacks() {
    }
}
