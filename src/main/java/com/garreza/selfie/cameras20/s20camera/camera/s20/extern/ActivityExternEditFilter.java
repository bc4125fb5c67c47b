/*
 * Runs the shared external edit flow with the "nav_filter filter" navigation key.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

public class ActivityExternEditFilter extends ActivityExternEditBase {

    @Override
    protected String getNavigationKey() {
        return "nav_filter filter";
    }
}
