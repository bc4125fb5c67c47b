package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

/**
 * Finds the position of a home feed item by its id.
 */
public interface ItemLookup {

    int findItemIndex(String id);
}
