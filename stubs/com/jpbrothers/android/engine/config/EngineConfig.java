// Stand-in for the maker's camera/GL engine (not available): the engine's process-wide settings, on top of the base library's.
package com.jpbrothers.android.engine.config;

import com.jpbrothers.android.engine.base.EngineConstants;
import com.jpbrothers.base.config.BaseConfig;

/**
 * Static settings shared by the engine and the app (the app's config class extends this one).
 * com.jpbrothers.android.engine.base.EngineConfig is the same class under its older package name.
 */
public class EngineConfig extends BaseConfig {

    /** Longest picture side the device is allowed. */
    public static int MAX_PIC_SIZE = EngineConstants.MAX_PIC_SIZE;

    /** A decoded picture with a side above this is scaled down before processing. */
    public static int MAX_RESIZE_SIZE = EngineConstants.PIC_SIZE_LIMIT;
}
