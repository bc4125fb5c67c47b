package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.base.ui.ArcProgress;

/**
 * Circular progress: a grey ring with an arc of progress degrees (0..360) drawn over it.
 */
public class ProgressWheel extends ArcProgress {

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 360, 0x44000000, CameraConfig.themeColorDark);
    }
}
