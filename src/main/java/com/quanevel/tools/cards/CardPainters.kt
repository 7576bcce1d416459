package com.quanevel.tools.cards

import androidx.compose.ui.graphics.painter.Painter

/**
 * Wrapper that holds the painters of the current card deck.
 */
data class CardPainters(val painters: List<Painter>)
