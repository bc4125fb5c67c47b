// Stand-in for the maker's camera/GL engine (not available): engine switches, and the picture the stand-in camera sees.
package com.jpbrothers.android.engine.settings;

import android.graphics.Color;

public class EngineSettings {

    /** When set, front-camera shots are not mirrored on save. */
    public static boolean skipFrontMirror = false;

    /**
     * The image file the stand-in camera "sees": every preview frame and picture is cut from it.
     * The run hands it with the system property engine.camera.image, or sets this field.
     * With no readable file, the camera sees a plain picture of cameraImageColor.
     */
    public static String cameraImagePath = System.getProperty("engine.camera.image");

    /** Colour of the plain picture used when cameraImagePath names no readable image. */
    public static int cameraImageColor = Color.rgb(0x4a, 0x90, 0xd9);
}
