/*
 * Koin factory function that builds a SettingsViewModel from preferences, product and auth
 * repositories, sync status and the subscription manager, all taken from the calling scope. The
 * ParametersHolder is not read.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.presentation.feature.settings.SettingsViewModel

internal class SettingsViewModelDefinition : Function2<Scope, ParametersHolder, SettingsViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SettingsViewModel {
        // Arguments are positional and must follow the SettingsViewModel constructor order; a
        // missing binding makes the lookup throw.
        return SettingsViewModel(
          scope.get<AppPreferences>(null, null),
          scope.get<ProductRepository>(null, null),
          scope.get<AuthRepository>(null, null),
          scope.get<SyncStatus>(null, null),
          scope.get<SubscriptionManager>(null, null),
        )
    }
}
