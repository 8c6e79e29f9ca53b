/*
 * Immutable value holding one debtor row with contact details and its creator.
 */
package uz.clubtime.db

data class DebtorEntity(
    val id: String,
    val name: String,
    val phone: String,
    val note: String,
    val ts: Long,
    val createdBy: String,
)
