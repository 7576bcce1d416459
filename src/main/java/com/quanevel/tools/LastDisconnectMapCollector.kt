package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects raw Preferences and emits the disconnect timestamp as Long.
 */
class LastDisconnectMapCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<Preferences> {
    /**
     * Called once per DataStore snapshot, so any preference change re-emits the timestamp even
     * when it did not change.
     */
    override suspend fun emit(value: Preferences) {
        // A missing key is emitted as 0L, never null.
        collector.emit(value[SettingsDataStore.LAST_DISCONNECT_TIMESTAMP] ?: 0L)
    }
}
