/*
 * One StationDesignEntity row: eight strings plus a Long sort key.
 */
package uz.clubtime.db

data class StationDesignEntity(
    val id: String,
    val code: String,
    val name: String,
    val type: String,
    val colorFrom: String,
    val colorTo: String,
    val accent: String,
    val art: String,
    val sort: Long,
)
