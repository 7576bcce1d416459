/*
 * Chooses between a signed-in profile view and a sign-in pager, based on a nullable logged-in flag
 * and a shared auth UI state. The class holds its dependencies as constructor fields and exposes
 * them through an invoke operator on AnimatedContentScope, so an AnimatedContent block can call it
 * with its target state. Every form reads the same uiState value and sends user actions back
 * through AuthViewModel callbacks, while pagerState links the tab row to the pager.
 */
package com.quanevel.screens.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.screens.HangingTitle
import kotlinx.coroutines.CoroutineScope

// AUTH TAB SWITCHER

/**
 * Top-level animated content lambda for [AuthScreen]: when logged in, renders
 * [ProfileContent]; otherwise renders the full-screen Login/Register pager.
 */
class AuthScreenAnimatedContent(
    private val scaleFactor: Float,
    private val authViewModel: AuthViewModel,
    private val uiState: State<AuthUiState>,
    private val pagerState: PagerState,
    private val tabs: List<String>,
    private val scope: CoroutineScope,
    private val nav: NavController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(loggedInState: Boolean?) {
    // Only true selects the profile; null and false both fall through to the sign-in pager.
    if (loggedInState == true) {
        // The logout callback is remembered with authViewModel as its key, so ProfileContent gets
        // the same function reference across recompositions until the view model instance changes.
        ProfileContent(
            state = uiState.value,
            scaleFactor = scaleFactor,
            onSignOut = remember(authViewModel) { authViewModel::logout }
        )
    }
    else {
        // Every dimension is multiplied by scaleFactor before conversion to dp; for example, a
        // scaleFactor of 1.5 turns the 24 horizontal padding into 36.dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = (24 * scaleFactor).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height((32 * scaleFactor).dp))

            HangingTitle(LanguageChanger.get("player_profile"), scaleFactor)
            Spacer(Modifier.height((16 * scaleFactor).dp))

            // The indicator follows pagerState.currentPage, so swiping the pager also moves the
            // selected tab.
            TabRow(selectedTabIndex = pagerState.currentPage) {
                AuthTabs(
                    tabs = tabs,
                    pagerState = pagerState,
                    scope = scope,
                    scaleFactor = scaleFactor
                )
            }

            // weight(1f) gives the pager the height left below the title and tab row, and each
            // page keeps its own remembered vertical scroll state.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) { page ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(
                            top = (24 * scaleFactor).dp
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Page 0 shows the register form, and any other index shows the login form.
                    when (page) {
                        // The register callback is wrapped in a lambda remembered with
                        // authViewModel as its key, so the form keeps a stable callback.
                        0 -> RegisterForm(
                            state = uiState.value,
                            scaleFactor = scaleFactor,
                            nav = nav,
                            onRegister = remember(authViewModel) {
                                { name, password -> authViewModel.register(name, password) }
                            }
                        )

                        else -> LoginForm(
                            state = uiState.value,
                            scaleFactor = scaleFactor,
                            onLogin = remember(authViewModel) { authViewModel::login }
                        )
                    }
                }
            }
        }
    }
}
}
