/*
 * Per-player display state that shows their status, card count and turn flag, with reconnectTime
 * and activeEmoji defaulting to null.
 */
package com.quanevel.models

data class PlayerUiModel(
    val uuid: String,
    val name: String,
    val status: PlayerStatus,
    val cardsCount: Int,
    val isCurrentTurn: Boolean,
    val reconnectTime: Long? = null,
    val activeEmoji: String? = null
)
