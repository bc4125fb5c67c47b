/*
 * Mutable holder for one shot mode's title and selection state, which DefaultShotModeFactory fills
 * before building each page.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

public class ShotModeItem {
    private String title;
    private boolean enabled;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
