// Stand-in for the maker's camera/GL engine (not available): device limits the engine works under.
package com.jpbrothers.android.engine.base.util;

import com.jpbrothers.android.engine.base.device.DeviceInfo;

public class EngineUtils {

    /**
     * A limited device cannot render the largest pictures: little memory or a single core.
     */
    public static boolean isLimitedDevice() {
        return DeviceInfo.isLowMemoryDevice() || Runtime.getRuntime().availableProcessors() < 2;
    }
}
