/*
 * Works with RoomUuidMapCollector, so collectors receive the room UUID as a String, typed as Any?.
 */
package com.quanevel.tools

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoomUuidMapFlow(
    private val upstream: Flow<Any?>
) : Flow<Any?> {
    /**
     * Each collect call subscribes to upstream anew and maps every value it emits.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(RoomUuidMapCollector(collector))
    }
}
