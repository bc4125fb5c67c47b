/*
 * Supplies "nav_body_edit" as the navigation key for the shared edit base.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

public class ActivityExternBodyEdit extends ActivityExternEditBase {

	@Override
	protected String getNavigationKey() {
		return "nav_body_edit";
	}
}
