/*
 * Empty container type nesting an empty static Placeholder class; nothing else.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

public class EditHolder {
    public static class Placeholder {
    }
}
