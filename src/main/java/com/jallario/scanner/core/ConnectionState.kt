/*
 * Defines the states the connection coordinator publishes. Cooldown carries the remaining whole
 * seconds, and Error carries an optional reason.
 */
package com.jallario.scanner.core

/**
 * Because the class is sealed, a when over it can be exhaustive without an else branch.
 */
sealed class ConnectionState {
    object Idle : ConnectionState()
    object Preparing : ConnectionState()
    object Trying : ConnectionState()
    data class Cooldown(val remainingSec: Int) : ConnectionState()
    object Connected : ConnectionState()
    object Disconnected : ConnectionState()
    object Busy : ConnectionState()
    data class Error(val reason: String? = null) : ConnectionState()
    object NotPaired : ConnectionState()
}
