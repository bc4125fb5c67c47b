/*
 * Holds one history row; title, date and reward are display strings.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store

class HistoryItem(val title: String, val date: String, val reward: String)
