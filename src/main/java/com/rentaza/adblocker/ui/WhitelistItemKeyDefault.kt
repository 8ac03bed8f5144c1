/*
 * Key function that returns null for every allow rule it gets.
 */
package com.rentaza.adblocker.ui

import com.rentaza.adblocker.data.db.AllowRule

internal class WhitelistItemKeyDefault : ((AllowRule) -> Any?) {
    override operator fun invoke(item: AllowRule): Any? = null
}
