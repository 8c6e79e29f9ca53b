/*
 * Wires a StationTypesViewModel with the station repository, the subscription and control
 * managers, the TuyaClient and the BindTuyaDeviceUseCase, all resolved by type from the Koin scope
 * passed in.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.BindTuyaDeviceUseCase
import uz.clubtime.presentation.feature.stations.StationTypesViewModel

class StationTypesViewModelDefinition : Function2<Scope, ParametersHolder, StationTypesViewModel> {
    /**
     * A new view model is built on every call; whether its dependencies are shared with other view
     * models depends on how each one is bound in the scope.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): StationTypesViewModel = StationTypesViewModel(
        repo = scope.get<StationRepository>(),
        subscription = scope.get<SubscriptionManager>(),
        control = scope.get<ControlManager>(),
        tuya = scope.get<TuyaClient>(),
        bind = scope.get<BindTuyaDeviceUseCase>(),
    )
}
