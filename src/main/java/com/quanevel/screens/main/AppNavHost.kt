/*
 * Builds the app's navigation graph, with "menu" as the start route, and moves between screens
 * when view-model events arrive: deep-link room ids, a flag asking to open the game, reconnect
 * states and kick events. Both deep links and the game flag open the connect screen whenever a
 * room id is involved. Right after a deep link is handled, a single NeedsReconnect emission is
 * ignored so that it does not override that navigation. Kicks and connection failures clear the
 * back stack down to the menu.
 */
package com.quanevel.screens.main

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import com.quanevel.animates.AnimatedColorNavHost
import com.quanevel.network.handling.GameViewModel
import com.quanevel.network.models.ReconnectState
import com.quanevel.tools.SettingsDataStore

@Composable
fun AppNavHost(vm: GameViewModel, settings: SettingsDataStore, deepLinkRoom: MutableState<String?>) {
    val nav = rememberNavController()
    val handledDeepLink = remember { mutableStateOf(false) }

    val uiState by vm.uiState.collectAsStateWithLifecycle()

    // Keyed on the deep-link value, so this reruns for each new room id. Setting the value back to
    // null consumes the link, and handledDeepLink tells the reconnect collector below that a link
    // was just handled.
    LaunchedEffect(deepLinkRoom.value) {
        val roomId = deepLinkRoom.value
        if (roomId != null) {
            // If the user is already in that room, there is no navigation, but the link is still
            // consumed.
            if (uiState.roomUuid != roomId) {
                vm.resetReconnectState()
                nav.navigate("connect?room=$roomId") {
                    // Keeping "menu" (non-inclusive) leaves it at the bottom of the stack, so
                    // menu→game plus this navigation becomes menu→connect.
                    popUpTo("menu") { inclusive = false }
                }
            }
            deepLinkRoom.value = null
            handledDeepLink.value = true
        }
    }

    val shouldNavigateGame by vm._shouldNavigateGame.collectAsState()

    LaunchedEffect(shouldNavigateGame) {
        if (shouldNavigateGame) {
            val targetRoomId = uiState.roomUuid

            // A known room goes through the connect screen instead of straight to the game
            val targetRoute = targetRoomId?.let { "connect?room=$it" } ?: "game"

            nav.navigate(targetRoute) {
                popUpTo("menu") {
                    inclusive = false
                }
                // Prevents a second copy of the target route when it is already on top.
                launchSingleTop = true
            }
            vm.consumeShouldNavigateGame()
        }
    }

    LaunchedEffect(Unit) {
        vm.reconnectState.collect { rs ->
            if (handledDeepLink.value && rs is ReconnectState.NeedsReconnect) {
                handledDeepLink.value = false
                return@collect
            }
            handledDeepLink.value = false
            when (rs) {
                is ReconnectState.NeedsReconnect -> {
                    nav.navigate("reconnect") {
                        popUpTo("menu") { inclusive = false }
                    }
                }
                is ReconnectState.ConnectionFailed -> {
                    // popUpTo(0) with inclusive removes every back-stack entry, so the new "menu"
                    // becomes the only destination.
                    nav.navigate("menu") { popUpTo(0) { inclusive = true } }
                }
                else -> { }
            }
        }
    }

    val context = LocalContext.current
    LaunchedEffect(Unit) {
        vm.kickedFromRoomFlow.collect {
            FeedbackService.error()
            // Shows the toast from a main-thread coroutine scope, separate from this collector.
            MainScope().launch {
                Toast.makeText(context, "Вас удалили из комнаты!", Toast.LENGTH_LONG).show()
            }
            // The connection is reset before the stack is cleared back to the menu.
            vm.resetConnection()

            nav.navigate("menu") { popUpTo(0) { inclusive = true } }
        }
    }

    AnimatedColorNavHost(nav, "menu") {
        composable("menu") {
            menuScreen(nav, settings)
        }
        
        composable("auth") { 
            authScreen(nav, settings)
        }
        
        composable("friends?roomId={roomId}",
            arguments = listOf(navArgument("roomId") {
                nullable = true; defaultValue = null 
            })
        ) {
            friendsScreen(nav)
        }
        
        // The "id" argument is a required Int, while is_public and roomId are optional query
        // arguments that default to null.
        composable("friend_profile/{id}?isPublicView={is_public}&roomId={roomId}",
            arguments = listOf(
                navArgument("id") {
                    type = NavType.IntType
                },
                navArgument("is_public") {
                    nullable = true; defaultValue = null
                },
                navArgument("roomId") {
                    nullable = true; defaultValue = null
                }
            )) {
            friendProfileScreen(nav)
        }

        composable("create"){
            createScreen(vm, nav)
        }

        composable("settings") {
            settingsScreen(nav, settings)
        }
        composable("game") {
            gameScreen(vm, nav, settings)
        }
        // The "room" argument may be absent, which happens when navigating to the connect screen
        // without a room id.
        composable("connect?room={room}", arguments = listOf(navArgument("room") { nullable = true; defaultValue = null })) {
            connectScreen(vm, nav)
        }
        composable("reconnect") {
            reconnectScreen(vm, nav)
        }
    }
}
