package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Home item ids and the editor navigation id each one opens. The navigation id is passed to
 * ActivityAlbum and CameraActivity as the "navigation" extra.
 */
public final class ItemIds {

    public static final int NAV_NONE = -1;
    public static final int NAV_BEAUTY = 100;
    public static final int NAV_BODY = 112;
    public static final int NAV_FILTER = 200;

    public static final String ITEM_EDIT_FILTER = "ITEM_EDIT_FILTER";
    public static final String ITEM_FEATURE_FILTER_DOWNLOAD = "ITEM_FEATURE_FILTER_DOWNLOAD";
    public static final String ITEM_MAIN_FEED_AD = "ITEM_MAIN_FEED_AD";

    /** Feed items in display order: menu name to navigation id. */
    static final Map<String, Integer> FEATURES = new LinkedHashMap<>();

    static {
        FEATURES.put("Auto Beauty", 101);
        FEATURES.put("Face Lift", 102);
        FEATURES.put("Eye", 103);
        FEATURES.put("Nose", 104);
        FEATURES.put("Smile", 105);
        FEATURES.put("Dark Circle", 106);
        FEATURES.put("Blur", 107);
        FEATURES.put("Abs", 113);
        FEATURES.put("Waist", 114);
        FEATURES.put("Breast", 115);
        FEATURES.put("Pelvis", 116);
        FEATURES.put("Skin Tone", 117);
        FEATURES.put("Tall", 118);
        FEATURES.put(ITEM_EDIT_FILTER, NAV_FILTER);
        FEATURES.put(ITEM_FEATURE_FILTER_DOWNLOAD, 201);
    }

    private ItemIds() {
    }

    /**
     * Null, "" and unknown ids give -1 (no navigation).
     */
    public static int toNavigationId(String id) {
        if (id == null || id.isEmpty()) {
            return NAV_NONE;
        }
        Integer nav = FEATURES.get(id);
        return nav != null ? nav : NAV_NONE;
    }
}
