package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/**
 * One finalized receipt line.
 */
data class Sale(
    val id: String,
    val ts: Instant,
    val kind: SaleKind,
    val refId: String?,
    val name: String?,
    val amount: Long,
    val qty: Int,
    val cost: Long = 0L,
    val payMethod: PayMethod? = null,
    val receiptId: String? = null,
    // Snapshot columns: the product name and station category as they were
    // when the sale was recorded.
    val productName: String? = null,
    val stationCategory: String? = null,
)
