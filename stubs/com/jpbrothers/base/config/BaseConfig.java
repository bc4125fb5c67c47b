// Stand-in for the maker's base library (not available): process-wide layout values shared with the engine config.
package com.jpbrothers.base.config;

/**
 * Written by the screen-layout code once the screen size is known, read by every screen (also
 * through the engine and app config classes that extend this one).
 */
public class BaseConfig {

    /** Height of the bottom menu in pixels. */
    public static int bottomMenuHeight;

    /** Space kept under the bottom menu's content in pixels. */
    public static int bottomMenuOffset;
}
