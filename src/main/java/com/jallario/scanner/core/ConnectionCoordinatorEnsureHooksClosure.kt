package com.jallario.scanner.core

// Bound reference to ConnectionCoordinator::onSocketMessage
internal class ConnectionCoordinatorEnsureHooksClosure(
    private val receiver: ConnectionCoordinator
) : (String) -> Unit {

    override fun invoke(p0: String) {
        receiver.onSocketMessage(p0)
    }
}
