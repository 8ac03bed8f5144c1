/*
 * Wraps the database's DAOs for rules, custom lists, bypass apps and the query log. The UI
 * observes data through Flow-returning functions, while the suspend functions handle edits and
 * build the lookup sets. Every domain written or removed, and every set read back, passes through
 * normalize, so stored values and lookups share one form. The sets are rebuilt from DAO results on
 * each call, so callers must call again to see changes.
 */
package com.rentaza.adblocker.data

import com.rentaza.adblocker.data.db.AllowRule
import com.rentaza.adblocker.data.db.AppDatabase
import com.rentaza.adblocker.data.db.BlockRule
import com.rentaza.adblocker.data.db.BypassApp
import com.rentaza.adblocker.data.db.CustomList
import com.rentaza.adblocker.data.db.CustomListEntry
import com.rentaza.adblocker.data.db.DomainCount
import com.rentaza.adblocker.data.db.QueryLogEntry
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/** DB-backed editable data: rules, custom lists, bypass apps, query log. */
@Singleton
class UserDataRepository @Inject constructor(
    private val db: AppDatabase
) {
    private val ruleDao = db.ruleDao()
    private val listDao = db.customListDao()
    private val bypassDao = db.bypassAppDao()
    private val logDao = db.queryLogDao()

    // ─── Rules ───
    fun allowRules(): Flow<List<AllowRule>> = ruleDao.allowRules()
    fun blockRules(): Flow<List<BlockRule>> = ruleDao.blockRules()

    suspend fun addAllow(domain: String) {
        ruleDao.addAllow(AllowRule(normalize(domain)))
    }
    /**
     * Removal normalizes the argument so it matches the form addAllow stored.
     */
    suspend fun removeAllow(domain: String) { ruleDao.removeAllow(normalize(domain)) }

    suspend fun addBlock(domain: String) {
        ruleDao.addBlock(BlockRule(normalize(domain)))
    }
    suspend fun removeBlock(domain: String) { ruleDao.removeBlock(normalize(domain)) }

    /**
     * Normalizing again on read also covers rows stored in another form; toSet merges values that
     * collapse to the same string.
     */
    suspend fun allowSet(): Set<String> = ruleDao.allowDomainSet().map { normalize(it) }.toSet()
    suspend fun blockSet(): Set<String> = ruleDao.blockDomainSet().map { normalize(it) }.toSet()

    // ─── Custom lists ───
    fun customLists(): Flow<List<CustomList>> = listDao.lists()

    /** Inserts a list and its entries; returns the list id. */
    suspend fun addCustomList(name: String, url: String?, entries: List<String>): Long {
        val domains = entries.map { normalize(it) }.distinct()
        // The list row is inserted first because its returned id is needed for each entry; a null
        // url is stored as an empty string.
        val id = listDao.insert(CustomList(name = name, url = url.orEmpty(), enabled = true, entryCount = domains.size, lastUpdated = System.currentTimeMillis()))
        listDao.insertEntries(domains.map { CustomListEntry(listId = id, domain = it) })
        return id
    }

    suspend fun setListEnabled(id: Long, enabled: Boolean) { listDao.setEnabled(id, enabled) }
    /**
     * Entries are cleared before the list row so none are left referencing a deleted id.
     */
    suspend fun deleteList(id: Long) { listDao.clearEntries(id); listDao.delete(id) }

    suspend fun customSet(): Set<String> = listDao.enabledEntrySet().map { normalize(it) }.toSet()

    // ─── Bypass apps ───
    fun bypassApps(): Flow<List<BypassApp>> = bypassDao.apps()
    /**
     * Package names go through the same normalize, so they come back lowercased and trimmed.
     */
    suspend fun bypassSet(): Set<String> = bypassDao.packageSet().map { normalize(it) }.toSet()
    suspend fun addBypass(app: BypassApp) { bypassDao.add(app) }
    suspend fun removeBypass(app: BypassApp) { bypassDao.remove(app) }

    // ─── Query log ───
    fun topBlocked(limit: Int): Flow<List<DomainCount>> = logDao.topBlocked(limit)
    fun recentLog(limit: Int): Flow<List<QueryLogEntry>> = logDao.recent(limit)
    suspend fun clearLog() { logDao.clear() }

    private fun normalize(d: String) = d.lowercase().trim().removePrefix("www.")
}
