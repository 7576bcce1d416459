/*
 * Friends screen state with loading flags for friends, requests and overall, all starting true,
 * plus empty lists and no error.
 */
package com.quanevel.screens.friends

import com.quanevel.models.FriendInfo
import com.quanevel.models.FriendProfile

data class FriendsUiState(
    val isLoadingFriends: Boolean = true,
    val isLoadingRequests: Boolean = true,
    val isLoading: Boolean = true,
    val friends: List<FriendInfo> = emptyList(),
    val requests: List<FriendProfile> = emptyList(),
    val errorMessage: String? = null
)
