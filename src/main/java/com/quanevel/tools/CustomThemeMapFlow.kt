/*
 * Maps each preferences snapshot to the custom-theme flag as a Boolean. It emits once per snapshot
 * and does not filter repeats.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 🔹 CUSTOM THEME
class CustomThemeMapFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An unset flag reads as false, so the custom theme stays off until it is written.
        flow.collect { pref ->
            collector.emit(pref[SettingsDataStore.CUSTOM_THEME_KEY] ?: false)
        }
    }
}
