/*
 * Renders the reservations list footer as a lazy-list item, raising a shared visible-row count by
 * one page per request.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import uz.clubtime.domain.model.Reservation

internal class LoadMoreItem(private val rows: List<Reservation>, private val shown: MutableState<Int>) {
    // Footer that shows 30 more rows each time more are requested.
    @Composable operator fun LazyItemScope.invoke() {
        val total = rows.size
        // With 45 rows, shown at 30 gives hasMore true; shown at 60 gives false.
        val hasMore = shown.value < total
        LoadMoreFooter(hasMore = hasMore, loading = false, onMore = remember(shown) { { shown.value = shown.value + RESERVATIONS_PAGE_SIZE } })
    }

}
