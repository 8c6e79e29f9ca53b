/*
 * Holds one count for a station id and category, alongside the station's name.
 */
package uz.clubtime.data.local

data class VoidedAgg(
    val stationId: String,
    val stationName: String,
    val category: String,
    val count: Int,
)
