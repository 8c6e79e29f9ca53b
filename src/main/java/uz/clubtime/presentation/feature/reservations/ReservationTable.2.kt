package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.domain.model.Station

/** For the mobile version: the status bar plus the time column and the whole title. */
@Composable
fun MobileReservationRow(
    r: Reservation, station: Station?, today: LocalDate, tz: TimeZone,
    onClick: (() -> Unit)?,
    onStatus: ((ReservationStatus) -> Unit)?,
) {
    val s = localStrings.current
    val c = AppTheme.colors
    val status = r.status.color(c)
    // The marks appear only on the live booking of today or earlier: a future reservation
    // cannot be "arrived".
    val showMarks = onStatus != null &&
        r.status == ReservationStatus.ACTIVE &&
        r.startsAt.toLocalDateTime(tz).date <= today
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 10.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This bar takes the status colour so the state reads at a glance.
        Box(
            Modifier.width(4.dp).height(44.dp).clip(RoundedCornerShape(2.dp)).background(status),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // An open-ended booking has no end to show, so only the start and an arrow appear.
                Text(
                    if (r.isOpenEnded) "${clockOf(r.startsAt, tz)} →"
                    else "${clockOf(r.startsAt, tz)}–${clockOf(r.endsAt, tz)}",
                    style = AppTheme.type.mono.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
                    color = c.text, maxLines = 1,
                )
                // An open-ended booking shows the VIP label in place of a duration.
                Text(
                    if (r.isOpenEnded) s.reservationVip else durationLabel(r.durationMin, s),
                    style = AppTheme.type.microLabel, color = c.text2, maxLines = 1,
                )
            }
            Text(
                r.customerName,
                style = AppTheme.type.bodyStrong.copy(fontSize = 15.sp),
                color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Null phone and blank note are dropped before joining, so a phone of "90 123" and
            // note "window" give "90 123 · window", and no stray separator appears. With both
            // absent the line is skipped.
            val sub = listOfNotNull(r.phone, r.note.takeIf { it.isNotBlank() }).joinToString(" · ")
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    style = AppTheme.type.caption,
                    color = c.text2, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The cap on this column keeps the weighted name column from being squeezed by the pill
        // and badge.
        Column(
            modifier = Modifier.widthIn(max = 118.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // showMarks already requires onStatus, but a Boolean carries no smart cast, so this
            // repeated null check is what lets the lambdas below call onStatus.
            if (showMarks && onStatus != null) {
                ArrivedNoShowActions(
                    onArrived = { onStatus(ReservationStatus.ARRIVED) },
                    onNoShow = { onStatus(ReservationStatus.NO_SHOW) },
                )
            } else {
                // The marked / expired / cancelled one - just a status pill.
                StatusPill(r.status)
            }
            // Without a station, the generic station label still fills the badge.
            StationBadge(station?.name ?: s.reservationStation, station, compact = true)
        }
    }
}
