/*
 * One logged query with its blocked outcome and epoch-millisecond time; the time and domain
 * indices serve QueryLogDao's ordering, pruning and grouping.
 */
package com.rentaza.adblocker.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "query_log", indices = [Index("time"), Index("domain")])
data class QueryLogEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val domain: String,
    val blocked: Boolean,
    val time: Long = System.currentTimeMillis(),
)
