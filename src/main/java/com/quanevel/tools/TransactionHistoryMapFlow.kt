/*
 * Maps each preferences snapshot to the transaction history by reading the stored string and
 * handing it to SettingsDataStore.parseHistory.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 🔹 HISTORY
class TransactionHistoryMapFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsDataStore
) : Flow<List<GameTransaction>> {
    override suspend fun collect(collector: FlowCollector<List<GameTransaction>>) {
        // Each collect subscribes to the preferences flow anew and emits one list per snapshot, in
        // the order parseHistory returns.
        flow.collect { pref ->
            val raw = pref[SettingsDataStore.KEY_HISTORY] ?: "[]"
            // A missing key falls back to "[]" so parseHistory always gets a string. Parsing
            // reruns on every Preferences change.
            collector.emit(store.parseHistory(raw))
        }
    }
}
