package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.rememberNow
import uz.clubtime.desktop.DesktopManualSessionScreen
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.EntertainerCard
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.SegmentChain
import uz.clubtime.presentation.components.chainRows
import uz.clubtime.presentation.feature.reservations.StationReservationsCard
import uz.clubtime.presentation.navigation.ReservationEditRoute

/**
 * One station in focus: its card with the live timer, amount and session actions, the segments of
 * a transferred session, links to a manual session and the station's reservations, and the sheets.
 */
@Composable
fun StationFokusScreen(
    stationId: String,
    onBack: () -> Unit,
    onManualSession: (String) -> Unit,
    onEditReservation: (ReservationEditRoute) -> Unit,
    onReservations: (String) -> Unit,
    onDashboard: () -> Unit,
    onSettings: () -> Unit,
) {
    val vm: StationsViewModel = koinViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    CollectMessages(vm.events)
    // The station is null before the first load and after it is removed, so every use of it here
    // has to allow for null.
    val station = state.station(stationId)
    Column(Modifier.fillMaxSize().background(AppTheme.colors.bg)) {
        FullScreenHeader(station?.name.orEmpty(), onBack)
        StationFokusBody(stationId, vm, state, onManualSession, onEditReservation, onReservations)
    }
    // A station that is gone once the list has loaded (deleted elsewhere) closes the screen.
    LaunchedEffect(station == null, state.stationsLoaded) { if (station == null && state.stationsLoaded) onBack() }
    // These use the same state and handler as the stations tab, so an action started here raises
    // the same subscription and shift blocks.
    StationBlockDialogs(state, vm::onEvent, onDashboard, onSettings)
    StationActionSheets(state, vm::onEvent)
}

/** The scrolling body of the focus view; the desktop side panel shows the same body. */
@Composable
internal fun ColumnScope.StationFokusBody(
    stationId: String,
    vm: StationsViewModel,
    state: StationsState,
    onManualSession: (String) -> Unit,
    onEditReservation: (ReservationEditRoute) -> Unit,
    onReservations: (String) -> Unit,
) {
    val s = LocalStrings.current
    // With no station, the body draws nothing. The screen itself closes once the list has loaded,
    // through the effect below.
    val station = state.station(stationId) ?: return
    val now by rememberNow()
    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(Dimens.screenHPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.gapL),
    ) {
        EntertainerCard(
            station, now,
            // OPEN would open this same view, so it does nothing here.
            { a -> if (a != CardAction.OPEN) vm.onEvent(StationsEvent.Action(station.id, a)) },
            Modifier.fillMaxWidth(),
            design = designFor(station, state.types, state.designs),
            tier = tierFor(station, state.types),
            reservation = state.reservations[station.id],
        )
        // Only a session that has segments shows the chain. No session, or a session without
        // segments, adds nothing.
        val segments = station.session?.segments.orEmpty()
        if (segments.isNotEmpty()) SegmentChain(segments.chainRows())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ onManualSession(station.id) }, Modifier.weight(1f)) { Text(s.manualSessionTitle, maxLines = 1) }
            OutlinedButton({ onReservations(station.id) }, Modifier.weight(1f)) { Text(s.reservationsTitle, maxLines = 1) }
        }
        // The card's own link opens the same reservations list as the button above, for this
        // station only.
        StationReservationsCard(station.id, onEditReservation, { onReservations(station.id) })
    }
}

/** Logs a past session on a station; the form is the desktop one. */
@Composable
fun ManualSessionScreen(stationId: String, onBack: () -> Unit) = DesktopManualSessionScreen(stationId, onBack)
