/*
 * Shows the end-of-game panel: a trophy icon, a localized title and hint looked up by key through
 * LanguageChanger.get, and a button. The button does not leave the game itself; it only sets the
 * caller's showExitDialog state to true, and whatever reads that state shows the dialog. As an
 * extension on ColumnScope it can only be called inside a Column, and it nests its own padded,
 * centered Column there.
 */
package com.quanevel.screens.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quanevel.localization.LanguageChanger

@Composable internal fun ColumnScope.FinishedContent(
    showExitDialog: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has no content description, so accessibility services skip it and the title
        // text below carries the meaning.
        Icon(Icons.Default.EmojiEvents, contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color(0xFFFFB300))
        Spacer(Modifier.height(16.dp))
        Text(LanguageChanger.get("you_finished"),
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(LanguageChanger.get("you_can_leave"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        // Clicking only writes true into the shared state, so pressing again while it is already
        // true changes nothing; the button label comes from ExitOrMenuButtonContent.
        Button(
            onClick = { showExitDialog.value = true },
            colors  = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary),
            content = { ExitOrMenuButtonContent() }
        )
    }
}
