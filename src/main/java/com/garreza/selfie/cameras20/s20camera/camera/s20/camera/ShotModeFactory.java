/*
 * Contract for building the shot-mode page fragments from an activity and a page click listener.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.app.Activity;

import java.util.List;

public interface ShotModeFactory {
    List<CameraPageFragment> createModes(Activity context, CameraPageFragment.PageClickListener listener);
}
