/*
 * Closed event set, so exhaustive when handles snackbar text or invite success.
 */
package com.quanevel.screens.friends

sealed class FriendEvent {
    data class ShowSnackbar(val message: String) : FriendEvent()
    object InviteSuccess : FriendEvent()
}
