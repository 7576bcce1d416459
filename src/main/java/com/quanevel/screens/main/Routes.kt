/*
 * Thin composable entry points, one per route, that pass the nav controller, settings or view
 * model to each screen and read route arguments from the current back stack entry.
 */
package com.quanevel.screens.main

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.quanevel.network.handling.GameViewModel
import com.quanevel.screens.MainMenuScreen
import com.quanevel.screens.SettingsScreen
import com.quanevel.screens.auth.AuthScreen
import com.quanevel.screens.friends.FriendProfileScreen
import com.quanevel.screens.friends.FriendsScreen
import com.quanevel.screens.game.ConnectScreen
import com.quanevel.screens.game.CreateRoomScreen
import com.quanevel.screens.game.GameScreen
import com.quanevel.screens.game.ReconnectScreen
import com.quanevel.tools.SettingsDataStore

/** The arguments of the route being shown: inside NavHost its back stack entry owns the view models. */
@Composable
private fun routeArguments() = (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments

@Composable
fun menuScreen(nav: NavController, settings: SettingsDataStore) = MainMenuScreen(nav, settings)

@Composable
fun authScreen(nav: NavController, settings: SettingsDataStore) = AuthScreen(nav, settings)

/**
 * roomId is null when the route has no such argument, and also whenever the view model owner is
 * not a back stack entry.
 */
@Composable
fun friendsScreen(nav: NavController) = FriendsScreen(nav, roomId = routeArguments()?.getString("roomId"))

@Composable
fun friendProfileScreen(nav: NavController) {
    // Without arguments the friend id falls back to 0 and roomId to null. is_public counts only
    // when it is exactly the string "true".
    val args = routeArguments()
    FriendProfileScreen(
        nav,
        friendId = args?.getInt("id") ?: 0,
        isPublicView = args?.getString("is_public") == "true",
        roomId = args?.getString("roomId")
    )
}

@Composable
fun createScreen(vm: GameViewModel, nav: NavController) = CreateRoomScreen(vm, nav)

@Composable
fun settingsScreen(nav: NavController, settings: SettingsDataStore) = SettingsScreen(nav, settings)

@Composable
fun gameScreen(vm: GameViewModel, nav: NavController, settings: SettingsDataStore) = GameScreen(vm, nav, settings)

/**
 * The room argument may be null when the connect screen opens without a room.
 */
@Composable
fun connectScreen(vm: GameViewModel, nav: NavController) = ConnectScreen(vm, nav, routeArguments()?.getString("room"))

@Composable
fun reconnectScreen(vm: GameViewModel, nav: NavController) = ReconnectScreen(vm, nav)
