/*
 * Suspends until a server message with the given action arrives and returns it as JSON.
 */
package com.quanevel.network.handling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile

import org.json.JSONObject

class AwaitServerResponseBlock(
    private val viewModel: GameViewModel,
    private val actionName: String
) : suspend (CoroutineScope) -> JSONObject {
    /**
     * A message seen while disconnected ends the flow, so first() throws NoSuchElementException.
     */
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        ActionFilterFlow(
            upstream = viewModel.ws.messagesFlow.takeWhile(AwaitResponseConnectionCheck(viewModel)),
            actionName = actionName
        ).first()
}
