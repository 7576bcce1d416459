/*
 * Wraps a string flow so that collecting it yields only JSON messages with the given action,
 * filtering through ActionFilterCollector.
 */
package com.quanevel.network.handling

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

class ActionFilterFlow(
    private val upstream: Flow<String>,
    private val actionName: String
) : Flow<JSONObject> {
    override suspend fun collect(collector: FlowCollector<JSONObject>) {
        upstream.collect(ActionFilterCollector(collector, actionName))
    }
}
