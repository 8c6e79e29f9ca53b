/*
 * Holds one RentalItemEntity row, with fields in the same order that selectAll reads its columns.
 */
package uz.clubtime.db

data class RentalItemEntity(
    val id: String,
    val name: String,
    val kind: String,
    val rateHourly: Long,
    val quantity: Long,
    val isActive: Long,
)
