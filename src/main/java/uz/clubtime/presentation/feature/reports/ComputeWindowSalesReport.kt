/*
 * Computes the report for one window through computeReport, passing the view model's bar
 * categories and the window's includesNow flag with the other inputs.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.data.local.SalesAggregate
import uz.clubtime.data.local.VoidedAgg
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Station

/**
 * Tanlangan oyna uchun hisobotni hisoblaydi; xato bo‘lsa bo‘sh `ReportData` qaytaradi.
 */
internal fun computeWindowSalesReport(
    vm: ReportsViewModel,
    win: ReportWindow,
    agg: SalesAggregate,
    p: List<Product>,
    st: List<Station>,
    vd: List<VoidedAgg>,
    mn: List<VoidedAgg>,
): ReportData {
    // Any exception from computeReport becomes a default ReportData, so callers cannot tell a
    // failure from an empty result.
    return runCatching {
        computeReport(
            agg, p, st,
            vm.barCategories,
            win.includesNow,
            vd,
            mn,
        )
    }.getOrElse { ReportData() }
}
