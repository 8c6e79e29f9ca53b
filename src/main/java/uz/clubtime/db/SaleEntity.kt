/*
 * Holds one sale row: id, ts, kind, amount, qty and cost are always present, while the reference,
 * names, payment method, receipt and category may be null.
 */
package uz.clubtime.db

data class SaleEntity(
    val id: String,
    val ts: Long,
    val kind: String,
    val refId: String?,
    val name: String?,
    val amount: Long,
    val qty: Long,
    val cost: Long,
    val payMethod: String?,
    val receiptId: String?,
    val productName: String?,
    val stationCategory: String?
)
