/*
 * Creates a BillingViewModel for Koin, resolving the subscription manager, the API client and the
 * autopay repository from the requesting scope; each lookup throws if that type has no definition
 * there.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.billing.AutopayRepository
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.feature.settings.BillingViewModel

internal class BillingViewModelFactory : Function2<Scope, ParametersHolder, BillingViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BillingViewModel = BillingViewModel(
        manager = scope.get<SubscriptionManager>(),
        api = scope.get<TimeClubApi>(),
        autopayRepo = scope.get<AutopayRepository>(),
    )
}
