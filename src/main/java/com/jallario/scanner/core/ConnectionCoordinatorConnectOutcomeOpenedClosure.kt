/*
 * Suspends until the opened latch is completed and returns its Boolean, rethrowing if the latch
 * fails or is cancelled.
 */
package com.jallario.scanner.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class ConnectionCoordinatorConnectOutcomeOpenedClosure(
    private val openedLatch: CompletableDeferred<Boolean>
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean =
        openedLatch.await()
}
