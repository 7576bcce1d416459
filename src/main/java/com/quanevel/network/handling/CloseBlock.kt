/*
 * Closes the websocket, passing the manual flag through, and always marks the UI state
 * disconnected afterwards, even when close throws.
 */
package com.quanevel.network.handling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class CloseBlock(
    private val viewModel: GameViewModel,
    private val manual: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            viewModel.ws.close(manual)
        } catch (e: Exception) {
            // Close errors are only logged.
            e.printStackTrace()
        } finally {
            viewModel._uiState.update { it.copy(connected = false) }
        }
    }
}
