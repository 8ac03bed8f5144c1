package com.rentaza.adblocker.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A domain forced to be blocked. */
@Entity(tableName = "block_rules", indices = [Index("domain", unique = true)])
data class BlockRule(
    @PrimaryKey val domain: String,
    val addedAt: Long = System.currentTimeMillis(),
)
