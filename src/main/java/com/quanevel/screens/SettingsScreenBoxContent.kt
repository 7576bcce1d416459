/*
 * Picks a size scale from the height the parent box allows and centres the animated settings body
 * in a full-size box with side padding. SettingsScreenPaddingContent calls it with its
 * BoxWithConstraints scope, and the scale then sizes everything below.
 */
package com.quanevel.screens

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the same fifteen references as the other screen classes and passes them on unchanged.
 */
internal class SettingsScreenBoxContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val dataStore: SettingsDataStore,
    private val cardType: State<Int>,
    private val isCustomTheme: State<Boolean>,
    private val nav: NavController,
    private val highlightSuccess: MutableState<Boolean>,
    private val highlightFailure: MutableState<Boolean>,
    private val tempName: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val secretClickCount: MutableIntState,
    private val snackbarHostState: SnackbarHostState,
    private val darkTheme: State<Boolean>,
    private val rudeMode: State<Boolean>,
    private val backPressed: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // maxHeight is the height left after the outer padding, not the full screen height.
        val screenHeight = boxScope.maxHeight
        // There are three steps by height: under 500 dp gives 0.7, from 500 to under 700 dp gives
        // 0.8, and 700 dp or more gives 0.9. For example, 650 dp yields 0.8. An unbounded height
        // is not less than 700 dp, so it gets 0.9.
        val scale = when {
            screenHeight < 500.dp -> 0.7f
            screenHeight < 700.dp -> 0.8f
            else -> 0.9f
        }
        // The side padding shrinks with scale, for example 16.8 dp at 0.7.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = (24 * scale).dp),
            contentAlignment = Alignment.Center
        ) {
            // Builds a new carrier on each composition. It holds only these references and draws
            // through show.
            SettingsScreenAnimatedContent(
                context,
                scope, dataStore,
                cardType, isCustomTheme, nav,
                highlightSuccess,
                highlightFailure,
                tempName,
                isLoading,
                secretClickCount,
                snackbarHostState,
                darkTheme,
                rudeMode,
                backPressed
            ).show(scale)
        }
    }
}
