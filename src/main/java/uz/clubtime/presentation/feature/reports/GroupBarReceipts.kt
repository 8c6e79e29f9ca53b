/*
 * Turns sale rows into receipts sorted newest first, reading only the first lim rows and returning
 * whether more rows existed. Rows share a receipt by receiptId, else by "r_" plus the digits of an
 * "s_<digits>_" id, else by their own id, and line names fall back from the sale to the matching
 * product to a dash.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Sale

/**
 * Sotuvlarni chek bo‘yicha guruhlab `BarReceipt` ro‘yxatini yig‘adi. Limitdan ortiq qator bo‘lsa,
 * oxirgi (to‘liq bo‘lmasligi mumkin) chek olib tashlanadi.
 */
internal fun groupBarReceipts(
    rows: List<Sale>,
    prods: List<Product>,
    lim: Long,
): Pair<List<BarReceipt>, Boolean> {
    val hasMore = rows.size > lim
    val shown = rows.take(lim.toInt())
    val list = shown
        .groupBy { s -> s.receiptId ?: Regex("^s_(\\d+)_").find(s.id)?.groupValues?.get(1)?.let { "r_$it" } ?: s.id }
        .map { (rid, lines) ->
            BarReceipt(
                rid,
                lines.maxOf { it.ts },
                lines.firstNotNullOfOrNull { it.name },
                lines.firstNotNullOfOrNull { it.payMethod },
                lines.map {
                    ReceiptLine(
                        it.productName
                            ?: prods.find { p -> p.id == it.refId }?.name
                            ?: "—",
                        it.qty,
                        if (it.qty > 0) it.amount / it.qty else it.amount,
                        it.amount,
                    )
                },
                lines.sumOf { it.amount },
            )
        }
        .sortedByDescending { it.ts }
    // The list is sorted newest first, so dropLast removes the oldest receipt, which the row limit
    // may have cut short; a single receipt is kept even then.
    val trimmed = if (hasMore && list.size > 1) list.dropLast(1) else list
    return trimmed to hasMore
}
