package uz.clubtime.core.di

import androidx.lifecycle.ViewModel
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
 * Builds ShiftViewModel from the Koin scope it is given. The suppression covers the long
 * constructor call; every dependency is resolved here rather than passed in through params.
 */
@Suppress("LongParameterList")
class ShiftViewModelDefinition :
    Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Each scope.get throws if its type has no definition in the scope, so a missing binding fails
     * when the view model is created, not when a dependency is first used.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = ShiftViewModel(
        shiftManager = scope.get<ShiftManager>(),
        saleLocalDataSource = scope.get<SaleLocalDataSource>(),
        stationRepository = scope.get<StationRepository>(),
        shiftLocalDataSource = scope.get<WorkShiftLocalDataSource>(),
        outbox = scope.get<OutboxDataSource>(),
        appPreferences = scope.get<AppPreferences>(),
        pendingSaleTracker = scope.get<PendingSaleTracker>(),
        controlManager = scope.get<ControlManager>(),
        expenseRepository = scope.get<ExpenseRepository>(),
        sessionLogDataSource = scope.get<SessionLogLocalDataSource>(),
        reviewPromptTarget = scope.get<ReviewPrompt>(),
        debtRepository = scope.get<DebtRepository>(),
    )
}
