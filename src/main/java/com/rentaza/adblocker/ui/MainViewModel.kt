package com.rentaza.adblocker.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentaza.adblocker.data.BlocklistRepository
import com.rentaza.adblocker.data.RuleEngine
import com.rentaza.adblocker.data.StatsRepository
import com.rentaza.adblocker.data.UserDataRepository
import com.rentaza.adblocker.data.UserPrefs
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class MainViewModel @Inject constructor(
    val blocklist: BlocklistRepository,
    val stats: StatsRepository,
    val userData: UserDataRepository,
    val ruleEngine: RuleEngine,
    val prefs: UserPrefs,
) : ViewModel() {
    val blockRules = userData.blockRules()
    val allowRules = userData.allowRules()
    val customLists = userData.customLists()
    val topBlocked = userData.topBlocked(5)

    fun addBlock(domain: String) = launch { userData.addBlock(domain) }
    fun removeBlock(domain: String) = launch { userData.removeBlock(domain) }
    fun addAllow(domain: String) = launch { userData.addAllow(domain) }
    fun removeAllow(domain: String) = launch { userData.removeAllow(domain) }
    fun clearLog() = launch { userData.clearLog() }
    fun setAccent(ordinal: Int) = launch { prefs.setAccent(ordinal) }
    fun setThemeMode(mode: UserPrefs.ThemeMode) = launch { prefs.setThemeMode(mode) }
    fun setUpstream(upstream: UserPrefs.Upstream) = launch { prefs.setUpstream(upstream) }
    fun setCustomDns(servers: String) = launch { prefs.setCustomDns(servers) }
    fun setListEnabled(id: Long, enabled: Boolean) = launch { userData.setListEnabled(id, enabled) }
    fun deleteList(id: Long) = launch { userData.deleteList(id) }

    /** Downloads and parses a list, stores it, then reports null or the error's message. */
    fun importList(name: String, url: String, onResult: (String?) -> Unit) = launch {
        val error = runCatching {
            val entries = withContext(Dispatchers.IO) { BlocklistRepository.parse(URL(url).readText()) }
            userData.addCustomList(name, url, entries)
        }.exceptionOrNull()
        onResult(error?.let { it.message ?: it.toString() })
    }

    private fun launch(block: suspend () -> Unit) { viewModelScope.launch { block() } }
}
