/*
 * Wraps a downstream collector and turns each Preferences value into the dark-theme flag before
 * passing it on.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DarkThemeMapCollector(
    private val collector: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences; any other value, including null, throws on this cast.
        val preferences = value as Preferences
        // Comparing with true turns both a missing key and a stored false into false.
        val isDark = preferences[SettingsDataStore.KEY_DARK_THEME] == true
        return collector.emit(isDark)
    }
}
