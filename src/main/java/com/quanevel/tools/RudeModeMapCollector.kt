/*
 * Wraps a downstream collector and turns each Preferences value into the rude-mode flag, a
 * Boolean, before passing it on.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RudeModeMapCollector(
    private val collector: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val preferences = value as Preferences
        // A missing rude-mode key yields false; a non-Preferences value from upstream throws on
        // the cast.
        val isRude = preferences[SettingsDataStore.KEY_RUDE_MODE] ?: false
        return collector.emit(isRude)
    }
}
