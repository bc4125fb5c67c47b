package com.garreza.selfie.cameras20.s20camera.camera.s20.common;

import android.content.res.Resources;

/**
 * Layout heights shared by the body edit screens, in pixels.
 */
public class Dimens {
    /** Height of a horizontal thumbnail list. */
    public static int thumbListHeight = (int) (72 * Resources.getSystem().getDisplayMetrics().density);
    /** Empty space kept below the bottom menu. */
    public static int bottomSpaceHeight = (int) (16 * Resources.getSystem().getDisplayMetrics().density);
}
