/*
 * Holds one store filter pack: display text, price, ids and downloaded state.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store

class FilterItem(val type: Int, val name: String, val count: Int, val explanation: String, val tag: String, val price: Int, val firstFilterId: Int, val filterPackId: Int, val downloaded: Boolean)
