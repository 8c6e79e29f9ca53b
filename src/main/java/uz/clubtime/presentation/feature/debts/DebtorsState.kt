/*
 * Derives the debtors screen's views from its stored fields: filtered applies the query, owing and
 * settled split that result by balance sign, while totalOwed and owingCount always use the
 * unfiltered list.
 */
package uz.clubtime.presentation.feature.debts

import uz.clubtime.domain.model.DebtEntry
import uz.clubtime.domain.model.DebtorBalance

/** Debtors screen state: the ledger, search query and open debtor, with derived filters and totals. */
data class DebtorsState(
    val all: List<DebtorBalance> = emptyList(),
    val query: String = "",
    val openId: String? = null,
    val entries: List<DebtEntry> = emptyList(),
) {
    val filtered: List<DebtorBalance>
        get() {
            if (query.isBlank()) return all
            val q = query.trim().lowercase()
            // Phone matching compares digits only and needs at least two, so a query of "+9 8"
            // matches any phone whose digits contain "98".
            val digits = q.filter { it.isDigit() }
            return all.filter {
                it.debtor.name.lowercase().contains(q) ||
                    (digits.length >= 2 && it.debtor.phone.filter { c -> c.isDigit() }.contains(digits))
            }
        }
    val owing: List<DebtorBalance> get() = filtered.filter { it.balance > 0 }
    val settled: List<DebtorBalance> get() = filtered.filter { it.balance <= 0 }
    /**
     * Negative balances count as zero, so balances 500 and -200 total 500.
     */
    val totalOwed: Long get() = all.sumOf { it.balance.coerceAtLeast(0) }
    val owingCount: Int get() = all.count { it.balance > 0 }
    val open: DebtorBalance? get() = openId?.let { id -> all.firstOrNull { it.debtor.id == id } }
}
