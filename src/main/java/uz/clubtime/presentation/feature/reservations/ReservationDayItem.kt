/*
 * Packages one day's reservations, a station lookup and display flags so a lazy list item can draw
 * them by invoking the object, which hands everything to DayGroupCard.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.Station

private class ReservationDayItem(
    val day: LocalDate,
    val list: List<Reservation>,
    val byId: Map<String, Station>,
    val today: LocalDate,
    val tz: TimeZone,
    val desktop: Boolean,
) {
    @Composable
    operator fun invoke(_item: LazyItemScope) {
        // No open or status handlers are passed, and the card is compact exactly when desktop is
        // false.
        DayGroupCard(
            day = day,
            list = list,
            byId = byId,
            today = today,
            tz = tz,
            onOpen = null,
            onStatus = null,
            compact = !desktop,
        )
    }
}
