/*
 * Models a reconnect outcome as five empty subclasses, which callers reach through the companion's
 * constants rather than by constructing them.
 */
package com.quanevel.network.models

/**
 * What GameViewModel reports of a reconnect and what AppNavHost navigates on: a reconnect under
 * way needs the reconnect screen, a failed one sends the player back to the menu. Each report is
 * a new value, so a failure after an earlier failure (the stale one at startup) is seen again.
 */
sealed class ReconnectState {
    class Idle : ReconnectState()
    class NoData : ReconnectState()
    class NeedsReconnect : ReconnectState()
    class Restored : ReconnectState()
    class ConnectionFailed : ReconnectState()

    companion object {
        /**
         * get() builds a new instance on every read, and the subclasses are plain classes without
         * equals, so two reads are never equal. That is why a holder that drops equal values still
         * passes on a repeated report.
         */
        val NONE: ReconnectState get() = Idle()
        val NO_DATA: ReconnectState get() = NoData()
        val IN_PROGRESS: ReconnectState get() = NeedsReconnect()
        val RESTORED: ReconnectState get() = Restored()
        val FAILED: ReconnectState get() = ConnectionFailed()
    }
}
