package uz.clubtime.presentation.feature.stations

import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.TariffRule

/**
 * Every action the station-types screen can send, as one sealed type, so a `when` over it with no
 * `else` must list each case. Groups are keyed by prefix and single stations by stationId. A null
 * deviceId in SetTuyaDevice detaches the device. An empty designId and an empty tariff list are
 * the defaults when the caller gives none. The rates are whole Long values, with no fractional
 * part.
 */
sealed interface StationTypesEvent {
    /** Yangi tur yaratadi. */
    data class SubmitNewType(
        val name: String,
        val type: StationType,
        val rate: Long,
        val designId: String = "",
    ) : StationTypesEvent

    /**
     * Bitta prefix bo'yicha guruhdagi barcha stansiyalarning name/type/rate/design/tariffs'ni yangilaydi.
     */
    data class RenameType(
        val prefix: String,
        val name: String,
        val type: StationType,
        val rateHourly: Long,
        val designId: String = "",
        val tariffs: List<TariffRule> = emptyList(),
    ) : StationTypesEvent

    /** Guruhdagi barcha stansiyalarni olib tashlaydi. */
    data class DeleteCategory(val prefix: String) : StationTypesEvent

    /** Kategoriya tartibini olib joylaydi (nom ro'yxati). */
    data class ReorderTypes(val names: List<String>) : StationTypesEvent

    /** Guruh ichida ixtiyoriy nomli bitta stansiya qo'shadi. */
    data class AddNamedStation(
        val prefix: String,
        val name: String,
        val type: StationType,
        val rateHourly: Long,
    ) : StationTypesEvent

    /** Bitta stansiyaning nomini o'zgartiradi. */
    data class RenameStation(
        val stationId: String,
        val name: String,
    ) : StationTypesEvent

    /** Bitta stansiyani o'chiradi. */
    data class DeleteStation(val stationId: String) : StationTypesEvent

    /** Stansiyaga Tuya qurilmasi biriktiradi (deviceId=null — uzadi). */
    data class SetTuyaDevice(val stationId: String, val deviceId: String?) : StationTypesEvent

    /** Smart device ro'yxatini yuklab olishni so'raydi. */
    data object LoadTuyaDevices : StationTypesEvent

    /** "Obuna bloklangan" dialogini yopadi. */
    data object DismissSubBlocked : StationTypesEvent
}
