package com.jallario.scanner.core

// Bound reference to ConnectionCoordinator::onSocketDisconnected
internal class ConnectionCoordinatorEnsureHooksClosure2(
    private val receiver: ConnectionCoordinator
) : () -> Unit {

    override fun invoke() {
        receiver.onSocketDisconnected()
    }
}
