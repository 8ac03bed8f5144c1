package com.rentaza.adblocker.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An app that bypasses the blocker. */
@Entity(tableName = "bypass_apps")
data class BypassApp(
    @PrimaryKey val packageName: String,
    val appName: String = "",
)
