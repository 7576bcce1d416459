/*
 * Holds the UI state of a networked card game as one immutable value, grouping connection status,
 * messages, room and player identity, the hand and turn, round outcomes, end-of-game results and
 * open rooms.
 */
package com.quanevel.network.handling

import com.quanevel.network.models.OpenRoom

/**
 * Every field has a default, so GameUiState() gives an empty starting state; as a data class,
 * updates are made with copy and named fields, and equality compares every field.
 */
data class GameUiState (
    val connected: Boolean = false,
    val errorMessage: String = "",
    val successMessage: String = "",
    val roomUuid: String? = null,
    val playerUuid: String? = null,
    val isCreator: Boolean = false,
    val gameStarted: Boolean = false,
    val playersConnect: Map<String, String> = emptyMap(),
    val disconnectedPlayers: Map<String, String> = emptyMap(),

    val playerHand: List<Int> = emptyList(),
    val declaredRank: Int? = null,
    val currentPlayer: String? = null,
    val lieLoser: String? = null,
    val tableCards: Int = 0,
    val withGameJoker: Boolean = false,

    val isEnd: Boolean = false,
    val losers: List<String> = emptyList(),
    val sets: List<Pair<String, List<Int>>> = emptyList(),
    val gameStop: Boolean = false,

    val isLie: Boolean? = null,
    val isLieJoker: Boolean? = null,
    
    val reconnectTimers: Map<String, Int> = emptyMap(),
    val loadingAction: Boolean = false,
    val activeEmojis: Map<String, String> = emptyMap(),
    val playerCardsCount: Map<String, Int> = emptyMap(),
    val bet: Int = 0,
    val gameResultAnimation: Int? = null,
    val openRooms: List<OpenRoom> = emptyList(),
    val replayRoomUuid: String? = null,
)
