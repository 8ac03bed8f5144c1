package com.rentaza.adblocker.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

// Appends the current speeds, keeping at most the last 60 samples per list.
internal suspend fun recordSpeedHistory(
    rxHistory: SnapshotStateList<Long>,
    txHistory: SnapshotStateList<Long>,
    rxSpeed: State<Long>,
    txSpeed: State<Long>,
) {
    rxHistory.add(rxSpeed.value)
    // Removing index 0 drops the oldest sample, so the 61st add brings the size back to 60.
    if (rxHistory.size > 60) rxHistory.removeAt(0)
    txHistory.add(txSpeed.value)
    if (txHistory.size > 60) txHistory.removeAt(0)
}
