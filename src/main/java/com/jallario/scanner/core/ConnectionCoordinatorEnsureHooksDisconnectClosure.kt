/*
 * Adapts a ConnectionCoordinator into a plain () -> Unit callback, so each invocation runs that
 * coordinator's onSocketDisconnected.
 */
package com.jallario.scanner.core

// Bound reference to ConnectionCoordinator::onSocketDisconnected
internal class ConnectionCoordinatorEnsureHooksDisconnectClosure(
    private val receiver: ConnectionCoordinator
) : () -> Unit {

    override fun invoke() {
        receiver.onSocketDisconnected()
    }
}
