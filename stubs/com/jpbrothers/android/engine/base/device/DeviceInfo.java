// Stand-in for the maker's camera/GL engine (not available): device class from the memory the process may use.
package com.jpbrothers.android.engine.base.device;

public class DeviceInfo {

    /** Below this heap limit the device counts as a low-memory one. */
    private static final long LOW_MEMORY_HEAP = 128L * 1024 * 1024;

    public static boolean isLowMemoryDevice() {
        return Runtime.getRuntime().maxMemory() < LOW_MEMORY_HEAP;
    }
}
