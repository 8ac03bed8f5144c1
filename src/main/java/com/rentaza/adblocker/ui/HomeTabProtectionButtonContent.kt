/*
 * Fills the protection toggle button with an icon and a label that follow the running state. While
 * running, it shows Stop with a white icon and white text. While stopped, it shows PlayArrow in
 * the primary color with onSurface text. Because running.value is read inside the composable, the
 * content recomposes whenever that state changes.
 */
package com.rentaza.adblocker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HomeTabProtectionButtonContent(
    private val running: State<Boolean>,
) {
    @Composable
    operator fun invoke(button: RowScope) {
        // The icon has no content description because the label beside it already says what the
        // button does.
        Icon(
            if (running.value) Icons.Filled.Stop else Icons.Filled.PlayArrow,
            contentDescription = null,
            tint = if (running.value) Color.White else MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(8.dp))
        // The label color matches the icon: white while running and onSurface while stopped.
        Text(
            if (running.value) "Stop Protection" else "Start Protection",
            color = if (running.value) Color.White else MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
