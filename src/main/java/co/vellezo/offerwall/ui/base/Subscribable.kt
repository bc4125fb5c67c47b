/*
 * Declares a start-and-stop pair of calls, subscribe then unsubscribe, for implementers.
 */
package co.vellezo.offerwall.ui.base

interface Subscribable {
    fun subscribe()
    fun unsubscribe()
}
