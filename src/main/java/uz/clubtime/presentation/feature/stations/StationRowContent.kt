/*
 * Draws one lazy-list row of station cards side by side, each looking up its reservation in the
 * screen state and its tier from the group's design id. OPEN goes to the outside callback, and
 * other card actions go to the view model as events.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.datetime.Instant
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.components.EntertainerCard
import uz.clubtime.presentation.components.SurfaceTier
import uz.clubtime.presentation.components.surfaceTierOf

/**
 * Ряд карточек станций одной высоты; одиночная карточка дополняется пустым местом,
 * чтобы занимать ту же ширину, что и в полном ряду.
 */
internal class StationRowContent(
    private val rowItems: List<Station>,
    private val group: StationGroup,
    private val onOpenFokus: (String) -> Unit,
    private val vm: StationsViewModel,
    private val groupDesign: StationDesign?,
    private val state: State<StationsState>,
    private val now: State<Instant>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // IntrinsicSize.Min sizes the row to the largest minimum intrinsic height among its
        // children, and fillMaxHeight then stretches each card to that height.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(Dimens.GapL),
        ) {
            // Each card gets weight 1f, so the cards split the width left after the GapL gaps
            // evenly.
            rowItems.forEach { st ->
                val reservation: Reservation? = state.value.reservations[st.id]
                val tier: SurfaceTier? = surfaceTierOf(group.designId)
                EntertainerCard(
                    st,
                    now.value,
                    { action: CardAction ->
                        if (action == CardAction.OPEN) {
                            onOpenFokus(st.id)
                        } else {
                            vm.onEvent(StationsEvent.Action(st.id, action))
                        }
                    },
                    Modifier.weight(1f).fillMaxHeight(),
                    groupDesign,
                    tier,
                    reservation,
                )
            }
            // With one station, the spacer takes a second 1f share, so the card gets half of the
            // width left after one GapL gap, the same as each card in a two-card row.
            if (rowItems.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
