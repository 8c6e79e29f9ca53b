/*
 * Creates a ShiftViewModel from twelve dependencies, each looked up by type in the supplied Koin
 * scope. They include local data sources, repositories, preferences, the ShiftManager, the
 * PendingSaleTracker and the ReviewPrompt.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.bar.PendingSaleTracker
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.feature.shift.ShiftViewModel

/**
 * Silences the long-parameter-list lint rule, which the twelve-argument constructor call would
 * otherwise trip.
 */
@Suppress("LongParameterList")
class ShiftViewModelDefinition :
    Function2<Scope, ParametersHolder, ShiftViewModel> {
    /**
     * The arguments are positional, so the get calls must follow ShiftViewModel's constructor
     * order; swapping two lines whose types differ fails to compile rather than injecting the
     * wrong object.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ShiftViewModel = ShiftViewModel(
        scope.get<ShiftManager>(),
        scope.get<SaleLocalDataSource>(),
        scope.get<StationRepository>(),
        scope.get<WorkShiftLocalDataSource>(),
        scope.get<OutboxDataSource>(),
        scope.get<AppPreferences>(),
        scope.get<PendingSaleTracker>(),
        scope.get<ControlManager>(),
        scope.get<ExpenseRepository>(),
        scope.get<SessionLogLocalDataSource>(),
        scope.get<ReviewPrompt>(),
        scope.get<DebtRepository>(),
    )
}
