/*
 * Renders one sets history row: the entry at index shown as the player name and the distinct ranks
 * of their card values, with a faint divider below.
 */
package com.quanevel.screens.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quanevel.localization.LanguageChanger

@Composable
operator fun SetsHistoryItem.invoke(scope: LazyItemScope, index: Int) {
    // Each entry pairs a player key with card values; for example, values 5, 6 and 12 give ranks
    // 1, 1 and 3, reduced to 1 and 3 and shown as the rankLabel of 2 and 4.
    val (playerKey, values) = items[index]
    // Connected names come first, then disconnected ones, and an unknown key is shown as it is.
    val playerName = players[playerKey] ?: disconnectedPlayers[playerKey] ?: playerKey
    // Card values map to ranks, four per rank
    val ranksStr = if (values.isEmpty()) LanguageChanger.get("null")
    else values.map { it / 4 }.distinct().sorted().joinToString(", ") { (it + 1).rankLabel }
    Box(contentAlignment = Alignment.TopStart) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Rows for disconnected players use the error color.
            Text("$playerName — $ranksStr", color = if (disconnectedPlayers.containsKey(playerKey)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp), modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f))
        }
    }
}
