/*
 * Pairs a text label with a Drawable icon through getters and setters. clearIcon drops the icon so
 * getIcon returns null afterwards.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.model;

import android.graphics.drawable.Drawable;

public class IconItem {
    private String label;
    private Drawable icon;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    /**
     * Only the field is cleared; the Drawable object itself is left untouched.
     */
    public void clearIcon() {
        if (icon != null) {
            icon = null;
        }
    }
}
