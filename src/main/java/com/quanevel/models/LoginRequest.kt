/*
 * Serializable pairing of a player ID with a token, the ID written under the key player_id.
 */
package com.quanevel.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(@SerialName("player_id") val playerId: Int, val token: String)
