/*
 * Draws the rude-language switch inside the settings screen's AnimatedVisibility block. It reads
 * rudeMode for the switch position and, when toggled, launches setRudeMode on scope with the new
 * value.
 */
package com.quanevel.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.quanevel.localization.LanguageChanger
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsScreenRudeSwitch(
    private val scope: CoroutineScope,
    private val dataStore: SettingsDataStore,
    private val scale: Float,
    private val rudeMode: State<Boolean>,
) {
    /**
     * The switch never changes position on its own. It follows rudeMode, so a toggle shows only
     * after the owner of that State updates it.
     */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        SettingsSwitchRow(
            label            = LanguageChanger.get("rude_language"),
            checked          = rudeMode.value,
            onCheckedChange  = { enabled -> scope.launch { setRudeMode(dataStore, enabled) } },
            scale            = scale
        )
    }
}
