/*
 * Shows reservation history for the last 7, 30 or 90 days, grouped by local calendar day and
 * loaded page by page from the repository. The screen keeps its state in remembered MutableState
 * holders and passes the holders themselves to the loading functions, so a load writes straight
 * into what the UI reads. A range change cancels any pending append job and then calls
 * reservationHistoryInitialLoad with the same holders. AutoLoadMore receives loadMore, which
 * appends the page after the rows already held. Errors leave existing rows on screen, and a
 * "no_internet" error also raises an offline dialog.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.rememberNow
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.isDesktopUi

/**
 * Page size sent as the limit; a page of exactly 50 rows sets hasMore, so a history of 100 rows
 * costs a third request that returns nothing.
 */
private const val PAGE = 50

/** Booking history with ranges and server-side pagination. */
@Composable
fun ReservationHistoryScreen(onBack: () -> Unit) {
    val s = localStrings.current
    val c = AppTheme.colors
    val repo = koinInject<ReservationRepository>()
    val stationRepo = koinInject<StationRepository>()
    val stations by stationRepo.observeStations().collectAsState(emptyList())
    // Station lookup by id for the day cards, rebuilt only when the observed station list changes.
    val byId = remember(stations) { stations.associateBy { it.id } }
    val tz = remember { TimeZone.currentSystemDefault() }
    val desktop = remember { isDesktopUi() }
    val now by rememberNow(60_000L)
    // Derived from now in the system zone, so today can roll over while the screen stays open.
    val today = now.toLocalDateTime(tz).date
    val scope = rememberCoroutineScope()

    // The MutableState objects are kept alongside the delegates because the load functions receive
    // and write into the holders directly.
    val rangeDaysState = remember { mutableStateOf(7) }
    var rangeDays by rangeDaysState
    val rowsState = remember { mutableStateOf<List<Reservation>>(emptyList()) }
    val rows by rowsState
    val hasMoreState = remember { mutableStateOf(false) }
    val hasMore by hasMoreState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val offlineNoticeState = remember { mutableStateOf(false) }
    var offlineNotice by offlineNoticeState
    val listState = rememberLazyListState()
    // Holds the latest append so a range change can cancel it; otherwise a page fetched for the
    // old range could be added to the new range's rows.
    val appendJobState = remember { mutableStateOf<Job?>(null) }

    // Keyed on rangeDays, so a chip tap cancels this effect's previous run and starts a fresh one.
    LaunchedEffect(rangeDays) {
        appendJobState.value?.cancel()
        reservationHistoryInitialLoad(repo, loadingState, rowsState, rangeDaysState, hasMoreState, errorState, offlineNoticeState)
    }
    // Remembered on scope and repo so the lambda keeps its identity across recompositions; each
    // call replaces the stored job without cancelling the earlier one.
    val loadMore: () -> Unit = remember(scope, repo) {
        {
            appendJobState.value = scope.launch {
                reservationHistoryScreenLoad(repo, loadingState, rowsState, rangeDaysState, hasMoreState, errorState, offlineNoticeState, append = true)
            }
            Unit
        }
    }
    // Paging is offered only while the last page was full and no load is running.
    AutoLoadMore(listState, hasMore && !loading, loadMore)

    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .then(if (desktop) Modifier.padding(horizontal = 8.dp) else Modifier),
    ) {
        FullScreenHeader(
            title = s.reservationHistoryTitle,
            onBack = onBack,
            subtitle = s.reservationCount(rows.size) + if (hasMore) "+" else "",
        ) {
            if (desktop) RefreshButton()
        }
        Row(
            Modifier.padding(horizontal = Dimens.screenHPadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(7, 30, 90).forEach { d ->
                FilterChip("$d ${s.daysWord}", rangeDays == d, { rangeDays = d })
            }
        }
        when {
            // Branch order matters: the spinner and error text appear only with no rows, so a
            // failed or running append keeps the list visible.
            loading && rows.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(Modifier.size(28.dp), color = c.accent, strokeWidth = 2.dp) }
            // The "no_internet" code maps to localized text; any other message is shown as
            // received.
            error != null && rows.isEmpty() -> Text(
                text = if (error == "no_internet") s.reservationNeedInternet else error.orEmpty(),
                modifier = Modifier.padding(Dimens.screenHPadding),
                color = c.over,
                style = AppTheme.type.body,
            )
            rows.isEmpty() -> Text(
                s.reservationHistoryEmpty,
                Modifier.padding(Dimens.screenHPadding),
                color = c.text2,
                style = AppTheme.type.body,
            )
            else -> {
                // groupBy keeps first-appearance order, so day sections follow the repository's
                // row order and each date key stays unique.
                val byDay = remember(rows) { rows.groupBy { it.startsAt.toLocalDateTime(tz).date } }
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(
                        start = Dimens.screenHPadding,
                        end = Dimens.screenHPadding,
                        top = 0.dp,
                        bottom = 24.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(if (desktop) 14.dp else 10.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    byDay.forEach { (day, list) ->
                        item(key = "d-$day") {
                            DayReservations(day, list, byId, today, tz, desktop)
                        }
                    }
                    item(key = "more") {
                        ReservationLoadMoreItem(scope, repo, hasMoreState, loadingState, rowsState, rangeDaysState, errorState, offlineNoticeState)(this)
                    }
                }
            }
        }
    }
    // Dismissing the dialog clears the flag; the dialog is told whether rows are already shown.
    if (offlineNotice) ReservationOfflineDialog(rows.isNotEmpty()) { offlineNotice = false }
}

/**
 * Loads one page of the history into the screen's state: the first page when not [append],
 * otherwise the page after the rows already held.
 */
internal suspend fun reservationHistoryScreenLoad(
    repo: ReservationRepository,
    loading: MutableState<Boolean>,
    rows: MutableState<List<Reservation>>,
    rangeDays: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNotice: MutableState<Boolean>,
    append: Boolean,
) {
    loading.value = true
    val nowInstant = ServerClock.now()
    // Appending after 100 held rows requests offset 100, since the server pages by position.
    val offset = if (!append) 0 else rows.value.size
    // The window runs from rangeDays before server time to one day after, so with 30 it spans 31
    // days.
    when (
        val r = repo.history(
            from = nowInstant - rangeDays.value.days,
            to = nowInstant + 1.days,
            limit = PAGE,
            offset = offset,
        )
    ) {
        is AppResult.Success -> {
            // Rows can shift between requests, so an appended page may repeat ids; distinctBy
            // keeps the first copy of each.
            rows.value = if (!append) r.data else (rows.value + r.data).distinctBy { it.id }
            // Judged by the raw page size, before duplicates are removed.
            hasMore.value = r.data.size >= PAGE
            error.value = null
        }
        is AppResult.Error -> {
            // Rows and hasMore stay as they were, so a failed append leaves the list intact.
            error.value = r.message
            if (r.message == "no_internet") offlineNotice.value = true
        }
        is AppResult.Loading -> Unit
    }
    // Reset after either result; a Loading result changes nothing else.
    loading.value = false
}
