package com.quanevel.network.handling

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class ConnectionCollector(
    private val viewModel: GameViewModel
) : FlowCollector<Boolean> {

    /**
     * Connection state is recorded first, so the UI shows it before pending requests flush or the
     * room check runs.
     */
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.update { it.copy(connected = value) }
        if (value) {
            viewModel.flushPendingRequests()
        } else {
            // On disconnect, loading is cleared and the room membership check below is skipped.
            viewModel.markDisconnected()
            viewModel._uiState.update { it.copy(loadingAction = false) }
            return
        }

        val roomUuid = viewModel.dataStore.roomUuid.first() ?: ""
        val myId = viewModel.dataStore.playerUuid.first() ?: ""
        val myNickname = viewModel.dataStore.nickname.first() ?: ""
        // Read once; a game start during the suspending check below is not seen.
        val gameStarted = viewModel._uiState.value.gameStarted

        // Only verify room membership when:
        // 1. a room id is stored
        // 2. a player id is stored
        // 3. the game has not started yet
        if (roomUuid.isNotEmpty() && myId.isNotEmpty() && !gameStarted) {
            val isStillInRoom = viewModel.checkIfInRoomSync(myId, roomUuid, myNickname)
            if (!isStillInRoom) {
                // Signal that the player is no longer part of the room
                viewModel._kickedFromRoom.trySend(Unit)
            }
        }
    }
}
