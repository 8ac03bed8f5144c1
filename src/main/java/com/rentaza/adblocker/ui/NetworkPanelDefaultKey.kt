/*
 * Key function that ignores its item and always returns null.
 */
package com.rentaza.adblocker.ui

internal object NetworkPanelDefaultKey : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? {
        return null
    }
}
