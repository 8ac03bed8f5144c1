/*
 * One allow_rules row per domain, the primary key, with the epoch-millisecond time it was added.
 */
package com.rentaza.adblocker.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "allow_rules", indices = [Index("domain", unique = true)])
data class AllowRule(
    @PrimaryKey val domain: String,
    val addedAt: Long = System.currentTimeMillis(),
)
