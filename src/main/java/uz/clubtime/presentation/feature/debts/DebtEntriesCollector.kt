package uz.clubtime.presentation.feature.debts

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import uz.clubtime.domain.model.DebtEntry

/** Emits the entries of the debtor with [id], or an empty list when [id] is null. */
internal suspend inline fun FlowCollector<List<DebtEntry>>.collectDebtEntries(id: String?, model: DebtorsViewModel) {
    // A null id emits one empty list, clearing entries when the debtor closes.
    emitAll(if (id == null) flowOf(emptyList()) else model.debts.observeEntries(id))
}
