package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.navigation.ReservationEditRoute

@Composable
fun ReservationsScreen(
    focusStationId: String?,
    onBack: () -> Unit,
    onOpenEdit: (ReservationEditRoute) -> Unit = {},
    vm: ReservationsViewModel,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The current time is collected apart from the reservation state, so a clock tick does not
    // depend on a reload of the list.
    val now by vm.now.collectAsStateWithLifecycle()
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 8dp box clipped to a circle makes the colored dot next to the label.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(label, style = AppTheme.type.microLabel, color = AppTheme.colors.text2)
    }
}

// List content: optional error, empty hint, one item per day, then the "more" row.
private fun LazyListScope.allReservationsContent(
    s: Strings,
    sorted: List<Reservation>,
    byDay: Map<LocalDate, List<Reservation>>,
    loadError: String?,
    compact: Boolean,
    colors: AppColorPalette,
    byId: Map<Long, Device>,
    today: LocalDate,
    tz: TimeZone,
    onOpenEdit: (ReservationEditRoute) -> Unit,
    onStatus: (Long, ReservationStatus) -> Unit,
    shown: MutableState<Int>,
) {
    if (loadError != null) {
        item(key = "err") { LoadErrorText(loadError) }
    }
    // The empty hint and the error text can both appear together, since the two checks are
    // independent.
    if (sorted.isEmpty()) {
        item(key = "empty") { EmptyItem(s, colors) }
    }
    // Keys are built from the date, so each day stays one stable list item across recompositions;
    // the map must hold each date only once, because LazyColumn rejects duplicate keys.
    byDay.forEach { (day, items) ->
        item(key = "d-$day") {
            ReservationDayItem(
                day = day,
                items = items,
                byId = byId,
                today = today,
                tz = tz,
                onOpenEdit = onOpenEdit,
                onStatus = onStatus,
                compact = compact,
            )
        }
    }
    // The "more" row is always emitted, even when the list is empty, and it receives the shared
    // shown counter, so changes to how many rows appear happen through this state.
    item(key = "more") { MoreItem(sorted, shown) }
}
