package uz.clubtime.core.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.RejectedOpDataSource
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.feature.sync.SyncViewModel

/**
 * Builds SyncViewModel; params is unused and every dependency comes from the scope.
 */
class SyncViewModelDefinition : Function2<Scope, ParametersHolder, SyncViewModel> {
    /**
     * appScope is a CoroutineScope resolved from Koin rather than viewModelScope, so work
     * started on it is not tied to this view model being cleared.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): SyncViewModel = SyncViewModel(
        outbox = scope.get<OutboxDataSource>(),
        rejectedOps = scope.get<RejectedOpDataSource>(),
        syncStatus = scope.get<SyncStatus>(),
        connectivity = scope.get<ConnectivityMonitor>(),
        syncManager = scope.get<SyncManager>(),
        appScope = scope.get<CoroutineScope>(),
    )
}
