/*
 * Serializable login reply that pairs a status string with the player's data.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val status: String,
    val player: PlayerData
)
