// Stand-in for the maker's camera/GL engine (not available): fixed size limits of the engine.
package com.jpbrothers.android.engine.base;

public class EngineConstants {

    /** Longest picture side the engine hands out. */
    public static final int MAX_PIC_SIZE = 4096;

    /** Longest side of one texture (the CPU stand-in keeps the GL figure). */
    public static final int MAX_TEX_SIZE = 4096;

    /** A side at or above this is scaled down before it is saved. */
    public static final int PIC_SIZE_LIMIT = 4096;
}
