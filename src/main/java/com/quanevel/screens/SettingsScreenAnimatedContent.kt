package com.quanevel.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenAnimatedContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val dataStore: SettingsDataStore,
    private val cardType: State<CardType>,
    private val isCustomTheme: State<Boolean>,
    private val nav: NavController,
    private val highlightSuccess: MutableState<CustomColor>,
    private val highlightFailure: MutableState<CustomColor>,
    private val tempName: MutableState<Name>,
    private val isLoading: MutableState<Boolean>,
    private val secretClickCount: MutableIntState,
    private val snackbarHostState: SnackbarHostState,
    private val darkTheme: State<Boolean>,
    private val rudeMode: State<Boolean>,
    private val backPressed: MutableState<Boolean>
) {
    @Composable
    fun show(scale: Float) {
        // visible is always true, so only the enter animation ever runs, once on first
        // composition. The fade and slide both last 800 ms and run together.
        AnimatedVisibility(
            visible = true,
            enter = fadeIn(animationSpec = tween(800)) +
                    slideInVertically(
                        animationSpec = tween(800, easing = FastOutSlowInEasing),
                        initialOffsetY = { -it / 3 }
                    )
        ) {
            // this is the AnimatedVisibilityScope of the block above.
            SettingsScreenRudeSwitch(scope,dataStore,scale,rudeMode)(this)
        }
    }
}
