/*
 * Looks up the item at the given index and returns the key computed for it.
 */
package com.rentaza.adblocker.ui

internal class BlacklistTabKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
