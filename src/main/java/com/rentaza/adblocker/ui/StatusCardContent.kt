/*
 * Draws the VPN status card: a small dot whose alpha pulses while filtering runs, a title in the
 * caller's colour, and a subtitle chosen from the running and ready flags. A badge with the
 * blocklist size appears only once the list is ready. The caller supplies all state, and the card
 * reads only its parameters and the theme.
 */
package com.rentaza.adblocker.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The label text and fg colour come from the caller. Only running, ready and blocklistSize are
 * read here.
 */
@Composable
internal fun StatusCard(
    running: Boolean,
    ready: Boolean,
    label: String,
    fg: Color,
    blocklistSize: Int,
) {
    Card {
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pulsing status dot; static when the VPN is not running
            val pulse = rememberInfiniteTransition()
            // Running: alpha moves from 1 to 0.35 in 900 ms, then reverses, forever. Stopped: both
            // ends are 0.4, so the transition still runs but the value stays at 0.4.
            val alpha by pulse.animateFloat(
                initialValue = if (running) 1f else 0.4f,
                targetValue = if (running) 0.35f else 0.4f,
                animationSpec = infiniteRepeatable(
                    animation = tween(900, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
            )
            // A 12 dp circle tinted with the theme's primary colour, whose opacity is the animated
            // alpha.
            Box(
                Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = alpha)),
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1 makes the text column take the row's leftover width, which pushes the badge
            // to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    color = fg,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Order matters: running wins over ready, so an active VPN shows the filtering
                // text even if ready is false. Both false gives the loading text.
                Text(
                    text = when {
                        running -> "Ad & tracker filtering active"
                        ready -> "VPN disconnected — tap to protect"
                        else -> "Loading blocklist…"
                    },
                    color = fg.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Hidden while the blocklist loads, so a size of 0 is never shown as a count before
            // loading ends.
            if (ready) {
                Badge(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)) {
                    Text(
                        text = "${blocklistSize}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
