/*
 * Gives Koin a PayProcessViewModel whose only dependency, the SubscriptionManager, is fetched from
 * the requesting scope on each call to invoke.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.presentation.feature.settings.PayProcessViewModel

internal class PayProcessViewModelFactory : Function2<Scope, ParametersHolder, PayProcessViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PayProcessViewModel = PayProcessViewModel(
        scope.get<SubscriptionManager>(),
    )
}
