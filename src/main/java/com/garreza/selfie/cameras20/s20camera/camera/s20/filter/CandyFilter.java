package com.garreza.selfie.cameras20.s20camera.camera.s20.filter;

import com.jpbrothers.android.filter.FilterInfo;
import com.jpbrothers.android.filter.FilterPack;

/**
 * One filter of a pack as the camera shows it: the pack data plus the user's state (favourite order,
 * shown in the strip, strength). A filter of a store pack the user does not own is locked.
 */
public class CandyFilter {

    private final FilterInfo info;
    private final FilterPack pack;
    private int strength;
    private int favoriteIndex = -1;
    private boolean enabled = true;
    private boolean locked;

    CandyFilter(FilterInfo info, FilterPack pack) {
        this.info = info;
        this.pack = pack;
        this.strength = info.getIntensity();
    }

    public FilterInfo getInfo() {
        return info;
    }

    public int getId() {
        return info.getId();
    }

    public int getFilterId() {
        return info.getId();
    }

    public String getName() {
        return info.getName();
    }

    public String getSubName() {
        return info.getSubName();
    }

    /**
     * The category is the id of the pack the filter belongs to.
     */
    public int getCategory() {
        return pack.getId();
    }

    public FilterPack getPack() {
        return pack;
    }

    public String getColorHex() {
        return info.getColorHex();
    }

    /** The user's strength for this filter, 0-100 (the pack's default until changed). */
    public int getStrength() {
        return strength;
    }

    void setStrength(int strength) {
        this.strength = Math.max(0, Math.min(100, strength));
    }

    public int getFavoriteIndex() {
        return favoriteIndex;
    }

    void setFavoriteIndex(int favoriteIndex) {
        this.favoriteIndex = favoriteIndex;
    }

    public boolean isFavorite() {
        return favoriteIndex >= 0;
    }

    public boolean isLocked() {
        return locked;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
