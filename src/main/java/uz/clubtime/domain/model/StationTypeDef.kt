/*
 * Names a station type with its hourly rate; id and designId default to empty.
 */
package uz.clubtime.domain.model

data class StationTypeDef(
    val name: String,
    val type: StationType,
    val rateHourly: Long,
    val sort: Int = 0,
    val id: String = "",
    val designId: String = "",
)
