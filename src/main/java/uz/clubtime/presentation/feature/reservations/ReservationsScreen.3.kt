package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.navigation.ReservationEditRoute

@Composable
private fun AllReservationsList(
    items: List<Reservation>,
    stations: List<Station>,
    today: LocalDate,
    tz: TimeZone,
    loadError: String?,
    compact: Boolean,
    onOpenEdit: (ReservationEditRoute) -> Unit,
    onStatus: (String, ReservationStatus) -> Unit,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // Only open reservations are kept, ordered by start time, and this is recomputed only when a
    // new items list arrives.
    val sorted = remember(items) { items.filter { it.status.isOpen() }.sortedBy { it.startsAt } }
    // «Загрузить ещё» — показываем порциями по 30;
    // группировка по дням считается только по уже показанной порции.
    val shown = remember(sorted.size) { mutableStateOf(RESERVATIONS_PAGE_SIZE) }
    // take caps at the list size, so shown may overshoot safely: with 75 open reservations and
    // shown at 90, all 75 are visible.
    val visible = remember(sorted, shown.value) { sorted.take(shown.value) }
    // Days are split by local date in tz, so a reservation just after midnight UTC can fall on the
    // previous or next local day. Only the visible portion is grouped, so a day cut off by paging
    // shows partially.
    val byDay = remember(visible, tz) { visible.groupBy { it.startsAt.toLocalDateTime(tz).date } }
    val byId = remember(stations) { stations.associateBy { it.id } }
    val listState = rememberLazyListState()
    // Scrolling near the end adds a portion on its own while more remain. The footer button below
    // does the same by hand.
    AutoLoadMore(listState, shown.value < sorted.size) {
        shown.value += RESERVATIONS_PAGE_SIZE
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = Dimens.screenHPadding, top = 6.dp, end = Dimens.screenHPadding, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
    ) {
        item {
            Text(s.reservations_title_active, fontFamily = Roboto, fontWeight = FontWeight.SemiBold, fontSize = 19.sp, color = colors.dark)
        }

        // Ошибка загрузки — отдельным блоком под заголовком.
        if (loadError != null) {
            item { ReportErrorBanner(loadError) }
        }

        // An empty map means no open reservations at all. Paging never empties it, since shown
        // starts at a full portion.
        if (byDay.isEmpty()) {
            // With a load error only the banner is shown, without the empty hint, so the screen
            // doesn't claim there are no bookings.
            if (loadError == null) {
                item {
                    EmptyHint(Icons.Filled.CalendarMonth, s.reservations_empty_title, s.reservations_empty_text, modifier = Modifier.padding(top = 8.dp))
                }
            }
        } else {
            // Один день: заголовок с датой и карточки броней.
            fun LazyListScope.dayItem(day: LocalDate, list: List<Reservation>) {
                item {
                    Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = day.format(DateFormat.dateShort(s)),
                            fontFamily = Roboto,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 13.sp,
                            color = colors.grayMid,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The weighted line stretches over the width left after the date.
                        Box(Modifier.weight(1f).height(1.dp).background(colors.grayLight1))
                    }
                }
                // Keys must be unique across the whole list. Each reservation sits in exactly one
                // day group, so ids only collide if the data repeats them.
                items(list, key = { it.id }) { res ->
                    ReservationCard(
                        res = res,
                        stationName = byId[res.stationId]?.name,
                        today = today,
                        tz = tz,
                        onOpen = { onOpenEdit(ReservationEditRoute(seatId = res.stationId, reservationId = res.id)) },
                        onStatusChange = { newStatus -> onStatus(res.id, newStatus) },
                    )
                }
            }
            // Сначала сегодня, дальше остальные дни по возрастанию.
            if (byDay.containsKey(today)) dayItem(today, byDay[today]!!)
            // Days before today, if any, come after today's block, still in ascending order.
            val future = byDay.keys.sorted()
            future.filter { it != today }.forEach { d -> dayItem(d, byDay[d]!!) }
        }

        // The footer stays only while hidden reservations remain.
        if (shown.value < sorted.size) {
            item {
                Text(
                    text = s.load_more,
                    fontFamily = Roboto,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                    color = colors.brandBlue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp)
                        .clickable { shown.value += RESERVATIONS_PAGE_SIZE },
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Размер порции для постраничной подгрузки списка броней. */
internal const val RESERVATIONS_PAGE_SIZE = 30
