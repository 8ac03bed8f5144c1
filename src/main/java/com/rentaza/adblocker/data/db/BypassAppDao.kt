/*
 * Reads and edits bypass_apps: apps() re-emits the rows sorted by appName after each table change,
 * packageSet() reads package names once, and add() replaces any row with the same packageName.
 */
package com.rentaza.adblocker.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BypassAppDao {
    @Query("SELECT * FROM bypass_apps ORDER BY appName")
    fun apps(): Flow<List<BypassApp>>

    @Query("SELECT packageName FROM bypass_apps")
    suspend fun packageSet(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(app: BypassApp)

    @Delete
    suspend fun remove(app: BypassApp)
}
