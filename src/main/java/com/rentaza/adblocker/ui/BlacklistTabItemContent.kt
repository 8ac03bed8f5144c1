/*
 * Draws one blacklist entry in a lazy list slot. It looks up the item by index, reads it as a
 * BlockRule and passes its domain to the activity's DomainRow with a block icon in the theme's
 * error color.
 */
package com.rentaza.adblocker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.rentaza.adblocker.data.db.BlockRule

internal class BlacklistTabItemContent(
    private val items: List<Any?>,
    private val activity: MainActivity,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item in the list must be a BlockRule, or this cast throws ClassCastException.
        val rule = items[index] as BlockRule
        activity.DomainRow(
            domain = rule.domain,
            icon = Icons.Filled.Block,
            color = MaterialTheme.colorScheme.error,
            onRemove = { vm.removeBlock(rule.domain) },
        )
    }
}
