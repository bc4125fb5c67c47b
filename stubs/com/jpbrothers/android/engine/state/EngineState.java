// Stand-in for the maker's camera/GL engine (not available): the engine's live state.
package com.jpbrothers.android.engine.state;

public class EngineState {

    /** Device orientation in degrees (0, 90, 180, 270) that captures are taken at. */
    public static int orientation = 0;

    /** True while the engine's front-camera output is already mirrored. */
    public static boolean isMirror = false;
}
