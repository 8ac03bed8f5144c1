/*
 * Each list's domains are entries stored under its id; the entry-set queries join on enabled = 1,
 * so setEnabled changes their output without touching the entries.
 */
package com.rentaza.adblocker.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomListDao {
    @Query("SELECT * FROM custom_lists ORDER BY name")
    fun lists(): Flow<List<CustomList>>

    /**
     * No DISTINCT: a domain present in two enabled lists is returned twice.
     */
    @Query("SELECT domain FROM custom_list_entries e INNER JOIN custom_lists l ON l.id = e.listId WHERE l.enabled = 1")
    fun enabledEntrySetFlow(): Flow<List<String>>

    @Query("SELECT domain FROM custom_list_entries e INNER JOIN custom_lists l ON l.id = e.listId WHERE l.enabled = 1")
    suspend fun enabledEntrySet(): List<String>

    @Query("SELECT * FROM custom_lists WHERE id = :id")
    suspend fun get(id: Long): CustomList?

    @Insert
    suspend fun insert(list: CustomList): Long

    @Query("UPDATE custom_lists SET entryCount = :count, lastUpdated = :ts WHERE id = :id")
    suspend fun updateStats(id: Long, count: Int, ts: Long)

    @Query("UPDATE custom_lists SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: Long, enabled: Boolean)

    /**
     * Deletes only the list row; its entries remain until clearEntries, but the join no longer
     * returns them.
     */
    @Query("DELETE FROM custom_lists WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM custom_list_entries WHERE listId = :listId")
    suspend fun clearEntries(listId: Long)

    /**
     * REPLACE overwrites only existing (listId, domain) pairs, so clearEntries has to run first
     * for a reload to drop domains no longer wanted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEntries(entries: List<CustomListEntry>)
}
