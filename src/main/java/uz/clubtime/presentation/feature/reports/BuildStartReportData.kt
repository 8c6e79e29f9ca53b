package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.DebtFlow
import uz.clubtime.domain.model.Expense

/**
 * Hisobotni hisoblab, unga qarz oqimini qo‘shadi; xato bo‘lsa bo‘sh `ReportData` qaytaradi.
 */
internal fun buildStartReportData(
    vm: ReportsViewModel,
    i: ReportInputs,
    ex: List<Expense>,
    df: DebtFlow,
): ReportData {
    // Any failure yields an empty ReportData, which also loses the debt flow.
    return runCatching {
        // The "includes now" flag is always true here.
        computeReport(
            i.agg, i.products, i.stations,
            vm.barCategories, true, i.voided, i.manual,
            // Xarajatlarning to‘lov usuli bo‘yicha yig‘indisi.
            ex.sumByPayMethod(),
        ).copy(debts = df)
    }.getOrElse { ReportData() }
}
