/*
 * Maps the preferences flow to the stored card type as an Int. Each collect subscribes to the
 * upstream anew.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 🔹 CARD TYPE
class CardTypeMapFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Emits on every Preferences snapshot, so the same card type repeats whenever another key
        // changes. A missing key gives 0.
        flow.collect { pref ->
            collector.emit(pref[SettingsDataStore.CARD_TYPE] ?: 0)
        }
    }
}
