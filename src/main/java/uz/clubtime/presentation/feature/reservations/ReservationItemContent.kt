/*
 * Renders one reservation by list index as a tappable row that shows its date, with station
 * actions built from the shared view model, colors and strings.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.datetime.TimeZone
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.domain.model.Reservation

class ReservationItemContent(
    private val items: List<Reservation>,
    private val zone: TimeZone,
    private val onOpenEdit: (Reservation) -> Unit,
    private val vm: ReservationsViewModel,
    private val colors: AppColorPalette,
    private val strings: Strings,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws, so the list's item count has to match
        // items.size.
        val reservation = items[index]
        // Remembered per callback and reservation, so recompositions reuse one click lambda until
        // either input changes.
        val onEdit = remember(onOpenEdit, reservation) { { onOpenEdit(reservation) } }
        ReservationRow(
            r = reservation,
            tz = zone,
            showDate = true,
            onClick = onEdit,
            actions = {
                StationReservationRowContent(
                    item = reservation,
                    vm = vm,
                    colors = colors,
                    strings = strings,
                )
            },
        )
    }
}
