/*
 * Declares an empty listener interface that LogoAdapter hands to each row holder.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo;

public class LogoListeners {
    public static interface Listener {
    }
}
