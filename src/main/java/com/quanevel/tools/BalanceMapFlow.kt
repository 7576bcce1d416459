/*
 * Maps each preferences snapshot to the stored balance, emitting one Int per snapshot, including
 * snapshots where only another key changed.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 🔹 BALANCE
class BalanceMapFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // With no stored balance, collectors get 100 rather than 0.
        flow.collect { pref ->
            collector.emit(pref[SettingsDataStore.KEY_BALANCE] ?: 100)
        }
    }
}
