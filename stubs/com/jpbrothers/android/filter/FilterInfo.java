// Stand-in for the maker's filter library (not available): one filter of a pack, with its colour settings.
package com.jpbrothers.android.filter;

import android.graphics.Color;

import com.jpbrothers.android.engine.filter.Filter;

import org.json.JSONObject;

/**
 * One entry of a pack's "filters" array:
 * {"id":int, "name":str, "subName":str, "color":"#rrggbb" (its colour in the filter strip), "type":int, "intensity":0..100, "option":int,
 *  "brightness":-1..1, "contrast":factor, "saturation":factor, "warmth":-1..1,
 *  "tint":"#rrggbb", "tintAmount":0..1}
 * Missing colour keys mean no change. type and option are handed on to the filter builder as
 * they are (type 0 is a colour filter).
 */
public class FilterInfo {

    private final int id;
    private final String name;
    private final String subName;
    private final String colorHex;
    private final int type;
    private final int intensity;
    private final int option;
    private final int category;
    private final float brightness;
    private final float contrast;
    private final float saturation;
    private final float warmth;
    private final int tint;
    private final float tintAmount;

    FilterInfo(JSONObject json, int category) {
        this.id = json.optInt("id");
        this.name = json.optString("name", "");
        this.subName = json.optString("subName", "");
        this.colorHex = json.optString("color", "#808080");
        this.type = json.optInt("type", 0);
        this.intensity = json.optInt("intensity", 100);
        this.option = json.optInt("option", 0);
        this.category = category;
        this.brightness = (float) json.optDouble("brightness", 0);
        this.contrast = (float) json.optDouble("contrast", 1);
        this.saturation = (float) json.optDouble("saturation", 1);
        this.warmth = (float) json.optDouble("warmth", 0);
        this.tint = json.has("tint") ? Color.parseColor(json.optString("tint")) : Color.WHITE;
        this.tintAmount = json.has("tint") ? (float) json.optDouble("tintAmount", 0) : 0f;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubName() {
        return subName;
    }

    public String getColorHex() {
        return colorHex;
    }

    public int getType() {
        return type;
    }

    /** The pack's default strength, 0..100. */
    public int getIntensity() {
        return intensity;
    }

    public int getOption() {
        return option;
    }

    /** The id of the pack the filter belongs to. */
    public int getCategory() {
        return category;
    }

    /**
     * The colour filter at strength 0..1 (1 = as the pack defines it, 0 = no change).
     */
    public Filter createFilter(float strength) {
        Filter filter = Filter.brightness(brightness)
                .then(Filter.contrast(contrast))
                .then(Filter.saturation(saturation))
                .then(Filter.warmth(warmth))
                .then(Filter.tint(tint, tintAmount));
        return filter.withIntensity(strength);
    }
}
