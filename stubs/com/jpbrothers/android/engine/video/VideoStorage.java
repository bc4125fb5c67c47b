// Stand-in for the maker's camera/GL engine (not available): where recorded videos are kept.
package com.jpbrothers.android.engine.video;

import java.io.File;

public class VideoStorage {

    private static File baseDir;

    public static void setBaseDir(File dir) {
        baseDir = dir;
    }

    /**
     * The folder recordings go to; null until setBaseDir was called.
     */
    public static File getBaseDir() {
        return baseDir;
    }
}
