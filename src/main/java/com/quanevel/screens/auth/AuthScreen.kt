/*
 * Draws the account screen. AuthScreen gets AuthViewModel through a factory bound to the settings
 * store and reads both its UI state and the stored login flag. It hands these to
 * AuthScreenAnimatedContent, which AnimatedContent runs with the login flag, so switching between
 * the forms and the profile is animated. RegisterForm and LoginForm keep their own field text and
 * report it through callbacks, while ProfileContent shows the signed-in account. The forms share
 * AuthMessages for errors, success messages and the loading dots.
 */
package com.quanevel.screens.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.screens.AnimatedButton
import com.quanevel.screens.HangingTitle
import com.quanevel.screens.LoadingDotsText
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.utils.AuthViewModelFactory
import com.quanevel.tools.utils.vibrate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The profile when logged in, otherwise the register and login forms (AuthScreenAnimatedContent).
 */
@Composable
fun AuthScreen(nav: NavController, settings: SettingsDataStore) {
    // viewModel keeps one AuthViewModel per owner across recompositions, and the factory is used
    // only when it first creates one.
    val authViewModel: AuthViewModel = viewModel(factory = AuthViewModelFactory(settings))
    val uiState = authViewModel.uiState.collectAsState()
    // The initial null means the login state is not known yet. It is a third case besides true and
    // false, and AnimatedContent receives it as its target before the store answers.
    val loggedIn by settings.isLoggedIn.collectAsState(initial = null)
    val tabs = listOf(LanguageChanger.get("register_label"), LanguageChanger.get("login_label"))
    // Two pages, register first and then login. The labels are read from LanguageChanger on every
    // composition.
    val pagerState = rememberPagerState(pageCount = { tabs.size })
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Scaffold(
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        bottomBar = {
            AnimatedButton(
                text = LanguageChanger.get("back_label"),
                scale = 1f,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                onClick = { vibrate(context); nav.popBackStack() }
            )
        }
    ) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
            // Screens shorter than 600 dp shrink the forms to 80 percent. For example, with scale
            // 0.8 the 12 dp spacing in the forms becomes 9.6 dp.
            val scaleFactor = if (maxHeight < 600.dp) 0.8f else 1f
            val content = AuthScreenAnimatedContent(scaleFactor, authViewModel, uiState, pagerState, tabs, scope, nav)
            // The content object is rebuilt on each recomposition. AnimatedContent passes each
            // child its own target state, so an outgoing child keeps drawing the old login state
            // during the transition.
            AnimatedContent(targetState = loggedIn, label = "auth") { state -> with(content) { invoke(state) } }
        }
    }
}

@Composable
fun AuthTabs(tabs: List<String>, pagerState: PagerState, scope: CoroutineScope, scaleFactor: Float) {
    // Tapping a tab scrolls the pager there with animation. Selection follows
    // pagerState.currentPage, so swiping the pager also moves the selected tab.
    tabs.forEachIndexed { index, title ->
        Tab(
            selected = pagerState.currentPage == index,
            onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
            text = { Text(title, style = MaterialTheme.typography.titleMedium) }
        )
    }
}

/** The result of the last request: error in the error colour, success below it. */
@Composable
private fun AuthMessages(state: AuthUiState, scaleFactor: Float) {
    // Each line shows only when its field is non-null, so an error and a success message appear
    // together if the state holds both.
    state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Some errors carry a player id, which is shown after the player id label.
    state.errorPlayerId?.let { Text("${LanguageChanger.get("uid_player")} $it", color = MaterialTheme.colorScheme.error) }
    state.successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    // LoadingDotsText receives isLoading as its loadingAction.
    LoadingDotsText(loadingAction = state.isLoading, scale = scaleFactor)
}

@Composable
fun RegisterForm(state: AuthUiState, scaleFactor: Float, nav: NavController, onRegister: (String, String?) -> Unit) {
    // The field text lives only in this composable and reaches the view model only when the button
    // is tapped.
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy((12 * scaleFactor).dp), horizontalAlignment = Alignment.CenterHorizontally) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(LanguageChanger.get("enter_displayed_name")) }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text(LanguageChanger.get("password_label")) }, singleLine = true)
        // The button is disabled while a request runs, so a second tap cannot send again. A blank
        // password is passed as null, so an empty or spaces-only entry counts as none, while the
        // name is sent exactly as typed.
        AnimatedButton(
            text = LanguageChanger.get("register_label"),
            scale = scaleFactor,
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
            onClick = { onRegister(name, password.ifBlank { null }) }
        )
        AuthMessages(state, scaleFactor)
    }
}

@Composable
fun LoginForm(state: AuthUiState, scaleFactor: Float, onLogin: (String, String) -> Unit) {
    var id by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy((12 * scaleFactor).dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The number keyboard is only a hint. id stays a String and is passed on as typed, so
        // empty or non-digit input reaches onLogin unchanged.
        OutlinedTextField(id, { id = it }, Modifier.fillMaxWidth(), label = { Text(LanguageChanger.get("uid_player")) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), label = { Text(LanguageChanger.get("token_label")) }, singleLine = true)
        AnimatedButton(
            text = LanguageChanger.get("login_label"),
            scale = scaleFactor,
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
            onClick = { onLogin(id, token) }
        )
        AuthMessages(state, scaleFactor)
    }
}

/** The signed-in player: nickname, id, token and registration date, and sign-out. */
@Composable
fun ProfileContent(state: AuthUiState, scaleFactor: Float, onSignOut: () -> Unit) {
    // state.register is in seconds and Date takes milliseconds, hence the multiplication by 1000:
    // a value of 1,000,000 becomes 1,000,000,000 ms. The result is keyed on register, so
    // formatting reruns only when that value changes. The output uses the device's locale and
    // default time zone.
    val date = remember(state.register) { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(state.register * 1000)) }
    Column(
        Modifier.fillMaxSize().padding(horizontal = (24 * scaleFactor).dp),
        verticalArrangement = Arrangement.spacedBy((12 * scaleFactor).dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height((32 * scaleFactor).dp))
        // The nickname is drawn with HangingTitle, the same way the menu draws the app name.
        HangingTitle(state.nickname, scaleFactor)
        Text("${LanguageChanger.get("uid_player")} ${state.uid}")
        Text("${LanguageChanger.get("token_label")}: ${state.token}")
        Text("${LanguageChanger.get("data_registration")} $date")
        state.successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        AnimatedButton(text = LanguageChanger.get("sign_out_label"), scale = scaleFactor, modifier = Modifier.fillMaxWidth(), onClick = onSignOut)
    }
}
