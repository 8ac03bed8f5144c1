/*
 * Empties both traffic history lists, but only when running reads false; while it is true, both
 * lists stay as they are.
 */
package com.rentaza.adblocker.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun clearHistoryIfStopped(
    rxHistory: SnapshotStateList<Long>,
    txHistory: SnapshotStateList<Long>,
    running: State<Boolean>,
) {
    if (!running.value) {
        rxHistory.clear()
        txHistory.clear()
    }
}
