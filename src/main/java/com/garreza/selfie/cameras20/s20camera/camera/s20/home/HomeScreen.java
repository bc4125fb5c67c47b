package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

/**
 * What HomeActivity asks of the home UI fragment: back handling and item positions.
 */
public interface HomeScreen extends ItemLookup {

    boolean onBackPressed();
}
