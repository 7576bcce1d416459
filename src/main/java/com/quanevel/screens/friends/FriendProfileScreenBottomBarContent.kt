/*
 * Fills the friend profile bottom bar row with a Back button that vibrates and pops the navigation
 * stack, a fixed 16dp gap, and at most one action button that takes the remaining width. The
 * current profile state decides which action appears. With a room id the button invites the friend
 * into that room, and otherwise, in a non-public view, it offers deletion. Only Back is shown
 * while the profile is still null.
 */
package com.quanevel.screens.friends

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.screens.AnimatedButton
import com.quanevel.tools.utils.vibrate

class FriendProfileScreenBottomBarContent(
    private val context: Context,
    private val nav: NavController,
    private val uiState: State<FriendProfileUiState>,
    private val roomId: String?,
    private val vm: FriendProfileViewModel,
    private val isPublicView: Boolean,
    private val inviteLoading: State<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        AnimatedButton(
            LanguageChanger.get("back_label"),
            1f,
            true,
            Modifier.wrapContentWidth(),
            onClick = {
                vibrate(context)
                nav.popBackStack()
            }
        )
        Spacer(Modifier.width(16.dp))
        // Reading uiState.value during composition subscribes this content to the state, so the
        // action button appears once a profile is loaded.
        uiState.value.profile?.let { friend ->
            if (roomId != null) {
                inviteLoading.value.let { isLoading ->
                    InviteButton(1f, Modifier.weight(1f), isLoading) {
                        vm.inviteFriend(friend.id, roomId)
                    }
                }
            } else if (!isPublicView) {
                // The view model's deleting flag switches the delete button to its spinner.
                uiState.value.isDeleting.let { isDeleting ->
                    DeleteButton(1f, Modifier.weight(1f), isDeleting) {
                        vm.removeFriend(friend.id)
                    }
                }
            }
        }
    }
}
