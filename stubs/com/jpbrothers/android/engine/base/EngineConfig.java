// Stand-in for the maker's camera/GL engine (not available): the engine config under its older package name.
package com.jpbrothers.android.engine.base;

/**
 * The same settings as com.jpbrothers.android.engine.config.EngineConfig: every static is
 * inherited from it, so both names read and write one value.
 */
public class EngineConfig extends com.jpbrothers.android.engine.config.EngineConfig {
}
