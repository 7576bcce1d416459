/*
 * Serializable pairing of a friend ID with a room ID, written under the keys friend_id and
 * room_id.
 */
package com.quanevel.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteRequest(
    @SerialName("friend_id") val friendId: Int,
    @SerialName("room_id") val roomId: String
)
