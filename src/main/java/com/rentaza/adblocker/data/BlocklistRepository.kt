package com.rentaza.adblocker.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The public blocklist shipped in the app's assets, loaded once off the main thread. */
class BlocklistRepository(private val context: Context) {
    @Volatile private var domains: Set<String> = emptySet()

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private val _size = MutableStateFlow(0)
    val size: StateFlow<Int> = _size.asStateFlow()

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            domains = context.assets.open(ASSET).bufferedReader().use { parse(it.readText()) }.toHashSet()
            _size.value = domains.size
            _ready.value = true
        }
    }

    fun contains(domain: String): Boolean = domain in domains

    companion object {
        const val ASSET = "blocklist.txt"
        private val DOMAIN = Regex("^([a-z0-9_-]+\\.)+[a-z][a-z0-9-]*$")
        private val WHITESPACE = Regex("\\s+")

        /**
         * Reads hosts lines ("0.0.0.0 ads.example.com"), AdGuard rules ("||ads.example.com^") and
         * plain domain lines; comments ('#', '!'), exceptions ("@@") and blank lines are skipped.
         */
        fun parse(text: String): List<String> = text.lineSequence()
            .map { it.substringBefore('#').trim() }
            .filter { it.isNotEmpty() && !it.startsWith("!") && !it.startsWith("@@") }
            .map { line ->
                if (line.startsWith("||")) line.removePrefix("||").substringBefore('^').substringBefore('$')
                else line.split(WHITESPACE).let { if (it.size > 1) it[1] else it[0] }
            }
            .map { it.lowercase().removePrefix("www.") }
            .filter { DOMAIN.matches(it) }
            .distinct()
            .toList()
    }
}
