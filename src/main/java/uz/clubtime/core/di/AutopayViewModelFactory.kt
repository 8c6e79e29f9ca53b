/*
 * Supplies Koin with an AutopayViewModel whose repository and subscription manager are both
 * resolved from the requesting scope.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.billing.AutopayRepository
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.presentation.feature.settings.AutopayViewModel

internal class AutopayViewModelFactory : Function2<Scope, ParametersHolder, AutopayViewModel> {
    /**
     * Named arguments bind each resolved value to its parameter, so the order of the lookups here
     * is free.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AutopayViewModel = AutopayViewModel(
        repo = scope.get<AutopayRepository>(),
        manager = scope.get<SubscriptionManager>(),
    )
}
