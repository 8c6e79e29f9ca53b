/*
 * Holds a bar category's id, name and icon; sort defaults to zero.
 */
package uz.clubtime.domain.model

data class BarCategory(
    val id: String,
    val name: String,
    val icon: String,
    val sort: Int = 0
)
