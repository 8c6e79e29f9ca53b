/*
 * Pairs a CapType with an optional amount or clock time; leadMinutes defaults to five.
 */
package uz.clubtime.domain.model

import kotlinx.datetime.LocalTime

data class Cap(
    val type: CapType,
    val amount: Long? = null,
    val untilClock: LocalTime? = null,
    val leadMinutes: Int = 5,
)
