/*
 * Holds a station's id, name and category with a count that is never null.
 */
package uz.clubtime.db

data class ReportManualByStation(
    val stationId: String, val stationName: String, val category: String, val cnt: Long
)
