/*
 * Runs the shared external edit flow with the "nav_decoration light_effect" navigation key.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

public class ActivityExternEditEffect extends ActivityExternEditBase {

    @Override
    protected String getNavigationKey() {
        return "nav_decoration light_effect";
    }
}
