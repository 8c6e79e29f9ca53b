/*
 * Creates a ReportsViewModel for Koin by looking up ten collaborators in the calling scope: local
 * sale, session-log and work-shift sources, repositories, the shift manager, the report filter and
 * the remote API. The ParametersHolder is not read, and a type with no binding makes Koin's lookup
 * throw, failing the whole creation.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.reports.ReportFilter
import uz.clubtime.presentation.feature.reports.ReportsViewModel
import uz.clubtime.presentation.feature.shift.ShiftManager

internal class ReportsViewModelDefinition : Function2<Scope, ParametersHolder, ReportsViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ReportsViewModel {
        // Each lookup uses no qualifier, so it takes the default unqualified binding for that
        // type. Arguments go in by position and must keep the ReportsViewModel constructor order,
        // with ReportFilter eighth.
        return ReportsViewModel(
          scope.get<SaleLocalDataSource>(null, null),
          scope.get<ProductRepository>(null, null),
          scope.get<StationRepository>(null, null),
          scope.get<SessionLogLocalDataSource>(null, null),
          scope.get<ShiftManager>(null, null),
          scope.get<WorkShiftLocalDataSource>(null, null),
          scope.get<ExpenseRepository>(null, null),
          scope.get<ReportFilter>(null, null),
          scope.get<TimeClubApi>(null, null),
          scope.get<DebtRepository>(null, null),
        )
    }
}
