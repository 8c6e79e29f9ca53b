/*
 * Shows the current shift card with its start time and the current time, and sends RequestEnd to
 * the shift view model when the end action fires.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.datetime.Instant
import uz.clubtime.presentation.feature.shift.ShiftEvent
import uz.clubtime.presentation.feature.shift.ShiftState
import uz.clubtime.presentation.feature.shift.ShiftViewModel

/** Current shift card: end request. */
@Composable
fun ShiftKpiCardContent(
    shiftVm: ShiftViewModel,
    shiftState: State<ShiftState>,
    now: State<Instant>,
    m: Modifier,
) {
    // Requires a started shift: the !! throws if startedAt is null, so this card should be
    // composed only while a shift is active.
    val startedAt = shiftState.value.startedAt!!
    DeskShiftKpiCard(
        startedAt = startedAt,
        now = now.value,
        onYakunla = { shiftVm.onEvent(ShiftEvent.RequestEnd) },
        m = m,
    )
}
