/*
 * Emits, for a report range, every change to the expenses inside that range's window, each list
 * paired with the range and limit it answers.
 */
package uz.clubtime.presentation.feature.expenses

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.presentation.feature.reports.reportWindow

private suspend fun FlowCollector<Triple<ReportRange, Int, List<Expense>>>.emitExpensesFor(
    vm: ExpensesViewModel, range: ReportRange, limit: Int,
) {
    // Oraliq oynasidagi chiqimlar oqimi, oraliq va limit bilan birga
    val window = reportWindow(range)
    // emitAll suspends here while the repository flow keeps emitting.
    emitAll(
        vm.repo
            .observeRange(window.start, window.endExclusive)
            .map { Triple(range, limit, it) }
    )
}
