/*
 * Backs the friend profile screen. Each public method launches a coroutine in viewModelScope that
 * calls ApiController and folds the AuthResult into one of three outputs. Profile data, friendship
 * and deletion progress go into uiState. One-off messages go through an unbuffered channel, which
 * the screen collects as eventFlow. inviteLoading covers both the invite and the friend request.
 * Nothing here orders the calls, so the screen decides when to load and when to act.
 */
package com.quanevel.screens.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.AuthResult
import com.quanevel.models.ProfileUiState
import com.quanevel.network.ApiController
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The profile screen's state is the profile loading state. */
typealias FriendProfileUiState = ProfileUiState

class FriendProfileViewModel : ViewModel() {

    // ── Profile state ─────────────────────────────────────────────────────────
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    // ── Events (snackbar + invite sent signal) ────────────────────────────────
    private val _eventChannel = Channel<FriendEvent>()
    /**
     * receiveAsFlow hands each event to exactly one collector. Events sent before anyone collects
     * are held by their waiting senders rather than dropped.
     */
    val eventFlow: Flow<FriendEvent> = _eventChannel.receiveAsFlow()

    // ── Invite loading (separate flag from the profile state) ─────────────────
    private val _inviteLoading = MutableStateFlow(false)
    /**
     * Shared by inviteFriend and addFriend, each of which sets it true on start and false when its
     * coroutine finishes.
     */
    val inviteLoading: StateFlow<Boolean> = _inviteLoading.asStateFlow()

    fun inviteFriend(friendId: Int, roomId: String) {
        viewModelScope.launch {
            _inviteLoading.value = true

            // Both outcomes end in at least one event, so the snackbar always hears about the
            // invite.
            when (val result = ApiController.inviteFriend(friendId, roomId)) {
                is AuthResult.Success -> {
                    // InviteSuccess goes out before the snackbar text, so collectors see them in
                    // that order. While nobody collects, this coroutine waits here and
                    // inviteLoading stays true.
                    _eventChannel.send(FriendEvent.InviteSuccess)
                    _eventChannel.send(FriendEvent.ShowSnackbar(LanguageChanger.get("invite_success_send")))
                }
                is AuthResult.Error -> {
                    _eventChannel.send(FriendEvent.ShowSnackbar(result.message))
                }
            }

            _inviteLoading.value = false
        }
    }

    fun loadProfile(friendId: Int, isPublicView: Boolean) {
        viewModelScope.launch {
            // Clears the previous error and playerId up front. friendProfile is kept, so the old
            // profile stays in state while loading.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, errorPlayerId = null) }

            // Overlapping calls each run their own coroutine, and whichever finishes last writes
            // the final state.
            val result = if (isPublicView) {
                // A public view uses the public profile endpoint, and the friend view uses the
                // friend endpoint.
                ApiController.getPublicProfile(friendId)
            } else {
                ApiController.getFriendProfile(friendId)
            }

            when (result) {
                is AuthResult.Success -> {
                    _uiState.update {
                        // isFriend follows which endpoint answered: a friend load sets it true,
                        // and a public load sets it false.
                        it.copy(isLoading = false, profile = result.data, isFriend = !isPublicView)
                    }
                }
                is AuthResult.Error -> {
                    _uiState.update {
                        // profile is left as it was, so an error shows alongside the last loaded
                        // profile, if there was one.
                        it.copy(isLoading = false, errorMessage = result.message, errorPlayerId = result.playerId)
                    }
                }
            }
        }
    }

    /**
     * Sends a friend request; once sent, the profile counts as a friend so the button stays off.
     */
    fun addFriend(friendId: Int) {
        viewModelScope.launch {
            _inviteLoading.value = true
            when (val result = ApiController.sendFriendRequest(friendId)) {
                is AuthResult.Success -> if (result.data.success) {
                    // Only the body's success flag moves isFriend. A transport success whose body
                    // has success false leaves isFriend unchanged and reports the body's error
                    // after the error label.
                    _uiState.update { it.copy(isFriend = true) }
                    _eventChannel.send(FriendEvent.ShowSnackbar(LanguageChanger.get("requests_send")))
                } else {
                    _eventChannel.send(FriendEvent.ShowSnackbar("${LanguageChanger.get("error_label")} ${result.data.error}"))
                }
                is AuthResult.Error -> _eventChannel.send(FriendEvent.ShowSnackbar(result.message))
            }
            // This line is reached after every branch, but only once the event has been taken,
            // because send returns only when a collector receives it.
            _inviteLoading.value = false
        }
    }

    // Remove a friend from the list
    fun removeFriend(friendId: Int) {
        viewModelScope.launch {
            // Unlike loadProfile, this does not clear the old errorMessage. A previous error stays
            // until this call sets a new one or another load clears it.
            _uiState.update { it.copy(isDeleting = true) }  // loading indicator

            val result = ApiController.removeFriend(friendId)

            when (result) {
                is AuthResult.Success -> {
                    val response = result.data
                    // A successful call can still report failure in its body, and that case is
                    // shown as an error just like a transport failure.
                    if (response.success) {
                        // deleteSuccess is set true here, and nothing in this class sets it back.
                        _uiState.update { it.copy(isDeleting = false, deleteSuccess = true) }
                    } else {
                        _uiState.update { it.copy(isDeleting = false, errorMessage = response.error) }
                    }
                }
                is AuthResult.Error -> {
                    _uiState.update { it.copy(isDeleting = false, errorMessage = result.message) }
                }
            }
        }
    }
}
