/*
 * Adapts a Preferences flow into a flow of the last-disconnect timestamp by wrapping each
 * downstream collector in LastDisconnectMapCollector.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastDisconnectMapFlow(
    private val flow: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(
            LastDisconnectMapCollector(collector)
        )
    }
}
