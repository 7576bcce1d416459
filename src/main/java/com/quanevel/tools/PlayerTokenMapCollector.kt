/*
 * Wraps a downstream collector and hands it the player token read from each Preferences value.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PlayerTokenMapCollector(
    private val collector: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences; any other value, including null, throws
        // ClassCastException here.
        val preferences = value as Preferences
        // There is no default, so a missing token is emitted as null.
        val token = preferences[SettingsDataStore.PLAYER_TOKEN_KEY]
        return collector.emit(token)
    }
}
