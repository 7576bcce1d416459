/*
 * Forwards every raw message from the flow to the view model's handleServerMessage, unchanged.
 */
package com.quanevel.network.handling

import kotlinx.coroutines.flow.FlowCollector

class ServerMessageCollector(
    private val viewModel: GameViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.handleServerMessage(value)
    }
}
