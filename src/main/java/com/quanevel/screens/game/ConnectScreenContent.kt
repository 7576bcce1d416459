/*
 * Lays out the connect screen as a two-tab row above either the private-room form or the open-room
 * list, and picks the body from selectedTabIndex. The tab index is mutable state owned by the
 * caller, so a tap on a tab writes it and recomposition swaps the body. Errors, connection status,
 * room id, open rooms and the loading flag are read from uiState on each composition and handed to
 * whichever tab is showing. Selecting the open tab asks the view model for the room list, and
 * picking a room clears the text and calls connectRoom.
 */
package com.quanevel.screens.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.quanevel.network.handling.GameViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScreenContent(
    scope: BoxWithConstraintsScope,
    vm: GameViewModel,
    nav: NavController,
    prefilledRoom: String?,
    selectedTabIndex: MutableState<Int>,
    uiState: State<ConnectUiState>,
) {
    // Shrink the private-room form on short screens
    val screenHeight = scope.maxHeight
    // Thresholds are checked in order, so a 450 dp screen gets 0.8, a 600 dp one gets 0.9, and 700
    // dp or taller keeps full size.
    val scaleFactor = when {
        screenHeight < 500.dp -> 0.8f
        screenHeight < 700.dp -> 0.9f
        else -> 1.0f
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TabRow(
            selectedTabIndex = selectedTabIndex.value,
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
            contentColor = MaterialTheme.colorScheme.primary,
            indicator = { tabPositions ->
                TabRowDefaults.SecondaryIndicator(
                    with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex.value]) },
                    color = MaterialTheme.colorScheme.primary,
                    height = 3.dp
                )
            }
        ) {
            Tab(
                selected = selectedTabIndex.value == 0,
                onClick = { selectedTabIndex.value = 0 },
                modifier = Modifier.height(56.dp)
            ) {
                Text("Приватная", style = MaterialTheme.typography.titleMedium)
            }
            Tab(
                selected = selectedTabIndex.value == 1,
                onClick = {
                selectedTabIndex.value = 1
                vm.getOpenRooms()
                },
                modifier = Modifier.height(56.dp)
            ) {
                Text("Открытые", style = MaterialTheme.typography.titleMedium)
            }
        }

        // Any index other than 0 shows the open-room list.
        if (selectedTabIndex.value == 0) {
            ConnectPrivateRoomTab(
                vm = vm,
                nav = nav,
                prefilledRoom = prefilledRoom,
                scaleFactor = scaleFactor,
                errorMessage = uiState.value.errorMessage,
                connected = uiState.value.connected,
                activeRoomUuid = uiState.value.roomUuid,
                loadingAction = uiState.value.loadingAction,
            )
        } else {
            OpenRoomsTab(
                rooms = uiState.value.openRooms,
                loadingAction = uiState.value.loadingAction,
                errorMessage = uiState.value.errorMessage,
                onRoomClick = { room ->
                    vm.clearText()
                    vm.connectRoom(room, null)
                }
            )
        }
    }
}
