// Stand-in for the maker's camera/GL engine (not available): filters run one after another.
package com.jpbrothers.android.engine.filter;

import android.graphics.ColorMatrix;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends Filter {

    private final List<EngineFilter> filters = new ArrayList<>();

    public FilterGroup() {
    }

    public FilterGroup(List<? extends EngineFilter> filters) {
        if (filters != null) {
            for (EngineFilter f : filters) {
                addFilter(f);
            }
        }
    }

    public void addFilter(EngineFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public List<EngineFilter> getFilters() {
        return filters;
    }

    /**
     * The members in order: the first works on the source, each next one on the previous output.
     */
    @Override
    public ColorMatrix getColorMatrix() {
        ColorMatrix combined = new ColorMatrix();
        for (EngineFilter f : filters) {
            combined.postConcat(f.getColorMatrix());
        }
        return combined;
    }

    /**
     * One filter that renders the whole group as it is now; later changes to the group do not
     * reach it.
     */
    public Filter getRenderFilter() {
        return new Filter(getColorMatrix());
    }
}
