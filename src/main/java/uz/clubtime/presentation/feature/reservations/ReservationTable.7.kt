package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/* ─── Автоподгрузка следующих страниц ───────────────────────────────────
 * Пока `enabled`, следит за индексом последнего видимого ряда и общим числом
 * рядов списка и вызывает `onMore`, когда последний ряд стал видимым.
 */
@Composable
fun AutoLoadMore(
    listState: LazyListState,
    enabled: Boolean,
    onMore: () -> Unit,
) {
    // Lets the running collector call the newest onMore without restarting the effect.
    val latest by rememberUpdatedState(onMore)
    LaunchedEffect(listState, enabled) {
        if (!enabled) return@LaunchedEffect
        snapshotFlow {
            // With no rows this yields -1 against total 0, so onMore still fires. With 20 rows,
            // index 19 fires.
            val first = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            (first?.index ?: -1) to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (last, total) ->
                if (last >= total - 1) {
                    // Repeated pairs are dropped, so this fires once until the total grows or the
                    // row changes.
                    latest()
                }
            }
    }
}
