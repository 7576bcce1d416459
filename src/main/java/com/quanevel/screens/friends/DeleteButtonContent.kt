/*
 * Draws the inner content of a delete button: a progress spinner while a deletion is running,
 * otherwise a trash icon followed by a localized label. Every explicit size is multiplied by the
 * constructor's scale factor.
 */
package com.quanevel.screens.friends

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanevel.localization.LanguageChanger

/**
 * scale multiplies the spinner size, the icon-to-label gap and the font size, so a scale of 1.5
 * gives a 36dp spinner, a 9dp gap and 24sp text.
 */
class DeleteButtonContent(private val scale: Float) {
    @Composable
    fun AnimatedContentScope.invoke(deleting: Boolean) {
        // When deleting is true, the spinner replaces the whole row, so the label stays hidden
        // until the flag returns to false.
        if (deleting) {
            CircularProgressIndicator(
                modifier = Modifier.size((24 * scale).dp),
                color = MaterialTheme.colorScheme.onErrorContainer
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon's content description and the visible label use separate localization
                // keys.
                Icon(
                    Icons.Default.Delete,
                    contentDescription = LanguageChanger.get("delete_friend")
                )
                Spacer(Modifier.width((6 * scale).dp))
                Text(
                    LanguageChanger.get("delete_friend_label"),
                    fontSize = (16 * scale).sp
                )
            }
        }
    }
}
