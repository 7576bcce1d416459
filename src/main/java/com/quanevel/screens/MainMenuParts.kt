/*
 * Small composables for the main menu's top bar and tooltip, plus two bridges to the screen's
 * content classes. MainMenuContent turns plain parameters into the state holders that
 * MainMenuScreenBoxContent takes. MainMenuScreenGpuContent draws the app name through HangingTitle
 * at a given scale. Text comes from string resources or LanguageChanger at composition time, so a
 * language change shows on the next recomposition.
 */
package com.quanevel.screens

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.quanevel.R
import com.quanevel.localization.LanguageChanger
import com.quanevel.tools.utils.formatBalance
import com.quanevel.tools.utils.vibrate

@Composable
fun MainMenuTitle() {
    Text(stringResource(R.string.app_name))
}

/** Balance (a tap opens its history) while logged in, and the profile button. */
@Composable
fun MainMenuActions(context: Context, isLoggedIn: Boolean, onBalanceClick: () -> Unit, balance: Int, nav: NavController) {
    if (isLoggedIn) {
        // The balance button is left out entirely when logged out. Each tap vibrates before
        // running its action.
        TextButton(onClick = { vibrate(context); onBalanceClick() }) { Text(balance.formatBalance()) }
    }
    // The profile button always shows, logged in or not, and always goes to the auth route.
    IconButton(onClick = { vibrate(context); nav.navigate("auth") }) {
        Icon(Icons.Default.AccountCircle, contentDescription = LanguageChanger.get("player_profile"))
    }
}

@Composable
fun DismissLabel() {
    Text(LanguageChanger.get("close_label"))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TooltipScope.StaggeredTooltip(enabled: Boolean) {
    // The text depends on enabled: advice when it is on, and a login prompt when it is off.
    PlainTooltip { Text(LanguageChanger.get(if (enabled) "advice_label" else "need_login_label")) }
}

/** The menu body: MainMenuScreenBoxContent given the screen's current values. */
@Composable
fun BoxWithConstraintsScope.MainMenuContent(
    startAnimation: Boolean,
    nav: NavController,
    isLoggedIn: Boolean,
    requestsCount: Int,
    showFoxAnimation: Boolean
) {
    // The state object is remembered once and then overwritten with the new parameter on every
    // recomposition. The content therefore holds a stable holder that still reads the caller's
    // latest value. rememberUpdatedState does the same for the other two values.
    val start = remember { mutableStateOf(startAnimation) }.apply { value = startAnimation }
    val fox = remember { mutableStateOf(showFoxAnimation) }.apply { value = showFoxAnimation }
    // A new MainMenuScreenBoxContent is built on each composition from the same holders, and
    // invoke runs with it as the receiver.
    with(MainMenuScreenBoxContent(start, nav, rememberUpdatedState(isLoggedIn), rememberUpdatedState(requestsCount), fox)) {
        invoke()
    }
}

/** The menu's hanging title. */
class MainMenuScreenGpuContent(private val scaleFactor: Float) {
    @Composable
    operator fun invoke() {
        HangingTitle(stringResource(R.string.app_name), scaleFactor)
    }
}
