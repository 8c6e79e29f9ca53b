/*
 * Supplies a Koin factory function for the logout view model. It hands over the sync, outbox,
 * station, pending-sale, shift and control services plus the sync status object, each looked up by
 * type alone.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.bar.PendingSaleTracker
import uz.clubtime.presentation.feature.settings.LogoutViewModel
import uz.clubtime.presentation.feature.shift.ShiftManager

internal class LogoutViewModelCreator : (Scope, ParametersHolder) -> LogoutViewModel {
    /**
     * The lookups are positional, so their order must follow the constructor's parameter order.
     * Injection parameters are not read.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): LogoutViewModel =
        LogoutViewModel(
            scope.get<SyncManager>(),
            scope.get<OutboxDataSource>(),
            scope.get<StationRepository>(),
            scope.get<PendingSaleTracker>(),
            scope.get<ShiftManager>(),
            scope.get<ControlManager>(),
            scope.get<SyncStatus>(),
        )
}
