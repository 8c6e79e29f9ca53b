/*
 * Supplies a Koin factory function that builds the Tuya settings view model from eleven scope
 * lookups. These cover the cloud client, the LAN registry, discovery and hint sync, the plug
 * controller, the device-binding use case, the API, the preferences, the station repository, the
 * token store and a coroutine scope.
 */
package uz.clubtime.core.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.data.tuya.lan.TuyaLanDiscovery
import uz.clubtime.data.tuya.lan.TuyaLanHintSync
import uz.clubtime.data.tuya.lan.TuyaLanRegistry
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.BindTuyaDeviceUseCase
import uz.clubtime.presentation.feature.settings.tuya.TuyaViewModel

internal class TuyaViewModelCreator : (Scope, ParametersHolder) -> TuyaViewModel {
    /**
     * The CoroutineScope is taken from the container rather than created here, so its lifetime is
     * whatever that binding gives it. The lookups are positional and must follow the constructor
     * order, and the parameters holder is never read.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): TuyaViewModel =
        TuyaViewModel(
            scope.get<TuyaClient>(),
            scope.get<AppPreferences>(),
            scope.get<TimeClubApi>(),
            scope.get<StationRepository>(),
            scope.get<BindTuyaDeviceUseCase>(),
            scope.get<PlugController>(),
            scope.get<TuyaLanRegistry>(),
            scope.get<TuyaLanDiscovery>(),
            scope.get<TuyaLanHintSync>(),
            scope.get<CoroutineScope>(),
            scope.get<TokenStore>(),
        )
}
