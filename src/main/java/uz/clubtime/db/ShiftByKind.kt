/*
 * One result row: a kind, a nullable amount and a count.
 */
package uz.clubtime.db

data class ShiftByKind(
    val kind: String,
    val amount: Long?,
    val cnt: Long,
)
