/*
 * Zero-argument callback that asks the view model to remove the rule's domain from the allow list.
 */
package com.rentaza.adblocker.ui

import com.rentaza.adblocker.data.db.AllowRule

/** Composable-free dispatch of whitelist removals. */
internal class RemoveAllowAction(
    private val model: MainViewModel,
    private val rule: AllowRule,
) : () -> Unit {
    override fun invoke() {
        model.removeAllow(rule.domain)
    }
}
