/*
 * Empty event object that AdManager.initialize posts on the EventBus once.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a;

public class InitCallback
{
}
