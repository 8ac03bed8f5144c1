/*
 * Turns a per-rule content type function into the index-based form by looking up items[index]
 * first.
 */
package com.rentaza.adblocker.ui

import com.rentaza.adblocker.data.db.AllowRule

internal class WhitelistItemContentType(
    private val contentType: (AllowRule) -> Any?,
    private val items: List<AllowRule>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
