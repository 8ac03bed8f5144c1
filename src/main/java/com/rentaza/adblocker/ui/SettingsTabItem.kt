/*
 * Draws the settings tab as one lazy-list item, with headings for appearance, theme, DNS upstream
 * and custom blocklists, each followed by its control. The accent ordinal, upstream and custom DNS
 * are State holders that are read during composition, so a change to any of them recomposes this
 * item. Accent clicks call the view model directly. ThemeSelector and UpstreamSelector receive the
 * view model. The import button only sets the shared showImport flag, so any dialog is left to
 * code that reads that flag.
 */
package com.rentaza.adblocker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaza.adblocker.data.SettingsRepository
import com.rentaza.adblocker.data.UserPrefs
import com.rentaza.adblocker.ui.theme.accentColor
import kotlin.enums.EnumEntries

/**
 * The State holders are kept unread until invoke, so each composition sees their current values
 * rather than the values at construction.
 */
internal class SettingsTabItem(
    private val activity: MainActivity,
    private val vm: MainViewModel,
    private val accents: EnumEntries<SettingsRepository.Accent>,
    private val accentOrdinal: State<Int>,
    private val upstream: State<UserPrefs.Upstream>,
    private val customDns: State<String>,
    private val showImport: MutableState<Boolean>,
    ) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {

        with(activity) {
            Text("Appearance", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            // accent picker
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // For EnumEntries, idx is the entry's ordinal. The same number is passed to
                // setAccent and compared with accentOrdinal, so both sides must use ordinals.
                accents.forEachIndexed { idx, acc ->
                    val c = accentColor(acc)
                    // clip comes before background and clickable, so both the color and the click
                    // ripple stay inside the 46 dp circle.
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(CircleShape)
                            .background(c)
                            .clickable { vm.setAccent(idx) },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Only the entry whose ordinal equals the stored value gets a centered
                        // white check. If the value matches no entry, for example 7 with fewer
                        // accents, no circle is marked.
                        if (idx == accentOrdinal.value) Icon(Icons.Filled.Check, null, Modifier.align(Alignment.Center), tint = Color.White)
                    }
                }
            }
            Spacer(Modifier.height(20.dp)); Text("Theme", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium); Spacer(Modifier.height(10.dp))
            ThemeSelector(vm)

            Spacer(Modifier.height(20.dp)); Text("DNS Upstream", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium); Spacer(Modifier.height(10.dp))
            // Reading the values here, inside composition, makes a change to upstream or customDns
            // recompose this item.
            UpstreamSelector(upstream.value, customDns.value, vm)

            Spacer(Modifier.height(20.dp)); Text("Custom Blocklists", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
            Text("Import community lists (AdGuard / StevenBlack). Stored locally.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            // This only sets the flag, and whatever observes showImport shows the import UI.
            Button(onClick = { showImport.value = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("＋  Import Custom Blocklist  (download)") }
            Spacer(Modifier.height(10.dp))

        }
    }
}
