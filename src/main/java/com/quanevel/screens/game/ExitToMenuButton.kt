/*
 * Shows a text button that closes the game session and then asks the view model to leave for the
 * menu.
 */
package com.quanevel.screens.game

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quanevel.network.handling.GameViewModel

@Composable
context(vm: GameViewModel, nav: NavController)
fun ExitToMenuButton() {
    TextButton(
        onClick = {
            vm.close()
            vm.exitToMenu {
                // Popping up to "game" inclusively removes the game screen from the back stack, so
                // Back cannot return to it.
                nav.navigate("menu") { popUpTo("game") { inclusive = true } }
            }
        },
    ) { HotText("Выход в меню", fontSize = 18.sp) }
}
