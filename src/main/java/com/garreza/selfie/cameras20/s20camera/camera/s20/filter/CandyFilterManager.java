package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraEvents;
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.OfferwallManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.android.filter.FilterInfo;
import com.jpbrothers.android.filter.FilterPack;
import com.jpbrothers.android.filter.FilterPackLoader;
import com.jpbrothers.base.util.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The camera's filter list and selection. {@link #getFilters()} holds every filter of the loaded packs;
 * {@link #getList()} the ones the filter strip shows: favourites first, then the shown filters pack by
 * pack. Filters of a store pack the signed-in user does not own are locked and cannot be applied.
 * selectedIndex is the selected filter's position in the filter strip (with its split and store rows).
 */
public class CandyFilterManager {

    public interface FilterCallback {
        void onFilterSelected(CandyFilter filter, int position);

        void onFilterPreview(CandyFilter filter, int position);

        /**
         * A filter was added to (true) or removed from (false) the favourites.
         */
        void onFilterStateChanged(int position, boolean is43);
    }

    private static final String KEY_FAVORITES = "filter_favorites";
    private static final String KEY_HIDDEN = "filter_hidden";
    private static final String KEY_LAST = "filter_last_id";
    private static final String KEY_STRENGTH = "filter_strength_";

    private final Context context;
    private final FilterCallback callback;
    private final SharedPreferences prefs;

    private final List<CandyFilter> filters = new ArrayList<>();
    private final List<CandyFilter> list = new ArrayList<>();
    private final List<CandyPack> packs = new ArrayList<>();
    private final Map<CandyFilter, Boolean> pendingSettings = new HashMap<>();

    private CandyFilter selected;
    private int selectedIndex = -1;
    private int currentPackIndex = 0;

    CandyFilterManager(Context context, FilterCallback callback, int preselect) {
        this.context = context;
        this.callback = callback;
        this.prefs = context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE);
        build();

        CandyFilter first = preselect != -1 ? findById(preselect) : null;
        if (first == null || first.isLocked()) {
            first = findById(prefs.getInt(KEY_LAST, -1));
        }
        if (first == null || first.isLocked() || !list.contains(first)) {
            first = firstUnlocked();
        }
        if (first != null) {
            select(list.indexOf(first), false);
        }
    }

    // ---- lists

    private void build() {
        filters.clear();
        packs.clear();
        packs.add(new CandyPack(CandyPack.FAVORITES_ID, "Favorite"));
        Set<Integer> owned = ownedPacks(context);
        for (FilterPack pack : FilterPackLoader.INSTANCE.getPacks()) {
            packs.add(new CandyPack(pack.getId(), pack.getName()));
            for (FilterInfo info : pack.getFilters()) {
                CandyFilter filter = new CandyFilter(info, pack);
                filter.setLocked(pack.isStore() && !owned.contains(pack.getId()));
                filter.setStrength(prefs.getInt(KEY_STRENGTH + info.getId(), info.getIntensity()));
                filters.add(filter);
            }
        }
        List<String> favorites = split(prefs.getString(KEY_FAVORITES, ""));
        for (int i = 0; i < favorites.size(); i++) {
            CandyFilter filter = findById(parse(favorites.get(i)));
            if (filter != null) {
                filter.setFavoriteIndex(i);
            }
        }
        for (String id : split(prefs.getString(KEY_HIDDEN, ""))) {
            CandyFilter filter = findById(parse(id));
            if (filter != null) {
                filter.setEnabled(false);
            }
        }
        rebuildList();
    }

    private void rebuildList() {
        list.clear();
        List<CandyFilter> favorites = new ArrayList<>();
        for (CandyFilter filter : filters) {
            if (filter.isFavorite()) {
                favorites.add(filter);
            }
        }
        Collections.sort(favorites, (a, b) -> a.getFavoriteIndex() - b.getFavoriteIndex());
        list.addAll(favorites);
        for (CandyFilter filter : filters) {
            if (!filter.isFavorite() && filter.isEnabled()) {
                list.add(filter);
            }
        }
        if (selected != null) {
            int index = list.indexOf(selected);
            if (index >= 0) {
                selectedIndex = positionInStrip(index)[0];
                currentPackIndex = packIndexOf(selected);
            }
        }
    }

    /**
     * Packs a user owns, read from the signed-in user saved under "offerwall_user" (filters[i].key).
     */
    static Set<Integer> ownedPacks(Context context) {
        Set<Integer> owned = new HashSet<>();
        String saved = context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE).getString("offerwall_user", null);
        if (saved == null) {
            return owned;
        }
        try {
            JSONArray array = new JSONObject(saved).optJSONArray("filters");
            for (int i = 0; array != null && i < array.length(); i++) {
                owned.add(array.getJSONObject(i).getInt("key"));
            }
        } catch (Exception e) {
            // an unreadable saved user owns nothing
        }
        return owned;
    }

    public List<CandyFilter> getList() {
        return list;
    }

    public List<CandyFilter> getFilters() {
        return filters;
    }

    /**
     * The filter strip's pack bar: the favourites pack (99) first, then the loaded packs.
     */
    public List<CandyPack> getPacks() {
        return packs;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getCurrentPackIndex() {
        return currentPackIndex;
    }

    public CandyFilter getSelectedFilter() {
        return selected;
    }

    /**
     * The position of a pack in the pack bar.
     */
    public int positionOfPack(int packIndex) {
        return Math.max(0, Math.min(packIndex, packs.size() - 1));
    }

    public int getFavoriteCount() {
        int count = 0;
        for (CandyFilter filter : filters) {
            if (filter.isFavorite()) {
                count++;
            }
        }
        return count;
    }

    // ---- selection

    /**
     * Selects the filter at this index of {@link #getList()}. A locked filter is not applied: the store
     * opens instead.
     */
    public void selectFilter(int index) {
        if (index < 0 || index >= list.size()) {
            return;
        }
        if (list.get(index).isLocked()) {
            if (context instanceof Activity) {
                new OfferwallManager().openStore((Activity) context);
            }
            return;
        }
        select(index, true);
    }

    public void nextFilter() {
        step(1);
    }

    public void previousFilter() {
        step(-1);
    }

    private void step(int direction) {
        int size = list.size();
        if (size == 0) {
            return;
        }
        int start = selected != null ? list.indexOf(selected) : -1;
        for (int n = 1; n <= size; n++) {
            int index = ((start + direction * n) % size + size) % size;
            if (!list.get(index).isLocked()) {
                select(index, true);
                return;
            }
        }
    }

    private void select(int index, boolean fromUser) {
        CandyFilter filter = list.get(index);
        selected = filter;
        int[] place = positionInStrip(index);
        selectedIndex = place[0];
        currentPackIndex = packIndexOf(filter);
        prefs.edit().putInt(KEY_LAST, filter.getId()).apply();
        // the engine applies this filter at the user's strength for it
        FilterEngine engine = FilterEngine.FilterEngineProvider.getEngine();
        if (engine != null) {
            engine.setIntensity(filter.getStrength());
        }
        if (fromUser) {
            callback.onFilterSelected(filter, index);
        } else {
            callback.onFilterPreview(filter, index);
        }
        EventBus.getInstance().post(new CameraEvents.FilterChange(null, new FilterItem(filter, place[0] - place[1]), place[1], fromUser));
    }

    /**
     * {strip position, position of the first row of its group} for an index of the list, laid out as
     * the filter strip lays it out: split and store rows first while the camera is active, a split
     * before the favourites and before each pack.
     */
    private int[] positionInStrip(int index) {
        int position = CameraConfig.isCameraActive() ? 2 : 0;
        int groupStart = position;
        int lastType = 0;
        boolean hasFav = false;
        for (int i = 0; i < list.size(); i++) {
            CandyFilter filter = list.get(i);
            if (filter.isFavorite()) {
                if (!hasFav) {
                    hasFav = true;
                    lastType = CandyPack.FAVORITES_ID;
                    position++;
                    groupStart = position;
                }
            } else if (filter.getCategory() != lastType) {
                lastType = filter.getCategory();
                position++;
                groupStart = position;
            }
            if (i == index) {
                return new int[]{position, groupStart};
            }
            position++;
        }
        return new int[]{-1, -1};
    }

    private int packIndexOf(CandyFilter filter) {
        if (filter.isFavorite()) {
            return 0;
        }
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).getPackId() == filter.getCategory()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Rebuilds the lists (pack ownership may have changed) and applies the selected filter again.
     */
    public void reload() {
        int selectedId = selected != null ? selected.getId() : -1;
        selected = null;
        build();
        CandyFilter filter = findById(selectedId);
        if (filter == null || filter.isLocked() || !list.contains(filter)) {
            filter = firstUnlocked();
        }
        if (filter != null) {
            select(list.indexOf(filter), false);
        }
    }

    /**
     * The filter panel opened: tell the strip where the selection is.
     */
    public void showFilterList() {
        if (selected != null && list.contains(selected)) {
            int[] place = positionInStrip(list.indexOf(selected));
            EventBus.getInstance().post(new CameraEvents.FilterChange(null, new FilterItem(selected, place[0] - place[1]), place[1], false));
        }
    }

    /**
     * Back from the album or the store: a pack may have been bought.
     */
    public void onReturnFromAlbum() {
        reload();
    }

    // ---- favourites

    /**
     * Adds or removes a favourite by filter id; the new state, or null when there is no such filter.
     */
    public Boolean toggleFavorite(int filterId) {
        CandyFilter filter = findById(filterId);
        if (filter == null) {
            return null;
        }
        if (filter.isFavorite()) {
            int removed = filter.getFavoriteIndex();
            filter.setFavoriteIndex(-1);
            for (CandyFilter other : filters) {
                if (other.getFavoriteIndex() > removed) {
                    other.setFavoriteIndex(other.getFavoriteIndex() - 1);
                }
            }
        } else {
            filter.setFavoriteIndex(getFavoriteCount());
        }
        saveFavorites();
        rebuildList();
        callback.onFilterStateChanged(list.indexOf(filter), filter.isFavorite());
        return filter.isFavorite();
    }

    private void saveFavorites() {
        List<CandyFilter> favorites = new ArrayList<>();
        for (CandyFilter filter : filters) {
            if (filter.isFavorite()) {
                favorites.add(filter);
            }
        }
        Collections.sort(favorites, (a, b) -> a.getFavoriteIndex() - b.getFavoriteIndex());
        List<String> ids = new ArrayList<>();
        for (CandyFilter filter : favorites) {
            ids.add(String.valueOf(filter.getId()));
        }
        prefs.edit().putString(KEY_FAVORITES, TextUtils.join(",", ids)).apply();
    }

    // ---- strength

    public void setIntensity(int value) {
        if (selected != null) {
            selected.setStrength(value);
        }
    }

    public void finishAdjust() {
        if (selected != null) {
            prefs.edit().putInt(KEY_STRENGTH + selected.getId(), selected.getStrength()).apply();
        }
    }

    /**
     * The strength bar is hidden for the original filter (id 999, nothing to adjust) and for unknown ids.
     */
    public boolean isExposureHidden(int filterId) {
        CandyFilter filter = findById(filterId);
        return filter == null || filter.getId() == 999;
    }

    // ---- filter setting screen

    /**
     * Previews a filter chosen in the setting list without changing the selection.
     */
    public void updateFilter(CandyFilter filter) {
        if (filter != null && !filter.isLocked()) {
            callback.onFilterPreview(filter, list.indexOf(filter));
        }
    }

    /**
     * Stages whether a filter is shown in the strip; saveFilterSetting applies the staged values.
     */
    public void updateFilter(CandyFilter filter, boolean enabled) {
        pendingSettings.put(filter, enabled);
    }

    public void saveFilterSetting() {
        for (Map.Entry<CandyFilter, Boolean> entry : pendingSettings.entrySet()) {
            entry.getKey().setEnabled(entry.getValue());
        }
        pendingSettings.clear();
        List<String> hidden = new ArrayList<>();
        for (CandyFilter filter : filters) {
            if (!filter.isEnabled()) {
                hidden.add(String.valueOf(filter.getId()));
            }
        }
        prefs.edit().putString(KEY_HIDDEN, TextUtils.join(",", hidden)).apply();
        rebuildList();
        if (selected != null && !list.contains(selected)) {
            selected = null;
        }
    }

    /**
     * The setting screen closed: staged values are dropped and the selected filter is applied again.
     */
    public void endFilterSetting() {
        pendingSettings.clear();
        CandyFilter filter = selected != null ? selected : firstUnlocked();
        if (filter != null && list.contains(filter)) {
            select(list.indexOf(filter), false);
        }
    }

    /**
     * Saves the user's filter state. The manager stays usable: it is shared by the camera screen and
     * its panels.
     */
    public void release() {
        saveFavorites();
        if (selected != null) {
            prefs.edit().putInt(KEY_LAST, selected.getId()).apply();
        }
    }

    // ---- helpers

    private CandyFilter findById(int id) {
        for (CandyFilter filter : filters) {
            if (filter.getId() == id) {
                return filter;
            }
        }
        return null;
    }

    private CandyFilter firstUnlocked() {
        for (CandyFilter filter : list) {
            if (!filter.isLocked()) {
                return filter;
            }
        }
        return null;
    }

    private static List<String> split(String value) {
        List<String> parts = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
