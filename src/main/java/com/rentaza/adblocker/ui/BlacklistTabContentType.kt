/*
 * Looks up the item at the given index and returns the content type computed for it.
 */
package com.rentaza.adblocker.ui

internal class BlacklistTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
