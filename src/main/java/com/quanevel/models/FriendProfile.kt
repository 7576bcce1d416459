/*
 * Carries FriendInfo's three fields plus create_at and friends_count, with snake_case JSON keys
 * mapped through @SerialName.
 */
package com.quanevel.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendProfile(
    val id: Int,
    val name: String,
    @SerialName("last_active") val lastActive: Long,
    @SerialName("create_at") val createAt: Long,
    @SerialName("friends_count") val friendsCount: Int
)
