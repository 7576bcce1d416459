/*
 * Serializable request body holding one friend id, read from the JSON key friend_id.
 */
package com.quanevel.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class FriendIdRequest(@SerialName("friend_id") val friendId: Int)
