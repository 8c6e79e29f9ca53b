/*
 * Draws the right-hand action column of one reservation row. Active reservations get arrived and
 * no-show actions, any other status shows its status pill, and a delete-icon cancel button follows
 * in every case. Click handlers are ArrivedClick, NoShowClick and CancelClick objects built around
 * the view model and the reservation.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.presentation.components.tint

internal class ReservationRowContent(private val reservation: Reservation, private val viewModel: ReservationsViewModel, private val colors: AppColorPalette, private val strings: Strings) {
    @Composable operator fun invoke() {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
                if (reservation.status == ReservationStatus.ACTIVE) {
                    // Each handler is remembered with viewModel and reservation as keys, so
                    // recomposition reuses the same object until either changes instead of
                    // allocating a new one.
                    ArrivedNoShowActions(remember(viewModel, reservation) { ArrivedClick(viewModel, reservation) }, remember(viewModel, reservation) { NoShowClick(viewModel, reservation) })
                } else {
                    StatusPill(reservation.status)
                }
                // Cancel button, shown for every status.
                Box(modifier = Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(colors.over.tint(12)).clickable(onClick = remember(viewModel, reservation) { CancelClick(viewModel, reservation) }), contentAlignment = Alignment.Center) {
                    // The cancel title string doubles as the content description, so screen
                    // readers announce the action.
                    Icon(imageVector = Icons.Filled.DeleteOutline, contentDescription = strings.reservationCancelTitle, modifier = Modifier.size(16.dp), tint = colors.over)
                }
            }
    }
}
