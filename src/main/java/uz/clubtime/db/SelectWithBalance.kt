/*
 * Holds a record's id, name, phone and note, with a Double balance and two Long values, ts and
 * lastTs.
 */
package uz.clubtime.db

data class SelectWithBalance(
    val id: String, val name: String, val phone: String, val note: String,
    val ts: Long, val balance: Double, val lastTs: Long
)
