/*
 * A key function that returns null for every item, whatever it is passed.
 */
package com.rentaza.adblocker.ui

internal object BlacklistTabDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
