/*
 * Draws the reservation history paging footer and, when tapped, launches an appending load in the
 * given scope that writes into the same state holders the first load fills.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.domain.model.Reservation

internal class ReservationLoadMoreItem(
    val scope: CoroutineScope,
    val repo: ReservationRepository,
    val hasMore: MutableState<Boolean>,
    val loading: MutableState<Boolean>,
    val rows: MutableState<List<Reservation>>,
    val rangeDays: MutableState<Int>,
    val error: MutableState<String?>,
    val offlineNotice: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(_item: LazyItemScope) {
        val hasMoreVal = hasMore.value
        // Loading with no rows yet is not shown as loading more in the footer.
        val loadingMoreVal = loading.value && rows.value.isNotEmpty()
        // Remembered with scope and repo as keys, so the callback is rebuilt only when either
        // changes.
        val loadMore = remember(scope, repo) {
            {
                scope.launch {
                    reservationHistoryScreenLoad(repo, loading, rows, rangeDays, hasMore, error, offlineNotice, append = true)
                }
                // Makes the lambda return Unit rather than the launched Job.
                Unit
            }
        }
        LoadMoreFooter(
            hasMore = hasMoreVal,
            loading = loadingMoreVal,
            onMore = loadMore,
        )
    }
}
