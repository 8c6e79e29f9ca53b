package uz.clubtime.core.di

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import uz.clubtime.presentation.feature.reports.ReportFilter
import uz.clubtime.presentation.feature.shift.ShiftManager

/**
 * Reports, shift, expenses and debtors; the start adds this module to Koin. One [ReportFilter] keeps
 * the chosen ranges between report screens, one [ShiftManager] holds the open shift.
 */
val reportsModule = module {
    // Single, so the chosen ranges survive moving between report screens; a factory would start
    // each screen with fresh ones.
    single { ReportFilter() }
    // One instance, so every screen reads the same open shift.
    single { ShiftManager(get(), get(), get(), get(), get()) }
    viewModel(definition = ReportsViewModelDefinition())
    viewModel(definition = ShiftViewModelDefinition())
    viewModel(definition = ExpensesViewModelDefinition())
    viewModel(definition = DebtorsViewModelDefinition())
}
