/*
 * Constructs a DevicesViewModel for Koin from the scope's TimeClubApi and ControlManager, both
 * looked up each time invoke runs rather than when the factory is created.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.presentation.feature.settings.DevicesViewModel

internal class DevicesViewModelFactory : Function2<Scope, ParametersHolder, DevicesViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DevicesViewModel = DevicesViewModel(
        api = scope.get<TimeClubApi>(),
        control = scope.get<ControlManager>(),
    )
}
