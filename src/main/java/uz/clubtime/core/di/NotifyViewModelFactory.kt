/*
 * Builds a NotifyViewModel for Koin from four scope lookups: preferences, API client, sync status
 * and connectivity monitor.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.feature.settings.NotifyViewModel

internal class NotifyViewModelFactory : Function2<Scope, ParametersHolder, NotifyViewModel> {
    /**
     * These arguments go by position, so they must follow the constructor's parameter order.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): NotifyViewModel = NotifyViewModel(
        scope.get<AppPreferences>(),
        scope.get<TimeClubApi>(),
        scope.get<SyncStatus>(),
        scope.get<ConnectivityMonitor>(),
    )
}
