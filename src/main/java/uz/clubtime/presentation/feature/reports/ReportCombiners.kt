package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.Flow
import uz.clubtime.data.local.SalesAggregate
import uz.clubtime.data.local.VoidedAgg
import uz.clubtime.domain.model.DebtFlow
import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Sale
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.WorkShift

/** Transforms handed to `combine` by the report flows (ReportWindowFlow, ReportsStartFlow, …). */
internal val reportWindowBaseCombiner: suspend (SalesAggregate, List<Product>, List<Station>, List<VoidedAgg>, List<VoidedAgg>) -> ReportInputs =
    { agg, p, st, vd, mn -> reportInputsOf(agg, p, st, vd, mn) }

internal val reportsStartBaseCombiner = reportWindowBaseCombiner

internal fun reportWindowCombiner(vm: ReportsViewModel, w: ReportWindow): suspend (ReportInputs, List<Expense>, DebtFlow) -> ReportData =
    { i, ex, df -> buildReportData(vm, w, i, ex, df) }

internal fun reportsStartCombiner(vm: ReportsViewModel): suspend (ReportInputs, List<Expense>, DebtFlow) -> ReportData =
    { i, ex, df -> buildStartReportData(vm, i, ex, df) }

internal fun reportWindowSalesCombiner(vm: ReportsViewModel, w: ReportWindow): suspend (SalesAggregate, List<Product>, List<Station>, List<VoidedAgg>, List<VoidedAgg>) -> ReportData =
    { agg, p, st, vd, mn -> computeWindowSalesReport(vm, w, agg, p, st, vd, mn) }

internal fun reportsBarCombiner(limit: Long): suspend (List<Sale>, List<Product>) -> Pair<List<BarReceipt>, Boolean> =
    { rows, prods -> groupBarReceipts(rows, prods, limit) }

/** Pairs each list with the limit that produced it. */
internal fun Flow<List<SessionLog>>.mapSessionLogs(limit: Long): Flow<Pair<List<SessionLog>, Long>> = SessionLogLimitFlow(this, limit)

internal fun Flow<List<WorkShift>>.mapRecentWorkShifts(limit: Long): Flow<Pair<List<WorkShift>, Long>> = WorkShiftLimitFlow(this, limit)
