/*
 * Small types for the game screens: an alias that lets the connect screen use the game state, and
 * the rank enum that moves declare. It also holds a one-based rank name lookup, the set history
 * shown after a game, and a win animation step that owns its own Animatable.
 */
package com.quanevel.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.quanevel.network.handling.GameUiState
import com.quanevel.tools.cards.RankUtils

/**
 * The connect screen reads the room fields of the game state (connected, roomUuid, errorMessage,
 * loadingAction, openRooms).
 */
typealias ConnectUiState = GameUiState

/**
 * Card only serves as a namespace for CardRank. The ordinal is what a move sends as its rank; for
 * example, QUEEN is 10.
 */
object Card {
    /**
     * The rank a move declares, in the order of the server's declare_rank: ordinal 0 is two.
     */
    enum class CardRank { TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING, ACE }
}

/**
 * One-based rank to its name: 1 is two, 13 is ace.
 */
val Int.rankLabel: String get() = RankUtils.toHuman(this - 1)

/**
 * The completed sets of a game: owner key and card values, with the names to show them by.
 */
class SetsHistoryItem(
    val items: List<Pair<String, List<Int>>>,
    val players: Map<String, String>,
    val disconnectedPlayers: Map<String, String>
)

/**
 * One piece of the win animation: its place in the row and the progress it animates 0 to 1.
 */
class WinnerAnimationStep(val index: Int, val anim: Animatable<Float, AnimationVector1D> = Animatable(0f))
