/*
 * Holds, as one immutable value, what the stations screen shows: stations with plug states and
 * reservations keyed by string, bar products and categories, types, designs, rental items, the
 * open sheet, view mode, flags and errors. Every field has a default, so StationsState() is an
 * empty state and changes go through the data-class copy.
 */
package uz.clubtime.presentation.feature.stations

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationTypeDef

/**
 * reminderLead defaults to 5 and reservationGrace to 20, both plain integers whose unit is not set
 * here.
 */
data class StationsState(
    val stations: List<Station> = emptyList(),
    val plugStates: Map<String, Boolean> = emptyMap(),
    val manualClash: SessionLog? = null,
    val manualBeforeShift: Instant? = null,
    val reminderLead: Int = 5,
    val printerReady: Boolean = false,
    val autoPrintDefault: Boolean = false,
    val stationsLoaded: Boolean = false,
    val products: List<Product> = emptyList(),
    val barCategories: List<BarCategory> = emptyList(),
    val viewMode: ViewMode = ViewMode.TILES,
    val activeSheet: ActiveSheet? = null,
    val newTypeError: AddError? = null,
    val types: List<StationTypeDef> = emptyList(),
    val designs: List<StationDesign> = emptyList(),
    val reservations: Map<String, Reservation> = emptyMap(),
    val reservationWarning: ReservationWarning? = null,
    val reservationGrace: Int = 20,
    val shiftBlocked: Boolean = false,
    val subBlocked: Boolean = false,
    val rentalItems: List<RentalItem> = emptyList(),
    /** Error of the last session action; cleared once its result has been reported. */
    val actionError: String? = null,
) {
    /**
     * Linear search by id that returns the first match, or null when no station has that id, as
     * always while stations is empty.
     */
    fun station(id: String): Station? = stations.firstOrNull { it.id == id }
}
