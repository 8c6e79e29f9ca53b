/*
 * Has the same fields as the manual-by-station row: station id, name, category and a non-null
 * count.
 */
package uz.clubtime.db

data class ReportVoidedByStation(
    val stationId: String, val stationName: String, val category: String, val cnt: Long
)
