/*
 * Immutable value holding one debt entry row, tied to a debtor through debtorId.
 */
package uz.clubtime.db

data class DebtEntryEntity(
    val id: String,
    val debtorId: String,
    val ts: Long,
    val kind: String,
    val amount: Long,
    val payMethod: String,
    val note: String,
    val refId: String,
    val shiftId: String,
    val createdBy: String,
)
