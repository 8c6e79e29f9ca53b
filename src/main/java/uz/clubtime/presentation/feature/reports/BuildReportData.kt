/*
 * Turns the report inputs, bar categories and per-pay-method expense totals into one ReportData,
 * then attaches the debt flow.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.DebtFlow
import uz.clubtime.domain.model.Expense

internal fun buildReportData(model: ReportsViewModel, window: ReportWindow, i: ReportInputs,
  ex: List<Expense>, df: DebtFlow,
): ReportData =
  // Hisoblashda xato bo'lsa, bo'sh (default) ReportData qaytariladi.
  runCatching {
    // Debts are set by copy after computeReport returns, so computeReport never receives df.
    computeReport(i.agg, i.products, i.stations, model.barCategories, window.includesNow, i.voided, i.manual, ex.sumByPayMethod())
      .copy(debts = df)
  }.getOrElse { ReportData() }
