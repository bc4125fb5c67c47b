package com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui

import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyPack

/**
 * One entry of the pack bar. packId is the category of the pack's filters; 99 is the favourites pack.
 */
internal class PackItem(pack: CandyPack) {
  val packId: Int = pack.packId
  val name: String = pack.name
}
