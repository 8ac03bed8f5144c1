/*
 * Holds the theme and accent choices as in-memory state flows, starting as dark theme and Indigo.
 * The setters replace the values and collectors see the change. Nothing is persisted here, so each
 * new instance starts from these defaults.
 */
package com.rentaza.adblocker.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class SettingsRepository @Inject constructor() {
    private val _darkTheme = MutableStateFlow(true)
    val darkTheme: StateFlow<Boolean> = _darkTheme.asStateFlow()

    private val _accent = MutableStateFlow(Accent.Indigo)
    val accent: StateFlow<Accent> = _accent.asStateFlow()

    fun setDarkTheme(v: Boolean) { _darkTheme.value = v }
    fun setAccent(a: Accent) { _accent.value = a }

    enum class Accent { Indigo, Teal, Emerald, Amber, Violet }

    companion object {
        /**
         * Each colour is a packed ARGB value with a full-opacity alpha byte, returned as a Long.
         */
        fun accentColor(a: Accent): Long = when (a) {
            Accent.Indigo -> 0xFF6366F1L
            Accent.Teal -> 0xFF14B8A6L
            Accent.Emerald -> 0xFF10B981L
            Accent.Amber -> 0xFFF59E0BL
            Accent.Violet -> 0xFFA855F7L
        }
    }
}
