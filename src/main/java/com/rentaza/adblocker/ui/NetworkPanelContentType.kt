/*
 * Adapts a per-item content-type function to a per-index lookup over a list.
 */
package com.rentaza.adblocker.ui

internal class NetworkPanelContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
    ) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
