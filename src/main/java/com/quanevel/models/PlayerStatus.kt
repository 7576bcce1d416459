package com.quanevel.models

/**
 * Priority grows as the player drops further out: 0, 1, 2.
 */
enum class PlayerStatus(val priority: Int) {
    ACTIVE(0),        // Все текущие игроки (независимо от их хода)
    RECONNECTING(1),  // Временно вылетевшие
    DISCONNECTED(2)   // Окончательно ушедшие
}
