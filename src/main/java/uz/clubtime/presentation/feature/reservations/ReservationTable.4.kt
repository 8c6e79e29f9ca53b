package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import uz.clubtime.presentation.components.tint

/**
 * The three fixed widths keep cells lined up across rows. The guest column takes whatever width is
 * left.
 */
private val ColTimeW = 118.dp

private val ColStationW = 170.dp

private val ColStatusW = 210.dp

/**
 * One row of the desk reservations table: status stripe, time range with duration, station badge,
 * guest name with phone and note, and a status cell. ACTIVE rows starting today or earlier show
 * arrived / no-show actions instead of the status pill. When `onClick` is set the row is clickable,
 * highlighted on hover and ends with a chevron.
 */
@Composable
fun DeskReservationRow(
    r: Reservation,
    station: Station?,
    today: LocalDate,
    tz: TimeZone,
    onClick: (() -> Unit)?,
    onStatus: ((ReservationStatus) -> Unit)?,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val interaction = remember { MutableInteractionSource() }
    // Drives both the row background and the chevron tint.
    val hovered by interaction.collectIsHoveredAsState()
    val statusColor = color(r.status, colors)
    // Mutation affordances are today-and-earlier-only for ACTIVE rows.
    val isActionable = onStatus != null
        && r.status == ReservationStatus.ACTIVE
        && !r.startsAt.toLocalDateTime(tz).date.let { d ->
            d.compareTo(today) > 0
        }

    // Hover is always tracked, but the tint shows only when the row is clickable, so read-only
    // rows give no hover feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(interaction)
            .background(
                if (hovered && onClick != null) colors.accent.tint(6) else Color.Transparent,
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Status color stripe (4 dp).
        Box(
            Modifier
                .width(4.dp)
                .height(40.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(statusColor),
        )
        Spacer(Modifier.width(12.dp))

        // ── Time cell: mono start–end range and the duration below, or the start with an arrow
        //    and the VIP label for open-ended rows.
        Column(Modifier.width(ColTimeW), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Open-ended rows never read endsAt. They show only the start time and an arrow.
            Text(
                text = if (r.isOpenEnded) "${clockOf(r.startsAt, tz)} →" else "${clockOf(r.startsAt, tz)}–${clockOf(r.endsAt, tz)}",
                style = AppTheme.type.mono.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
                color = colors.text,
                maxLines = 1,
            )
            // For open-ended rows the VIP label takes the place of the duration, so durationMin is
            // not shown for them.
            Text(
                text = if (r.isOpenEnded) s.reservationVip else durationLabel(r.durationMin, s),
                style = AppTheme.type.caption,
                color = colors.text2,
                maxLines = 1,
            )
        }

        // ── Station badge cell.
        Box(Modifier.width(ColStationW), contentAlignment = Alignment.CenterStart) {
            // With no station, the generic station label is shown and the badge gets a null
            // station.
            StationBadge(
                name = station?.name ?: s.reservationStation,
                station = station,
            )
        }

        // ── Guest block — name primary, phone + note secondary, single line caption.
        Column(
            Modifier.weight(1f).padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                r.customerName,
                style = AppTheme.type.bodyStrong.copy(fontSize = 15.sp),
                color = colors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null phone and a blank note are both dropped. With both present this gives "phone
            // · note", with one present just that value, and with neither an empty string.
            val sub = listOfNotNull(r.phone, r.note.takeIf { it.isNotBlank() }).joinToString(" · ")
            // With nothing to show, the guest block has only the name line and no empty caption
            // row.
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    style = AppTheme.type.caption,
                    color = colors.text2,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // ── Status / actions column — fixed width so right-aligned action chips line up
        //    across rows regardless of status pill widths.
        Row(
            Modifier.width(ColStatusW),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onStatus is checked again because Kotlin cannot smart-cast it to non-null through
            // the derived isActionable flag.
            if (isActionable && onStatus != null) {
                // Remembered so the callbacks stay stable across recompositions.
                val onArrived = remember(onStatus) { { onStatus(ReservationStatus.ARRIVED) } }
                // Keyed on onStatus, so a new callback from the caller rebuilds both action
                // lambdas.
                val onNoShow = remember(onStatus) { { onStatus(ReservationStatus.NO_SHOW) } }
                SmallAction(s.reservationStatusArrived, colors.free, onArrived)
                SmallAction(s.reservationStatusNoShow, colors.over, onNoShow)
            } else {
                StatusPill(r.status)
            }
        }

        Spacer(Modifier.width(8.dp))
        if (onClick != null) {
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = if (hovered) colors.text2 else colors.muted,
                modifier = Modifier.size(18.dp),
            )
        } else {
            // Same 18 dp as the chevron icon, so rows without onClick keep the status column in
            // the same place as clickable rows.
            Spacer(Modifier.width(18.dp))
        }
    }
}
