// Stand-in for the maker's base library (not available): asks the runtime to free memory.
package com.jpbrothers.base.util;

public final class MemoryCleaner {

    private MemoryCleaner() {
    }

    /** Runs finalizers and a garbage collection, for after large bitmaps were dropped. */
    public static void clean() {
        System.runFinalization();
        Runtime.getRuntime().gc();
    }
}
