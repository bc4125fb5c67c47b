// Stand-in for the maker's camera/GL engine (not available): image rotation of the editor view, clockwise.
package com.jpbrothers.android.engine.base.util;

public enum IRotation {
    NORMAL(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int degrees;

    IRotation(int degrees) {
        this.degrees = degrees;
    }

    public int asInt() {
        return degrees;
    }
}
