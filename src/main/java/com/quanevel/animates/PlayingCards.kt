/*
 * Draws one playing card as a fixed 90 by 135 dp tile, with a border and opacity that show whether
 * it is selected and clickable. Taps are reported by passing the card's index back to the caller.
 */
package com.quanevel.animates

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.quanevel.tools.cards.cardToDrawable

@Composable
fun PlayingCardView(
    cardIndex: Int,
    isSelected: Boolean,
    isClickable: Boolean,
    onClick: (Int) -> Unit
) {
    val shape = MaterialTheme.shapes.medium

    val surfaceColor = MaterialTheme.colorScheme.surface
    // Unselected cards get a half-opacity outline border 1 dp wide, while selected ones get a 2.5
    // dp primary-colored border at 0.8 opacity.
    val defaultBorderColor = MaterialTheme.colorScheme.outline.copy(0.5f)
    val selectedBorderColor = MaterialTheme.colorScheme.primary.copy(0.8f)

    val borderColor = if (isSelected) selectedBorderColor else defaultBorderColor
    val borderThickness = if (isSelected) 2.5.dp else 1.dp

    Box(
        modifier = Modifier
            .size(width = 90.dp, height = 135.dp)
            .graphicsLayer {
                // Clipping the layer to the theme shape makes the later background and image
                // follow the same outline as the border.
                this.shape = shape
                clip = true
                // Non-clickable cards dim to 70% opacity, and the clickable modifier below is
                // disabled for them, so their taps never reach onClick.
                alpha = if (isClickable) 1f else 0.7f
            }
            .background(surfaceColor)
            .border(borderThickness, borderColor, shape)
            .clickable(enabled = isClickable) { onClick(cardIndex) },
        contentAlignment = Alignment.Center
    ) {
        // The image is sized to fill the whole tile, and a null description keeps screen readers
        // from announcing it separately.
        Image(
            painter = cardToDrawable(cardIndex),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }
}
