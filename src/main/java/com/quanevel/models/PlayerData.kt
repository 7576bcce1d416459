/*
 * Serializable player record whose JSON keys last_active and create_at map onto the camel-case
 * timestamp properties.
 */
package com.quanevel.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerData(
    val id: Int,
    val name: String,
    @SerialName("last_active")
    val lastActive: Long,
    @SerialName("create_at")
    val createAt: Long
)
