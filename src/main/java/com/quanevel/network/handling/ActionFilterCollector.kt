/*
 * Parses each raw message as JSON and forwards it downstream only when its "action" field equals
 * actionName.
 */
package com.quanevel.network.handling

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

class ActionFilterCollector(
    private val downstream: FlowCollector<JSONObject>,
    private val actionName: String
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val json = try {
            JSONObject(value)
        } catch (_: Exception) {
            // Malformed text is dropped instead of failing the flow.
            null
        }

        if (json != null && json.optString("action") == actionName) {
            downstream.emit(json)
        }
    }
}
