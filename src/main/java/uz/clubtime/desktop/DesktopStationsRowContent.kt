/*
 * Lays out one row of the desktop stations grid and picks a card for each station: a tile in tile
 * mode, otherwise a free-station card or a session card depending on whether the station has a
 * session. Clicks that open a station go to onOpenFokus, and all other actions go to the view
 * model as StationsEvent.Action with the station id. Each card takes its reservation from the
 * shared StationsState by station id. Tiles and session cards get the time from the now state,
 * while the free card reads Clock.System.now() itself.
 */
package uz.clubtime.desktop

import kotlinx.datetime.Clock
import uz.clubtime.domain.model.Reservation
import uz.clubtime.presentation.components.SurfaceTier
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.datetime.Instant

import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.components.EntertainerCard
import uz.clubtime.presentation.components.StationTile
import uz.clubtime.presentation.components.surfaceTierOf
import uz.clubtime.presentation.feature.stations.StationGroup
import uz.clubtime.presentation.feature.stations.StationsEvent
import uz.clubtime.presentation.feature.stations.StationsState
import uz.clubtime.presentation.feature.stations.StationsViewModel

// Stansiyalar qatori: Modifier.height(IntrinsicSize.Min) + fillMaxHeight() orqali
// kartalar eng balandiga tenglashadi; bo'sh ustunlar Spacer bilan to'ldiriladi.
@Composable
internal fun DesktopStationsRowContent(
    rowItems: List<Station>,
    cols: Int,
    tiles: Boolean,
    selectedId: String?,
    colors: AppColorPalette,
    group: StationGroup,
    onOpenFokus: (String) -> Unit,
    vm: StationsViewModel,
    groupDesign: StationDesign?,
    state: State<StationsState>,
    now: State<Instant>,
) {
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gapL),
        verticalAlignment = Alignment.Top,
    ) {
        // Stations are drawn left to right in list order. A station counts as selected only when
        // its id equals selectedId, so a null selectedId selects none.
        rowItems.forEach { st ->
            val sel = st.id == selectedId
            // The selection ring's corner radius depends on the mode: 22dp for tiles and 26dp for
            // cards.
            val ringShape = RoundedCornerShape(if (tiles) 22.dp else 26.dp)
            // weight(1f) gives every slot an equal share of the row width. The border is applied
            // before the padding, so the 3dp padding sits inside the 2dp ring. Unselected cards
            // get the same padding, so selecting a card does not change its size.
            val cardMod = Modifier
                .weight(1f)
                .fillMaxHeight()
                .then(
                    if (sel) Modifier.border(2.dp, colors.text, ringShape)
                    else Modifier,
                )
                .padding(3.dp)

            // In tile mode every station uses StationTile, with or without a session. The session
            // check only applies to card mode.
            if (tiles) {
                // The lookup gives null when the state has no reservation for this station id, and
                // the tile then gets no reservation.
                val rowRes = state.value.reservations[st.id]
                StationTile(
                    station = st,
                    now = now.value,
                    onClick = { onOpenFokus(st.id) },
                    onStart = { vm.onEvent(StationsEvent.Action(st.id, CardAction.START)) },
                    design = groupDesign,
                    tier = surfaceTierOf(group.designId),
                    reservation = rowRes,
                    modifier = cardMod,
                )
            } else if (st.session == null) {
                // Start on a free card sends the same CardAction.START event as the tile's start
                // button.
                val rowRes = state.value.reservations[st.id]
                DeskFokusFreeCard(
                    station = st,
                    onOpen = { onOpenFokus(st.id) },
                    onStartStation = { vm.onEvent(StationsEvent.Action(st.id, CardAction.START)) },
                    groupDesign = groupDesign,
                    surfaceTier = surfaceTierOf(group.designId),
                    modifier = cardMod,
                    reservation = rowRes,
                )
            } else {
                // Only CardAction.OPEN goes to the focus callback. Every other action the card
                // emits is forwarded to the view model unchanged.
                val rowRes = state.value.reservations[st.id]
                EntertainerCard(
                    station = st,
                    now = now.value,
                    onAction = { a ->
                        if (a == CardAction.OPEN) onOpenFokus(st.id)
                        else vm.onEvent(StationsEvent.Action(st.id, a))
                    },
                    design = groupDesign,
                    tier = surfaceTierOf(group.designId),
                    reservation = rowRes,
                    modifier = cardMod,
                )
            }
        }
        // With cols = 4 and three stations, one Spacer fills the fourth slot, so each card keeps a
        // quarter of the width. When the list is as long as cols or longer, the count is zero or
        // negative and repeat adds nothing.
        repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
    }
}

/** Fokus-view card of a free station: its tile with the start button and the next reservation. */
@Composable
internal fun DeskFokusFreeCard(
    station: Station,
    onOpen: () -> Unit,
    onStartStation: () -> Unit,
    groupDesign: StationDesign?,
    surfaceTier: SurfaceTier?,
    modifier: Modifier = Modifier,
    reservation: Reservation? = null,
) = StationTile(
    station = station,
    now = Clock.System.now(),
    onClick = onOpen,
    onStart = onStartStation,
    design = groupDesign,
    tier = surfaceTier,
    reservation = reservation,
    modifier = modifier,
)
