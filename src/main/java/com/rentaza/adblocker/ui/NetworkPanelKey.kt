/*
 * Adapts a per-item key function to a per-index lookup over a list.
 */
package com.rentaza.adblocker.ui

internal class NetworkPanelKey(
    private val key: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
