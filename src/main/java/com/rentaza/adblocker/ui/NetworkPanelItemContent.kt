/*
 * Renders one lazy-list row: it looks up the query event at the given index and draws it with
 * ActivityRow.
 */
package com.rentaza.adblocker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rentaza.adblocker.data.StatsRepository

internal class NetworkPanelItemContent(
    private val items: List<StatsRepository.QueryEvent>,
    private val activity: MainActivity,
    ) {


    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val e = items[index]
        with(activity) { ActivityRow(e) }
    }
}
