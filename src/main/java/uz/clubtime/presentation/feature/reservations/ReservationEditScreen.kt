/*
 * Drives the create-or-edit reservation form from ReservationsViewModel state: the screen reads
 * state.editor and sends every change back as a ReservationsEvent, so the view model holds all
 * form values. Three effects open the editor once the needed data is loaded, ask for a refresh on
 * entry, and call onBack when editorDone or cancelled turns true. ReservationCloseEditorEffect
 * runs when the screen leaves composition. Until an editor exists only a spinner shows. Field
 * edits go through edit(), which wraps a copy function in ReservationsEvent.Edit, and the cancel
 * dialog appears whenever confirmCancelId is set.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.ServerClock
import uz.clubtime.domain.usecase.ReservationRules
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.DeskClockInput
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.MonoButton
import uz.clubtime.presentation.components.WheelTimePicker
import uz.clubtime.presentation.components.isDesktopUi
import uz.clubtime.presentation.navigation.ReservationEditRoute

/** Presets offered as chips; the view model treats any other length as custom. */
private val DurationPresets = listOf(60, 120, 180)

/**
 * Creates a reservation (no [ReservationEditRoute.reservationId]) or edits one: station, day,
 * start, duration, guest name, phone and note. Closes once saved or cancelled.
 */
@Composable
fun ReservationEditScreen(
    route: ReservationEditRoute,
    onBack: () -> Unit,
    vm: ReservationsViewModel = koinViewModel(),
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // Collected as Compose state, so each new view-model state recomposes the whole form.
    val state by vm.state.collectAsState()
    // Events from the view model are handed to CollectMessages for as long as this screen is
    // composed.
    CollectMessages(vm.events)
    // The zone is read once for this screen; the day chips, the "today" test and the earliest
    // start time all use it.
    val tz = remember { TimeZone.currentSystemDefault() }
    // Decided once: it picks DeskClockInput or the wheel picker, and it sets the chip spacing.
    val desktop = remember { isDesktopUi() }
    // Null means the editor has not been opened yet; the body shows a spinner until then.
    val editor = state.editor

    // Opens the editor once the data it needs is there: the stations for a new one, the list for
    // an existing one. Nothing reopens after a save or a cancel.
    LaunchedEffect(route, state.stations.isNotEmpty(), state.items.isNotEmpty()) {
        // The keys change when stations or items go from empty to loaded, so the effect can fire
        // again; this guard makes each later firing do nothing once an editor exists or the flow
        // is finished, so a later load can't reset fields already typed.
        if (state.editor != null || state.editorDone || state.cancelled) return@LaunchedEffect
        val id = route.reservationId
        if (id != null) {
            vm.onEvent(ReservationsEvent.OpenEdit(id))
        } else {
            // route.startsAt holds epoch seconds and becomes an Instant only when present;
            // lockStation is passed on, and the form then shows the station as plain text instead
            // of chips.
            vm.onEvent(ReservationsEvent.OpenNew(route.stationId, route.startsAt?.let { Instant.fromEpochSeconds(it) }, route.lockStation))
        }
    }
    // Keyed on Unit, so it runs once on entry and not on each recomposition.
    LaunchedEffect(Unit) { vm.onEvent(ReservationsEvent.Refresh) }
    // Keyed on both flags, so it reruns when either one flips; whichever becomes true first leaves
    // the screen.
    LaunchedEffect(state.editorDone, state.cancelled) { if (state.editorDone || state.cancelled) onBack() }
    // Keyed on vm: the returned result runs when the screen leaves composition or the view model
    // instance changes.
    DisposableEffect(vm) { ReservationCloseEditorEffect(vm) }

    Column(Modifier.fillMaxSize().background(colors.bg)) {
        // Comparing with false, not negating, keeps a null editor (still loading) on the
        // new-reservation title.
        FullScreenHeader(
            title = if (editor?.isNew == false) s.edit else s.reservationNew,
            onBack = onBack,
        )
        if (editor == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp), color = colors.accent, strokeWidth = 2.dp)
            }
        } else {
            // Recomputed on every recomposition from ServerClock, so after midnight the next
            // recomposition moves both "today" and the day chips forward.
            val today = ServerClock.now().toLocalDateTime(tz).date
            // Holds maxDays + 1 dates: with maxDays 14 there are 15 chips, today plus the next 14
            // days. It is rebuilt only when today or maxDays changes.
            val days = remember(today, state.maxDays) { (0..state.maxDays).map { today.plus(DatePeriod(days = it)) } }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = Dimens.screenHPadding, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                FieldLabel(s.reservationStation)
                // orEmpty shows an empty name when the locked station id is missing from the
                // loaded list.
                if (editor.stationLocked) {
                    Text(state.stations.firstOrNull { it.id == editor.stationId }?.name.orEmpty(), color = colors.text, style = AppTheme.type.bodyStrong)
                } else {
                    // indexOfFirst gives -1 when the station is not in the list, and ChipStrip
                    // then skips its auto-scroll.
                    ChipStrip(state.stations, state.stations.indexOfFirst { it.id == editor.stationId }, desktop, PaddingValues(0.dp)) { st ->
                        StationFilterChip(editor, vm)(st)
                    }
                }

                FieldLabel(s.startTimeLabel)
                // A date outside the window gives -1, so no chip is selected and the strip does
                // not scroll.
                ChipStrip(days, days.indexOf(editor.date), desktop, PaddingValues(0.dp)) { d ->
                    DateFilterChip(today, s, editor, vm)(d)
                }
                // On today the start can't be set before now.
                val minTime = if (editor.date == today) ReservationRules.earliestToday(ServerClock.now(), tz) else null
                // Both pickers write the picked time through edit(), so the view model holds the
                // only copy of the value.
                if (desktop) {
                    DeskClockInput(clock = editor.time, onClock = { t -> edit(vm) { it.copy(time = t) } }, minTime = minTime)
                } else {
                    WheelTimePicker(value = editor.time, onChange = { t -> edit(vm) { it.copy(time = t) } }, minTime = minTime)
                }

                FieldLabel(s.durationLabel)
                // Chip order: VIP, then the presets from DurationPresets, then the chip for a
                // custom length.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    item { VipFilterChip(s, editor, vm)(this) }
                    items(DurationPresets.size) { i -> ReservationDurationItem(DurationPresets, s, editor, vm)(this, i) }
                    item { OtherFilterChip(s, editor, vm)(this) }
                }
                if (editor.custom) {
                    // A custom length moves in 15-minute steps within the rules' 15..720.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // From 20, −15 gives 5, which coerceAtLeast lifts to MIN_DURATION; the
                        // value never drops below the rules' minimum.
                        FilterChip("−15", false, { edit(vm) { it.copy(durationMin = (it.durationMin - 15).coerceAtLeast(ReservationRules.MIN_DURATION)) } })
                        Text(durationLabel(editor.durationMin, s), color = colors.text, style = AppTheme.type.bodyStrong)
                        // The same at the top: a step past MAX_DURATION stops at MAX_DURATION.
                        FilterChip("+15", false, { edit(vm) { it.copy(durationMin = (it.durationMin + 15).coerceAtMost(ReservationRules.MAX_DURATION)) } })
                    }
                }

                // The field shows editor.name, so typed text appears only after the edit comes
                // back through the state flow.
                OutlinedTextField(
                    value = editor.name, onValueChange = { v -> edit(vm) { it.copy(name = v) } },
                    label = { Text(s.debtCustomerName) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // KeyboardType.Phone only picks the keyboard; nothing here filters what is typed.
                OutlinedTextField(
                    value = editor.phone, onValueChange = { v -> edit(vm) { it.copy(phone = v) } },
                    label = { Text(s.debtPhone) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                OutlinedTextField(
                    value = editor.note, onValueChange = { v -> edit(vm) { it.copy(note = v) } },
                    leadingIcon = { Icon(Icons.AutoMirrored.Filled.Notes, null) }, modifier = Modifier.fillMaxWidth(),
                )

                // The error code comes from the editor state and is shown above the save button
                // until the state clears it.
                editor.error?.let {
                    Text(editorErrorText(it, s), color = colors.over, style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold))
                }
                // busy follows editor.saving while the save runs.
                MonoButton(
                    icon = Icons.Filled.Check, label = s.save, busy = editor.saving,
                    onClick = { vm.onEvent(ReservationsEvent.Save) }, modifier = Modifier.fillMaxWidth(), minHeight = 52,
                )
                // Copied to a local so the lambda below captures a non-null id through the smart
                // cast; only saved reservations get the cancel button.
                val id = editor.id
                if (id != null) {
                    MonoButton(
                        icon = Icons.Filled.DeleteOutline, label = s.reservationCancelTitle,
                        onClick = { vm.onEvent(ReservationsEvent.AskCancel(id)) }, modifier = Modifier.fillMaxWidth(),
                        bg = colors.surface2, fg = colors.over,
                    )
                }
            }
        }
    }

    // Confirm and dismiss only send events; this screen closes only through the cancelled flag
    // watched above.
    if (state.confirmCancelId != null) {
        ConfirmDialog(
            title = s.reservationCancelTitle,
            body = s.reservationCancelBody,
            confirmLabel = s.reservationCancelTitle,
            onConfirm = { vm.onEvent(ReservationsEvent.ConfirmCancel) },
            onDismiss = { vm.onEvent(ReservationsEvent.DismissCancel) },
        )
    }
}

@Composable
private fun FieldLabel(text: String) {
    // Kotlin's uppercase() does not depend on the locale, so labels uppercase the same on every
    // device.
    Text(text.uppercase(), color = AppTheme.colors.muted, style = AppTheme.type.microLabel.copy(fontWeight = FontWeight.Bold))
}

/** Editor error codes (ReservationErrors) and server answers as text. */
private fun editorErrorText(code: String, s: Strings): String = when (code) {
    // Known codes map to localized text; any other string, such as a server message, is shown as
    // it came.
    ReservationErrors.NAME -> s.debtNameRequired
    ReservationErrors.CLASH -> s.errOverlapBusy
    // Three rule failures share one time-range message.
    ReservationErrors.PAST, ReservationErrors.TOO_FAR, ReservationErrors.DURATION -> s.errTimeRange
    "no_internet" -> s.reservationNeedInternet
    else -> code
}
