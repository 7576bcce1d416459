/*
 * Maps each preferences snapshot to the stored registration timestamp as a Long, emitting once per
 * snapshot.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 🔹 REGISTER TIMESTAMP
class RegisterTimestampMapFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // A missing timestamp reads as 0L until one is stored.
        flow.collect { pref ->
            collector.emit(pref[SettingsDataStore.REGISTER_TIMESTAMP] ?: 0L)
        }
    }
}
