/*
 * Shows one station's reservations for the current local day by reading the shared reservations
 * view model's state, keeping only this station's open items, and drawing a header, one row per
 * item and a create button. The day comes from a clock value that rememberNow(30_000) keeps
 * updating, converted with the system time zone. Status changes go back to the view model as
 * SetStatus events. Opening the editor or the full list is left to the caller's callbacks.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.rememberNow
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.domain.usecase.ReservationRules
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.MonoButton
import uz.clubtime.presentation.navigation.ReservationEditRoute

/**
 * Карточка «Брони» станции. Показывает открытые брони станции на текущие сутки
 * + вход в создание брони сразу на эту станцию (stationId передаётся в ReservationEditRoute).
 * Заголовок ведёт к полному списку броней.
 */
@Composable
fun StationReservationsCard(
    stationId: String,
    onOpenEdit: (ReservationEditRoute) -> Unit,
    onOpenAll: () -> Unit,
    vm: ReservationsViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // collectAsState recomposes the card on every new state, and state.items is one of the keys
    // that rebuild rows.
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)

    // Remembered without keys, so the zone is read once and a system zone change is not picked up
    // while the card stays in composition.
    val tz = remember { TimeZone.currentSystemDefault() }
    val now by rememberNow(30_000)
    // Only the date part is kept: two ticks at 23:59 and 00:01 in tz give different dates, which
    // changes the remember key below and rebuilds rows for the new day.
    val today = now.toLocalDateTime(tz).date
    // Ключ пересчёта — сутки, а не now, чтобы список не пересчитывался на каждом тике.
    val rows = remember(state.items, stationId, today) {
        // Filtering by isOpen happens after the station/day selection, so the header count and the
        // empty message both refer to open reservations only.
        ReservationRules.forStationDay(state.items, stationId, today, tz)
            .filter { it.status.isOpen }
    }

    // One shape feeds both clip and border so the outline follows the same rounded corners as the
    // clipped background.
    val shape = RoundedCornerShape(Dimens.cardRadius)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.hairline1, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Заголовок — переход к полному списку броней.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onOpenAll).padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Icons.Filled.EventAvailable, null, modifier = Modifier.size(16.dp), tint = c.accent)
            Text(
                s.reservationToday, modifier = Modifier.weight(1f),
                color = c.text, style = AppTheme.type.caption.copy(fontWeight = FontWeight.ExtraBold),
            )
            // With three open rows the label reads as the "all" string plus "(3)"; with none, the
            // count is left out rather than showing "(0)".
            Text(
                if (rows.isNotEmpty()) "${s.all} (${rows.size})" else s.all,
                color = c.accent, style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
            )
            Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(16.dp), tint = c.accent)
        }

        if (rows.isEmpty()) {
            Text(s.reservationNoneToday, color = c.text2, style = AppTheme.type.caption)
        } else {
            // Row clicks build the route with reservationId only, so the editor opens an existing
            // reservation rather than a new one.
            rows.forEach { r ->
                ReservationRow(
                    r = r, tz = tz, onClick = { onOpenEdit(ReservationEditRoute(reservationId = r.id)) },
                    // Для ACTIVE — отметить приход или неявку.
                    actions = if (r.status == ReservationStatus.ACTIVE) {
                        {
                            // Both actions send the row's own id. After the view model updates
                            // state, the row stays or goes according to the new status's isOpen,
                            // since rows are re-filtered.
                            ArrivedNoShowActions(
                                onArrived = { vm.onEvent(ReservationsEvent.SetStatus(r.id, ReservationStatus.ARRIVED)) },
                                onNoShow = { vm.onEvent(ReservationsEvent.SetStatus(r.id, ReservationStatus.NO_SHOW)) },
                            )
                        }
                    } else null,
                )
            }
        }

        // Rendered in both branches, so a reservation can be started even when the day's list is
        // empty.
        MonoButton(
            icon = Icons.Filled.EventAvailable,
            label = s.reservationNew,
            onClick = { onOpenEdit(ReservationEditRoute(stationId = stationId)) },
            modifier = Modifier.fillMaxWidth(),
            minHeight = 52,
            fontSize = 14,
        )
    }
}
