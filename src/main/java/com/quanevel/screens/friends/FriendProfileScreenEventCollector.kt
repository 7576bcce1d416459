/*
 * Handles one-off friend events by showing messages in the snackbar and returning the user to the
 * game screen after a successful invite.
 */
package com.quanevel.screens.friends

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController
import kotlinx.coroutines.flow.FlowCollector

class FriendProfileScreenEventCollector(
    private val snackbarHostState: SnackbarHostState,
    private val nav: NavController
) : FlowCollector<FriendEvent> {
    override suspend fun emit(value: FriendEvent) {
        // showSnackbar suspends until the snackbar is dismissed, so later events wait their turn.
        when (value) {
            is FriendEvent.ShowSnackbar -> snackbarHostState.showSnackbar(value.message)
            is FriendEvent.InviteSuccess -> {
                // The code first tries to return to an existing game entry. If that entry is
                // missing, it pushes game above menu, and launchSingleTop avoids stacking a
                // duplicate.
                val popSuccess = nav.popBackStack("game", false)
                if (!popSuccess) {
                    nav.navigate("game") {
                        popUpTo("menu") { inclusive = false }
                        launchSingleTop = true
                    }
                }
            }
        }
    }
}
