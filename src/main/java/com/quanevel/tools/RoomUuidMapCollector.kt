/*
 * Wraps a downstream collector and turns each Preferences value into the stored room UUID before
 * passing it on.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RoomUuidMapCollector(
    private val collector: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences; any other value, including null, throws on this cast.
        val preferences = value as Preferences
        // A missing room UUID becomes an empty string, so downstream never receives null.
        val uuid = preferences[SettingsDataStore.ROOM_UUID_KEY] ?: ""
        return collector.emit(uuid)
    }
}
