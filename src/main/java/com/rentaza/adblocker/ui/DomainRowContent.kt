/*
 * Draws one full-width domain row inside a card: a tinted icon, the domain text and a Remove
 * button. The caller supplies the icon, its color, the domain and the remove callback, so the same
 * row can serve different lists. The row keeps no state of its own, and Remove only calls back to
 * the caller.
 */
package com.rentaza.adblocker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class DomainRowContent(
    private val icon: ImageVector,
    private val color: Color,
    private val domain: String,
    private val onRemove: () -> Unit,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so screen readers skip it and the domain text
            // carries the meaning. It is 18dp and takes the caller's color.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = color,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                domain,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            TextButton(onRemove) { Text("Remove") }
        }
    }
}
