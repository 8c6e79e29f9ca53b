/*
 * Constructs a ProductCrudViewModel from five dependencies resolved out of the Koin scope it is
 * called with, using the same Scope-and-parameters function form as the other definitions here.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.presentation.feature.bar.ProductCrudViewModel

class ProductCrudViewModelDefinition : Function2<Scope, ParametersHolder, ProductCrudViewModel> {
    /**
     * Named arguments tie each resolved type to its parameter, so reordering these lines changes
     * nothing but the order of resolution.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ProductCrudViewModel = ProductCrudViewModel(
        repo = scope.get<ProductRepository>(),
        subscription = scope.get<SubscriptionManager>(),
        prefs = scope.get<AppPreferences>(),
        api = scope.get<TimeClubApi>(),
        control = scope.get<ControlManager>(),
    )
}
