/*
 * On each true value, waits one second, then requests a sync; false values do nothing.
 */
package uz.clubtime.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class SyncPendingCollector(
    private val scope: CoroutineScope,
    private val manager: SyncManager,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            delay(1_000)
            // runCatching stops a failing syncNow from ending the collection.
            runCatching { manager.syncNow() }
        }
    }
}
