package uz.clubtime.presentation.feature.reservations

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus

// Shows a load error; the "no_internet" code is replaced by its localized message.
@Composable
private fun LoadErrorText(err: String) {
    val S = localStrings.current
    // Any other error string is shown verbatim.
    val text = if (err == "no_internet") S.reservationNeedInternet else err
    Text(
        text = text,
        style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
        color = AppTheme.colors.over,
    )
}

// Arrived / no-show actions are offered only for active reservations that start today or earlier.
private fun arrivedActionsFor(
    r: Reservation,
    today: LocalDate,
    tz: TimeZone,
    onStatus: (ReservationStatus) -> Unit,
): (@Composable () -> Unit)? {
    // Any non-active status returns null, so callers render no action slot at all.
    if (r.status != ReservationStatus.ACTIVE) return null
    // The start instant is converted to a calendar date in tz before comparing, so a reservation
    // later today still qualifies; only dates strictly after today are excluded.
    if (
        r.startsAt
            .toLocalDateTime(tz)
            .date > today
    ) {
        return null
    }
    // The returned lambda captures onStatus; each button reports its matching status through it.
    return {
        ArrivedNoShowActions(
            onArrived = { onStatus(ReservationStatus.ARRIVED) },
            onNoShow = { onStatus(ReservationStatus.NO_SHOW) },
        )
    }
}
