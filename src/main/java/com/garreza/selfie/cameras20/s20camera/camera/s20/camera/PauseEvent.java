package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

/**
 * Posted when a setting changed while the settings panel was open.
 */
public class PauseEvent {
}
