/*
 * Serializable error body with a status, a message, and an optional playerId that maps to the JSON
 * key player_id.
 */
package com.quanevel.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
        val status: String,
        val message: String,
        @SerialName("player_id") val playerId: Int? = null
)
