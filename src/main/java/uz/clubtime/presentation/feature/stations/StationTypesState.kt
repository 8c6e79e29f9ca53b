/*
 * Holds one snapshot of station, type and design lists, loading and error flags, and discovered
 * Tuya devices for the station types feature.
 */
package uz.clubtime.presentation.feature.stations

import uz.clubtime.data.tuya.TuyaDevice
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationTypeDef

/**
 * Defaults give an empty starting state, and stationsLoaded separates "not loaded yet" from an
 * empty stations list; as a data class it is changed by copy().
 */
data class StationTypesState(
    val stations: List<Station> = emptyList(),
    val types: List<StationTypeDef> = emptyList(),
    val designs: List<StationDesign> = emptyList(),
    val stationsLoaded: Boolean = false,
    /** Yangi tur qo‘shishdagi xato. */
    val newTypeError: AddError? = null,
    val subBlocked: Boolean = false,
    val tuyaDevices: List<TuyaDevice> = emptyList(),
    val tuyaLoading: Boolean = false,
    val tuyaError: String? = null,
)
