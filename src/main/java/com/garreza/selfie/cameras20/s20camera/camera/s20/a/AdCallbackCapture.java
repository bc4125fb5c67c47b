/*
 * Pairs an AdManager with a name, both fixed at construction; neither has an accessor.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a;

public final class AdCallbackCapture
{
    private final AdManager manager;

    public AdCallbackCapture( AdManager manager, String name ) {
        this.manager = manager;
        this.name = name;
    }

    private final String name;


}
