package com.quanevel.network.models

/**
 * What GameViewModel reports of a reconnect and what AppNavHost navigates on: a reconnect under
 * way needs the reconnect screen, a failed one sends the player back to the menu.
 */
sealed class ReconnectState {
    object Idle : ReconnectState()
    object NoData : ReconnectState()
    object NeedsReconnect : ReconnectState()
    object Restored : ReconnectState()
    object ConnectionFailed : ReconnectState()

    companion object {
        val NONE: ReconnectState = Idle
        val NO_DATA: ReconnectState = NoData
        val IN_PROGRESS: ReconnectState = NeedsReconnect
        val RESTORED: ReconnectState = Restored
        val FAILED: ReconnectState = ConnectionFailed
    }
}
