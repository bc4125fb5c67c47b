// Stand-in for the maker's filter library (not available): one filter pack as read from its JSON.
package com.jpbrothers.android.filter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {"pack":{"id":int, "key":str, "name":str, "store":bool}, "filters":[FilterInfo...]}
 * A store pack is sold in the store; the others are free.
 */
public class FilterPack {

    private final int id;
    private final String key;
    private final String name;
    private final boolean store;
    private final List<FilterInfo> filters = new ArrayList<>();

    FilterPack(JSONObject json) {
        JSONObject pack = json.optJSONObject("pack");
        if (pack == null) {
            pack = new JSONObject();
        }
        this.id = pack.optInt("id");
        this.key = pack.optString("key", "");
        this.name = pack.optString("name", "");
        this.store = pack.optBoolean("store", false);
        JSONArray list = json.optJSONArray("filters");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    filters.add(new FilterInfo(item, id));
                }
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isStore() {
        return store;
    }

    public List<FilterInfo> getFilters() {
        return Collections.unmodifiableList(filters);
    }
}
