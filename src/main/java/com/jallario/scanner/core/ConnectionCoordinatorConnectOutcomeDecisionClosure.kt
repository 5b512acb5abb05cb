/*
 * Suspends until the decision latch is completed and returns its string; if the latch fails or is
 * cancelled, await rethrows that.
 */
package com.jallario.scanner.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class ConnectionCoordinatorConnectOutcomeDecisionClosure(
    private val decisionLatch: CompletableDeferred<String>
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String =
        decisionLatch.await()
}
