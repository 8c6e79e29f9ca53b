package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.tint

/**
 * Fixed widths of the desktop column header. The customer column takes whatever width is left.
 */
val ColTimeW = 150.dp
val ColStationW = 160.dp
val ColStatusW = 220.dp

/**
 * One day group card: a day header (number block + weekday + count) and the day's
 * reservation rows separated by hairlines. [compact] switches between the desktop
 * layout (full column header row) and the mobile layout (no column header).
 */
@Composable
fun DayGroupCard(
    day: LocalDate,
    list: List<Reservation>,
    byId: Map<String, Station>,
    today: LocalDate,
    tz: TimeZone,
    onOpen: ((Reservation) -> Unit)?,
    onStatus: ((String, ReservationStatus) -> Unit)?,
    compact: Boolean = false,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val isToday = day == today
    val shape = RoundedCornerShape(Dimens.cardRadius)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(
                1.dp,
                if (isToday) tint(colors.accent, 45) else colors.hairline1,
                shape,
            ),
    ) {
        // Day header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isToday) tint(colors.accent, 9) else colors.text.copy(alpha = 0.03f))
                .padding(
                    horizontal = if (compact) 12.dp else 16.dp,
                    vertical = if (compact) 10.dp else 12.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(if (compact) 36.dp else 40.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (isToday) colors.accent else colors.surface2),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    day.dayOfMonth.toString(),
                    color = if (isToday) Color.White else colors.text,
                    style = AppTheme.type.mono.copy(
                        fontSize = if (compact) 15.sp else 17.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    text = if (isToday) s.today else s.dayMonth(day.dayOfMonth, day.monthNumber),
                    color = if (isToday) colors.accent else colors.text,
                    style = AppTheme.type.bodyStrong.copy(fontSize = 15.sp),
                )
                // On today the title already reads "today", so the subtitle carries the weekday
                // plus the date. Other days have the date in the title and only the weekday here.
                Text(
                    text = if (isToday) {
                        "${s.weekdayName(day.dayOfWeek.isoDayNumber)} · ${s.dayMonth(day.dayOfMonth, day.monthNumber)}"
                    } else {
                        // isoDayNumber runs from 1 for Monday to 7 for Sunday.
                        s.weekdayName(day.dayOfWeek.isoDayNumber)
                    },
                    color = colors.text2,
                    style = AppTheme.type.caption,
                )
            }
            // Pushes the count pill to the far end of the header.
            Spacer(Modifier.weight(1f))
            Text(
                text = s.reservationCount(list.size),
                modifier = Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .background(if (isToday) tint(colors.accent, 14) else colors.surface2)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = if (isToday) colors.accent else colors.text2,
                style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
            )
        }
        // The mobile layout has no column header, so rows follow the day header directly.
        if (!compact) {
            // Desktop column header.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 28.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                ColLabel(s.reservationColTime, Modifier.width(ColTimeW))
                ColLabel(s.reservationStation, Modifier.width(ColStationW))
                ColLabel(s.reservationColCustomer, Modifier.weight(1f))
                ColLabel(s.reservationColStatus, Modifier.width(ColStatusW), TextAlign.End)
                // Keeps a 26dp gap after the status column at the row end.
                Spacer(Modifier.width(26.dp))
            }
        }
        // A hairline goes only between rows, never before the first. An empty list leaves just the
        // day header, plus the column header on desktop.
        list.forEachIndexed { i, r ->
            if (i > 0) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (compact) 12.dp else 16.dp)
                        .height(1.dp)
                        .background(colors.hairline1),
                )
            }
            if (compact) {
                MobileReservationRow(
                    r,
                    byId[r.stationId],
                    today,
                    tz,
                    onOpen?.let { open -> remember(open, r) { { open(r) } } },
                    onStatus?.let { set ->
                        remember(set, r) { { st: ReservationStatus -> set(r.id, st) } }
                    },
                )
            } else {
                DeskReservationRow(
                    r,
                    byId[r.stationId],
                    today,
                    tz,
                    onOpen?.let { open -> remember(open, r) { { open(r) } } },
                    onStatus?.let { set ->
                        remember(set, r) { { st: ReservationStatus -> set(r.id, st) } }
                    },
                )
            }
        }
        // Leaves a little space under the last row inside the card.
        Spacer(Modifier.height(4.dp))
    }
}
