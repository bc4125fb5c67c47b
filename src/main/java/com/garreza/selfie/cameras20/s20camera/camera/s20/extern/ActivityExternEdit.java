/*
 * Supplies "nav_default_edit" as the navigation key for the shared edit base.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

public class ActivityExternEdit extends ActivityExternEditBase {

	@Override
	protected String getNavigationKey() {
		return "nav_default_edit";
	}
}
