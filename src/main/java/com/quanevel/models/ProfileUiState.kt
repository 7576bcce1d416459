/*
 * Holds one immutable snapshot of a profile view's loading, error, deletion and friend state.
 */
package com.quanevel.models

data class ProfileUiState(
    val isLoading: Boolean = true,
    val profile: FriendProfile? = null,
    val errorMessage: String? = null,
    val errorPlayerId: Int? = null,
    val isDeleting: Boolean = false,
    val deleteSuccess: Boolean = false,
    val isFriend: Boolean = false
)
