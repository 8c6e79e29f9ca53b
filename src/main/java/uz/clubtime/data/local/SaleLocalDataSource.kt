package uz.clubtime.data.local

import kotlinx.datetime.Instant
import uz.clubtime.data.remote.dto.SaleDto
import uz.clubtime.db.SaleEntity
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Sale
import uz.clubtime.domain.model.SaleKind

/** Unknown kinds fall back to BAR; unknown pay methods become null. */
private fun SaleEntity.toDomain() = Sale(
    id = id, ts = Instant.fromEpochSeconds(ts),
    kind = runCatching { SaleKind.valueOf(kind) }.getOrDefault(SaleKind.BAR),
    refId = refId, name = name, amount = amount, qty = qty.toInt(), cost = cost,
    payMethod = payMethod?.let { runCatching { PayMethod.valueOf(it) }.getOrNull() },
    receiptId = receiptId,
    productName = productName,
    stationCategory = stationCategory,
)

/** Amounts under unrecognised pay methods are counted as cash. */
fun paySplit(rows: Map<String, Long>): PaySplit {
    val known = setOf("CASH", "CARD", "TRANSFER")
    // Includes the empty key that null pay methods produce, so no amount is dropped from the
    // split; totals still match the per-kind sum.
    val unknown = rows.filterKeys { it !in known }.values.sum()
    return PaySplit(
        cash = (rows["CASH"] ?: 0L) + unknown,
        card = rows["CARD"] ?: 0L,
        transfer = rows["TRANSFER"] ?: 0L,
    )
}

fun Sale.toDto() = SaleDto(id, ts.epochSeconds, kind.name, refId, name, amount, qty, cost,
    payMethod = payMethod?.name, receiptId = receiptId,
    productName = productName, stationCategory = stationCategory)
