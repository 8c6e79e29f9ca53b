/*
 * Shows at most one shift dialog at a time, chosen from ShiftViewModel's state in a fixed
 * priority: the closed shift's summary, then busy stations, then the cart warning, then the end
 * confirmation. Every button and dismissal sends the matching ShiftEvent. A dialog goes away only
 * when the view model clears the value that selected it, and then the next one in the order can
 * appear.
 */
package uz.clubtime.presentation.feature.shift

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.DialogAction

/**
 * Gives the elapsed time since start on the server clock as hours:minutes with two-digit minutes.
 * For example, 135 minutes gives "2:15"; hours are not wrapped at 24.
 */
private fun shiftLength(start: kotlinx.datetime.Instant): String {
    val min = (uz.clubtime.core.util.ServerClock.now() - start).inWholeMinutes
    return "${min / 60}:${(min % 60).toString().padStart(2, '0')}"
}

/** The shift's dialogs: end confirmation, busy-table and open-cart warnings, and the closed shift's summary. */
@Composable
fun ShiftDialogs(vm: ShiftViewModel) {
    val s = LocalStrings.current
    val st by vm.state.collectAsStateWithLifecycle()
    when {
        // This branch is taken only when summary is not null, which is what the !! below relies
        // on.
        st.summary != null -> AppDialog(
            title = s.shiftReportTitle,
            message = "",
            actions = listOf(DialogAction(s.ok, onClick = { vm.onEvent(ShiftEvent.DismissSummary) })),
            onDismiss = { vm.onEvent(ShiftEvent.DismissSummary) },
            large = true,
        ) { Column { ShiftSummaryRows(st.summary!!) } }
        // The names of the busy stations are joined with commas as the message.
        st.openStations.isNotEmpty() -> AppDialog(
            title = s.busy,
            message = st.openStations.joinToString(", "),
            actions = listOf(DialogAction(s.ok, onClick = { vm.onEvent(ShiftEvent.DismissWarning) })),
            onDismiss = { vm.onEvent(ShiftEvent.DismissWarning) },
        )
        st.cartWarning -> AppDialog(
            title = s.busy,
            message = s.navBar,
            actions = listOf(DialogAction(s.ok, onClick = { vm.onEvent(ShiftEvent.DismissCartWarning) })),
            onDismiss = { vm.onEvent(ShiftEvent.DismissCartWarning) },
        )
        st.confirmEnd -> ConfirmDialog(
            title = s.shiftReportTitle,
            body = s.shiftDurationLabel + ": " + (st.startedAt?.let { shiftLength(it) } ?: ""),
            confirmLabel = s.confirm,
            onConfirm = { vm.onEvent(ShiftEvent.ConfirmEnd) },
            onDismiss = { vm.onEvent(ShiftEvent.CancelEnd) },
        )
    }
}
