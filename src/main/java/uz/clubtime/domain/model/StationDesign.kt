/*
 * Describes one visual design tied to a station type; sort defaults to 0 for ordering.
 */
package uz.clubtime.domain.model

data class StationDesign(
    val id: String,
    val code: String,
    val name: String,
    val type: StationType,
    val colorFrom: String,
    val colorTo: String,
    val accent: String,
    val art: String,
    val sort: Int = 0,
)
