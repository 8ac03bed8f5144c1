/*
 * Room database over six entity tables, schema version 1; Room generates the implementations of
 * the four DAO getters. Changing any entity's columns requires raising version.
 */
package com.rentaza.adblocker.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        BlockRule::class,
        AllowRule::class,
        CustomList::class,
        CustomListEntry::class,
        BypassApp::class,
        QueryLogEntry::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun ruleDao(): RuleDao
    abstract fun customListDao(): CustomListDao
    abstract fun bypassAppDao(): BypassAppDao
    abstract fun queryLogDao(): QueryLogDao
}
