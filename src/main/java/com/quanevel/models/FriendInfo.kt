/*
 * Serializable record of one friend: an id, a name and a last_active value.
 */
package com.quanevel.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendInfo(
    val id: Int,
    val name: String,
    @SerialName("last_active") val lastActive: Long
)
