/*
 * Draws one allow-list row for a lazy list index: the rule's domain, a check icon in the primary
 * colour, and a remembered action that removes that rule.
 */
package com.rentaza.adblocker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rentaza.adblocker.data.db.AllowRule

internal class WhitelistItemContent(
    private val items: List<AllowRule>,
    private val activity: MainActivity,
    private val model: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val item = items[index]
        activity.DomainRow(
            item.domain,
            Icons.Default.CheckCircle,
            MaterialTheme.colorScheme.primary,
            remember(model, item) {
                // Keyed on model and item, so recomposition reuses one action per rule. A new one
                // is made only when either changes.
                RemoveAllowAction(model, item)
            },
        )
    }
}
