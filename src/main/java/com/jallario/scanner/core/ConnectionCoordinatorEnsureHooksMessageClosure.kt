/*
 * Adapts a ConnectionCoordinator into a (String) -> Unit callback; each invocation passes the
 * message string unchanged to onSocketMessage.
 */
package com.jallario.scanner.core

// Bound reference to ConnectionCoordinator::onSocketMessage
internal class ConnectionCoordinatorEnsureHooksMessageClosure(
    private val receiver: ConnectionCoordinator
) : (String) -> Unit {

    override fun invoke(msg: String) {
        receiver.onSocketMessage(msg)
    }
}
