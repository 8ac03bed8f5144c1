/*
 * Keeps separate block and allow domain tables, and nothing here stops a domain from being in
 * both. Each table has a full-row Flow sorted by domain, a domain-only Flow that re-emits on
 * change, and a one-shot domain list for suspend callers.
 */
package com.rentaza.adblocker.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RuleDao {
    @Query("SELECT * FROM block_rules ORDER BY domain")
    fun blockRules(): Flow<List<BlockRule>>

    @Query("SELECT * FROM allow_rules ORDER BY domain")
    fun allowRules(): Flow<List<AllowRule>>

    @Query("SELECT domain FROM block_rules")
    fun blockDomainSetFlow(): Flow<List<String>>

    @Query("SELECT domain FROM allow_rules")
    fun allowDomainSetFlow(): Flow<List<String>>

    @Query("SELECT domain FROM block_rules")
    suspend fun blockDomainSet(): List<String>

    @Query("SELECT domain FROM allow_rules")
    suspend fun allowDomainSet(): List<String>

    /**
     * REPLACE on an existing domain overwrites its row, so addedAt takes the new rule's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addBlock(rule: BlockRule)

    @Query("DELETE FROM block_rules WHERE domain = :domain")
    suspend fun removeBlock(domain: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addAllow(rule: AllowRule)

    @Query("DELETE FROM allow_rules WHERE domain = :domain")
    suspend fun removeAllow(domain: String)
}
