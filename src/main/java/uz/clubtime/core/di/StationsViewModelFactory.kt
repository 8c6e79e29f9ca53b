/*
 * Assembles the StationsViewModel for Koin, with the most dependencies of these factories:
 * station, product, reservation, rental and debt repositories, preferences, billing, sync,
 * printing, shift handling, device control, the Tuya client, the review prompt and the reminder
 * watcher. All of them come from the one scope handed to invoke, so the view model gets whatever
 * instances that scope's definitions yield. Named arguments keep each lookup tied to its
 * parameter. Preferences are passed as auth and the subscription manager as billing, so the
 * argument names, not the types, show the role each one plays.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.RentalRepository
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.feature.stations.ReminderWatcher
import uz.clubtime.presentation.feature.stations.StationsViewModel

internal class StationsViewModelFactory : Function2<Scope, ParametersHolder, StationsViewModel> {
    /**
     * Each scope.get throws if its type has no definition in the scope, so all fourteen types must
     * be registered before this view model is first requested.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): StationsViewModel = StationsViewModel(
        stations = scope.get<StationRepository>(),
        products = scope.get<ProductRepository>(),
        auth = scope.get<AppPreferences>(),
        billing = scope.get<SubscriptionManager>(),
        sync = scope.get<SyncManager>(),
        printer = scope.get<PrinterBridge>(),
        shift = scope.get<ShiftManager>(),
        control = scope.get<ControlManager>(),
        tuya = scope.get<TuyaClient>(),
        reservations = scope.get<ReservationRepository>(),
        rentals = scope.get<RentalRepository>(),
        reviewPrompt = scope.get<ReviewPrompt>(),
        debts = scope.get<DebtRepository>(),
        reminders = scope.get<ReminderWatcher>(),
    )
}
