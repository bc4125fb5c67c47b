package com.garreza.selfie.cameras20.s20camera.camera.s20.ui.circleprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Round, indeterminate progress spinner shown while an image is saved or loaded.
 */
public class CandyCircleProgress extends ProgressBar {

    public CandyCircleProgress(Context context) {
        this(context, null);
    }

    public CandyCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }
}
