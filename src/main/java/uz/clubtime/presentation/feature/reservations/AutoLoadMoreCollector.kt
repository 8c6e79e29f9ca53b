package uz.clubtime.presentation.feature.reservations

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reads latest.value on every emit, so the newest callback runs rather than one captured when
 * collection began.
 */
private class AutoLoadMoreCollector(private val latest: State<() -> Unit>) :
    FlowCollector<Pair<Int, Int>> {
    /**
     * With 20 items, last-visible indices 18 and 19 trigger. An empty list never does.
     */
    override suspend fun emit(pair: Pair<Int, Int>) {
        val lastVisible = pair.first
        val totalItems = pair.second
        // Request more once the last visible item is within two of the end.
        if (totalItems > 0 && lastVisible >= totalItems - 2) {
            latest.value()
        }
    }
}
