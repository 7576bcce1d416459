/*
 * Ignores each message and returns true only while the socket reports connected.
 */
package com.quanevel.network.handling

class AwaitResponseConnectionCheck(
    private val viewModel: GameViewModel
) : suspend (String) -> Boolean {
    override suspend fun invoke(message: String): Boolean =
        viewModel.ws.isConnected()
}
