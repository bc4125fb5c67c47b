package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Waist: pushes the two waist sides inwards, live from the seek bar.
 */
public class WaistView extends SideWarpView {

    public WaistView(Context context) {
        this(context, null);
    }

    public WaistView(Context context, AttributeSet attrs) {
        super(context, attrs, 0.3f, 0.5f, 0.18f, -1f);
    }
}
