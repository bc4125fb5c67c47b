package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Hips: pushes the two hip sides outwards, live from the seek bar.
 */
public class PelvisView extends SideWarpView {

    public PelvisView(Context context) {
        this(context, null);
    }

    public PelvisView(Context context, AttributeSet attrs) {
        super(context, attrs, 0.28f, 0.62f, 0.2f, 1f);
    }
}
