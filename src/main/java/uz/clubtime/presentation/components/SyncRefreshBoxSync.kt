package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

import uz.clubtime.data.sync.SyncManager

/** Jeden sync pokus; příznak obnovování se vynuluje vždy, i po chybě. */
internal suspend fun syncAndClearRefreshing(sync: SyncManager, refreshing: MutableState<Boolean>) {
    // Every Throwable is swallowed, so a failed sync does not reach the caller.
    try {
        sync.syncNow()
    } catch (e: Throwable) {
        // Chyba se ignoruje.
    }
    // Runs after success or failure, so the refresh indicator always clears.
    refreshing.value = false
}

/** Pull to refresh that runs one [SyncManager.syncNow]; the indicator clears when it ends, failed or not. */
@Composable
fun SyncRefreshBox(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val sync = koinInject<SyncManager>()
    val scope = rememberCoroutineScope()
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    AppPullRefreshBox(
        refreshing = refreshing,
        onRefresh = {
            if (!refreshingState.value) {
                refreshingState.value = true
                scope.launch { syncAndClearRefreshing(sync, refreshingState) }
            }
        },
        modifier = modifier,
        content = content,
    )
}
