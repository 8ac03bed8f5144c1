/*
 * Custom list row: id is generated when inserted as 0, url is unique, and entryCount and
 * lastUpdated stay 0 until updateStats.
 */
package com.rentaza.adblocker.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "custom_lists", indices = [Index("url", unique = true)])
data class CustomList(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val url: String,
    val enabled: Boolean = true,
    val entryCount: Int = 0,
    val lastUpdated: Long = 0,
)
