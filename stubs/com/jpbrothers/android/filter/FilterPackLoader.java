// Stand-in for the maker's filter library (not available): reads the filter-pack JSON once per process.
package com.jpbrothers.android.filter;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One shared instance (INSTANCE; also reachable as instance and FilterPacks.FilterPackLoader).
 * load takes the packs' JSON texts (see FilterPack) in display order; a text that is null or not
 * valid JSON is skipped.
 */
public final class FilterPackLoader {

    public static final FilterPackLoader INSTANCE = new FilterPackLoader();

    /** The same instance as INSTANCE. */
    public static final FilterPackLoader instance = INSTANCE;

    private final List<FilterPack> packs = new ArrayList<>();
    private boolean loaded;

    private FilterPackLoader() {
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized void load(Context context, String... jsonTexts) {
        packs.clear();
        if (jsonTexts != null) {
            for (String text : jsonTexts) {
                if (text == null || text.trim().isEmpty()) {
                    continue;
                }
                try {
                    packs.add(new FilterPack(new JSONObject(text)));
                } catch (JSONException e) {
                    Log.e("FilterPackLoader", "pack skipped: " + e.getMessage());
                }
            }
        }
        loaded = true;
    }

    public synchronized List<FilterPack> getPacks() {
        return Collections.unmodifiableList(new ArrayList<>(packs));
    }

    /** Every filter of every pack, in pack order. */
    public synchronized List<FilterInfo> getFilters() {
        List<FilterInfo> all = new ArrayList<>();
        for (FilterPack pack : packs) {
            all.addAll(pack.getFilters());
        }
        return all;
    }

    /** null when no loaded pack has a filter with this id. */
    public synchronized FilterInfo findFilter(int id) {
        for (FilterPack pack : packs) {
            for (FilterInfo info : pack.getFilters()) {
                if (info.getId() == id) {
                    return info;
                }
            }
        }
        return null;
    }

    /** null when no pack with this id was loaded. */
    public synchronized FilterPack findPack(int id) {
        for (FilterPack pack : packs) {
            if (pack.getId() == id) {
                return pack;
            }
        }
        return null;
    }
}
