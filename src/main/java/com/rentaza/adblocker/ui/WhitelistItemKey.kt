package com.rentaza.adblocker.ui

import com.rentaza.adblocker.data.db.AllowRule

/** Index-based lookup of lazy list item keys. */
internal class WhitelistItemKey(
    private val key: (AllowRule) -> Any?,
    private val items: List<AllowRule>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
