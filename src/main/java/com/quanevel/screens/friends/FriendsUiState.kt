package com.quanevel.screens.friends

/**
 * Defaults: every loading flag true, lists empty, no error.
 */
data class FriendsUiState(
    val isLoadingFriends: Boolean = true,
    val isLoadingRequests: Boolean = true,
    val isLoading: Boolean = true,
    val friends: List<Friend> = emptyList(),
    val requests: List<RequestItem> = emptyList(),
    val errorMessage: String? = null
)
