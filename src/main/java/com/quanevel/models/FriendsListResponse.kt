/*
 * Wraps the friends JSON array, decoding each element as a FriendInfo.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

@Serializable
data class FriendsListResponse(
    val friends: List<FriendInfo>
)
