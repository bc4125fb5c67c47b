/*
 * Supplies "nav_face_edit" as the navigation key for the shared edit base.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.extern;

public class ActivityExternBeautyEdit extends ActivityExternEditBase {

	@Override
	protected String getNavigationKey() {
		return "nav_face_edit";
	}
}
