/*
 * Immutable value holding one bar category row, with its identifier, name, icon and sort key.
 */
package uz.clubtime.db

data class BarCategoryEntity(
    val id: String,
    val name: String,
    val icon: String,
    val sort: Long,
)
