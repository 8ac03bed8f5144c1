/*
 * Keeps live, in-memory query statistics and exposes them as StateFlows for observers. recordQuery
 * is the single entry point for each query: it bumps the blocked or allowed total, adds to a
 * per-window accumulator under rateLock, and puts an event at the front of a capped recent feed
 * under recentLock. sampleThroughput copies the accumulators into the rate flows and zeroes them,
 * so each rate counts only the queries since the previous sample. Nothing is persisted, and
 * setRunning(false) empties the feed but leaves the totals alone.
 */
package com.rentaza.adblocker.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Holds live, in-memory query statistics. */
@Singleton
class StatsRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    // ─── Totals & status ───
    private val _blocked = MutableStateFlow(0L)
    val blocked: StateFlow<Long> = _blocked.asStateFlow()

    private val _allowed = MutableStateFlow(0L)
    val allowed: StateFlow<Long> = _allowed.asStateFlow()

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    // ─── Live query feed ───
    data class QueryEvent(val domain: String, val blocked: Boolean, val time: Long = System.currentTimeMillis())

    private val _recent = MutableStateFlow<List<QueryEvent>>(emptyList())
    val recent: StateFlow<List<QueryEvent>> = _recent.asStateFlow()
    private val recentLock = Any()
    /**
     * Cap on the feed; once it is reached, the oldest events are dropped first.
     */
    private val MAX_RECENT = 60

    // ─── Throughput sparkline ───
    private val _blockedRate = MutableStateFlow(0L)   // queries in last sample window
    val blockedRate: StateFlow<Long> = _blockedRate.asStateFlow()
    private val _allowedRate = MutableStateFlow(0L)
    val allowedRate: StateFlow<Long> = _allowedRate.asStateFlow()
    /**
     * Plain vars rather than flows, so every read and write goes through rateLock.
     */
    private var blockAccum = 0L
    private var allowAccum = 0L
    private val rateLock = Any()

    fun recordQuery(domain: String, blocked: Boolean) {
        if (blocked) _blocked.update { it + 1 } else _allowed.update { it + 1 }
        // The totals use atomic update, but the accumulators need the lock to stay consistent with
        // sampleThroughput's reset.
        synchronized(rateLock) { if (blocked) blockAccum++ else allowAccum++ }
        synchronized(recentLock) {
            // A fresh list is built so collectors see a new value; the newest event goes first, so
            // with 60 existing events the list holds 61 until index 60 onward is cleared.
            val next = ArrayList<QueryEvent>(_recent.value.size + 1)
            next.add(QueryEvent(domain.lowercase(), blocked))
            next.addAll(_recent.value)
            if (next.size > MAX_RECENT) next.subList(MAX_RECENT, next.size).clear()
            _recent.value = next
        }
    }

    fun setRunning(v: Boolean) {
        _running.value = v
        // Only the feed is cleared on stop; totals and rates keep their values.
        if (!v) synchronized(recentLock) { _recent.value = emptyList() }
    }

    /** Publishes the counts accumulated since the last sample and resets them. */
    fun sampleThroughput() {
        // Reading and zeroing under one lock means no increment can slip in between the copy and
        // the reset and be lost.
        synchronized(rateLock) {
            _blockedRate.value = blockAccum
            _allowedRate.value = allowAccum
            blockAccum = 0L
            allowAccum = 0L
        }
    }
}
