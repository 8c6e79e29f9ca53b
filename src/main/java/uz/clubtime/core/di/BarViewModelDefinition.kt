/*
 * Builds a BarViewModel by pulling each of its nine collaborators out of a Koin scope. The class
 * has the shape of a Koin definition: a function that takes the Scope and the call's
 * ParametersHolder, so it can stand where a lambda definition would.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.presentation.feature.bar.BarViewModel
import uz.clubtime.presentation.feature.bar.PendingSaleTracker
import uz.clubtime.presentation.feature.shift.ShiftManager

class BarViewModelDefinition : Function2<Scope, ParametersHolder, BarViewModel> {
    /**
     * Kotlin evaluates arguments top to bottom, so if a binding is missing, get throws after the
     * earlier dependencies have already been resolved.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): BarViewModel = BarViewModel(
        productRepository = scope.get<ProductRepository>(),
        subscriptionManager = scope.get<SubscriptionManager>(),
        appPreferences = scope.get<AppPreferences>(),
        api = scope.get<TimeClubApi>(),
        shiftManager = scope.get<ShiftManager>(),
        pendingSaleTracker = scope.get<PendingSaleTracker>(),
        controlManager = scope.get<ControlManager>(),
        printerBridge = scope.get<PrinterBridge>(),
        debtRepository = scope.get<DebtRepository>(),
    )
}
