/*
 * Maps each preferences snapshot to the stored player ID. It emits once per snapshot, even when
 * only another key changed.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 🔹 PLAYER ID (can be null)
class PlayerIdMapFlow(private val flow: Flow<Preferences>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // There is no default, so a missing player ID reaches collectors as null.
        flow.collect { pref ->
            collector.emit(pref[SettingsDataStore.PLAYER_ID_KEY])
        }
    }
}
