/*
 * Reloads reservations with force on every emission, and any exception is caught so collection
 * continues.
 */
package uz.clubtime.data.reservations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Прогреть кэш бронирований (force); ошибки глотаются. */
internal class RefreshCollector(
    private val scope: CoroutineScope,
    private val repository: ReservationRepository,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The returned AppResult is ignored, and failures show through lastError.
        scope.runCatching { repository.refresh(force = true) }
    }
}
