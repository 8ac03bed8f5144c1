/*
 * Appends logged queries and serves them as Flows that re-emit on each change: newest first,
 * per-domain blocked totals, and blocked and allowed counts; prune caps the table's size.
 */
package com.rentaza.adblocker.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueryLogDao {
    @Insert
    suspend fun insert(entry: QueryLogEntry)

    @Query("SELECT * FROM query_log ORDER BY time DESC LIMIT :limit")
    fun recent(limit: Int): Flow<List<QueryLogEntry>>

    @Query("SELECT domain, COUNT(*) AS c FROM query_log WHERE blocked = 1 GROUP BY domain ORDER BY c DESC LIMIT :limit")
    fun topBlocked(limit: Int): Flow<List<DomainCount>>

    @Query("SELECT COUNT(*) FROM query_log WHERE blocked = 1")
    fun blockedCount(): Flow<Long>

    @Query("SELECT COUNT(*) FROM query_log WHERE blocked = 0")
    fun allowedCount(): Flow<Long>

    /**
     * Keeps the keep newest rows by time: with 1200 rows, prune(1000) deletes the 200 oldest, and
     * prune(0) deletes every row.
     */
    @Query("DELETE FROM query_log WHERE id NOT IN (SELECT id FROM query_log ORDER BY time DESC LIMIT :keep)")
    suspend fun prune(keep: Int)

    @Query("DELETE FROM query_log")
    suspend fun clear()
}
