/*
 * Applies the padding it is given to a full-size BoxWithConstraints and hands that box's
 * constraint scope to SettingsScreenBoxContent. This is the outer link of the chain from padding
 * content, to box content, to animated content, to the extension composable that draws the screen.
 */
package com.quanevel.screens

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the screen's references only to forward them, and nothing here reads or changes them.
 */
internal class SettingsScreenPaddingContent(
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
    /**
     * The padding is applied before the box measures, so the maxHeight seen one level down already
     * excludes it. With 800 dp of space and 56 dp top and 24 dp bottom padding, 720 dp remains,
     * which selects scale 0.9.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        BoxWithConstraints(modifier = Modifier
            .fillMaxSize()
            .padding(padding)) {
            // Inside the block, this is the BoxWithConstraintsScope that SettingsScreenBoxContent
            // reads maxHeight from.
            SettingsScreenBoxContent(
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
            ).invoke(this)
        }
    }
}
