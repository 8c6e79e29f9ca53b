/*
 * Builds a closed shift's totals from the sale table. Per-kind sums come from shiftByKind and the
 * cash, card and transfer split comes from shiftByPay, both over start to end in epoch seconds.
 */
package uz.clubtime.data.local

import kotlinx.datetime.Instant

internal suspend fun SaleLocalDataSource.computeShiftSummary(start: Instant, end: Instant): ShiftSummary {
    val s = start.epochSeconds; val e = end.epochSeconds
    val byKind = q.shiftByKind(s, e).executeAsList()
    val game = byKind.firstOrNull { it.kind == "GAME" }
    val bar = byKind.firstOrNull { it.kind == "BAR" }
    val rent = byKind.firstOrNull { it.kind == "RENT" }
    val rows = q.shiftByPay(s, e).executeAsList().associate { (it.payMethod ?: "") to (it.amount ?: 0L) }
    val pays = paySplit(rows)
    // The grand total adds rentals to game and bar, while sessions counts only game sales.
    val gameTotal = game?.amount ?: 0L; val barTotal = bar?.amount ?: 0L; val rentalTotal = rent?.amount ?: 0L
    return ShiftSummary(
        startedAt = start, endedAt = end,
        gameTotal = gameTotal, barTotal = barTotal, total = gameTotal + barTotal + rentalTotal,
        sessions = (game?.cnt ?: 0L).toInt(),
        cash = pays.cash, card = pays.card, transfer = pays.transfer,
        rentalTotal = rentalTotal,
    )
}
