/*
 * Wraps a downstream collector and turns each Preferences value into the stored nickname before
 * passing it on.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NicknameMapCollector(
    private val collector: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences; any other value, including null, throws on this cast.
        val preferences = value as Preferences
        // A missing nickname falls back to a fixed default, so the result is never null.
        val nickname = preferences[SettingsDataStore.KEY_NICKNAME] ?: "Игрок"
        return collector.emit(nickname)
    }
}
