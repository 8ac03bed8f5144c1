/*
 * Stores the app's user settings in a preferences DataStore and exposes each one as a Flow plus a
 * suspend setter. Every Flow maps the same stored preferences to one value and supplies a default
 * when the key is absent, so readers see defaults until a setter first writes. Enum settings are
 * saved by constant name and parsed back. Three blocking getters read one snapshot for callers
 * that cannot suspend, and serversFor turns an upstream choice into DNS server addresses.
 */
package com.rentaza.adblocker.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

@Singleton
class UserPrefs @Inject constructor(@ApplicationContext private val context: Context) {
    private val Context.ds by preferencesDataStore(name = "netshield_prefs")
    private val dataStore: DataStore<Preferences> = context.ds

    private val KEY_UPSTREAM = stringPreferencesKey("upstream")
    private val KEY_CUSTOM_DNS = stringPreferencesKey("custom_dns")
    private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")         // DARK/LIGHT/SYSTEM
    private val KEY_ACCENT = intPreferencesKey("accent")
    private val KEY_AUTOSTART = booleanPreferencesKey("autostart")
    private val KEY_PAUSE_ON_TRUSTED_WIFI = booleanPreferencesKey("pause_trusted_wifi")
    private val KEY_NOTIFY_COUNT = booleanPreferencesKey("notify_count")

    enum class ThemeMode { DARK, LIGHT, SYSTEM }
    enum class Upstream { CLOUDFLARE, GOOGLE, ADGUARD, QUAD9, CUSTOM }

    /**
     * Enum.valueOf throws on a name that is not an Upstream constant, such as one renamed after it
     * was saved, and runCatching turns that into CLOUDFLARE instead of failing the Flow.
     */
    val upstream: Flow<Upstream> = dataStore.data.map {
        runCatching { Upstream.valueOf(it[KEY_UPSTREAM] ?: "CLOUDFLARE") }.getOrDefault(Upstream.CLOUDFLARE)
    }
    val customDns: Flow<String> = dataStore.data.map { it[KEY_CUSTOM_DNS] ?: "" }
    val themeMode: Flow<ThemeMode> = dataStore.data.map {
        runCatching { ThemeMode.valueOf(it[KEY_THEME_MODE] ?: "DARK") }.getOrDefault(ThemeMode.DARK)
    }
    /**
     * Stores a plain number, and 0 is used when nothing has been saved.
     */
    val accentOrdinal: Flow<Int> = dataStore.data.map { it[KEY_ACCENT] ?: 0 }
    val autostart: Flow<Boolean> = dataStore.data.map { it[KEY_AUTOSTART] ?: false }
    val pauseOnTrustedWifi: Flow<Boolean> = dataStore.data.map { it[KEY_PAUSE_ON_TRUSTED_WIFI] ?: false }
    /**
     * Unlike the other boolean settings, this one defaults to true when unset.
     */
    val notifyCount: Flow<Boolean> = dataStore.data.map { it[KEY_NOTIFY_COUNT] ?: true }

    /**
     * Enum setters write the constant's name, which is what the matching Flow and sync getter
     * parse back.
     */
    suspend fun setUpstream(u: Upstream) = dataStore.edit { it[KEY_UPSTREAM] = u.name }
    suspend fun setCustomDns(s: String) = dataStore.edit { it[KEY_CUSTOM_DNS] = s }
    suspend fun setThemeMode(m: ThemeMode) = dataStore.edit { it[KEY_THEME_MODE] = m.name }
    suspend fun setAccent(ordinal: Int) = dataStore.edit { it[KEY_ACCENT] = ordinal }
    suspend fun setAutostart(v: Boolean) = dataStore.edit { it[KEY_AUTOSTART] = v }
    suspend fun setPauseOnTrustedWifi(v: Boolean) = dataStore.edit { it[KEY_PAUSE_ON_TRUSTED_WIFI] = v }
    suspend fun setNotifyCount(v: Boolean) = dataStore.edit { it[KEY_NOTIFY_COUNT] = v }

    // Blocking getters; any failure falls back to the default value
    fun themeModeSync(): ThemeMode = runCatching {
        // runBlocking holds the calling thread until the first snapshot is read from disk, so
        // calling this on the main thread can stall it.
        runBlocking { ThemeMode.valueOf(context.ds.data.first()[KEY_THEME_MODE] ?: "DARK") }
    }.getOrDefault(ThemeMode.DARK)
    fun upstreamSync(): Upstream = runCatching {
        runBlocking { Upstream.valueOf(context.ds.data.first()[KEY_UPSTREAM] ?: "CLOUDFLARE") }
    }.getOrDefault(Upstream.CLOUDFLARE)
    fun customDnsSync(): String = runCatching {
        runBlocking { context.ds.data.first()[KEY_CUSTOM_DNS] ?: "" }
    }.getOrDefault("")

    companion object {
        // Built-in upstreams map to fixed address pairs, and the custom string is read only for
        // CUSTOM.
        fun serversFor(u: Upstream, custom: String): Array<String> = when (u) {
            Upstream.CLOUDFLARE -> arrayOf("1.1.1.1", "1.0.0.1")
            Upstream.GOOGLE -> arrayOf("8.8.8.8", "8.8.4.4")
            Upstream.ADGUARD -> arrayOf("94.140.14.14", "94.140.15.15")
            Upstream.QUAD9 -> arrayOf("9.9.9.9", "149.112.112.112")
            Upstream.CUSTOM -> custom.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()
                .ifEmpty { arrayOf("1.1.1.1") }
        }
    }
}
