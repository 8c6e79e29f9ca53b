/*
 * Supplies a Koin factory function that builds the reservations view model from the reservation
 * and station repositories and the app preferences.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.reservations.ReservationsViewModel

internal class ReservationsViewModelCreator : (Scope, ParametersHolder) -> ReservationsViewModel {
    /**
     * Each dependency is resolved by type with no qualifier, so the scope needs an unqualified
     * binding for each type. The parameters are ignored.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ReservationsViewModel =
        ReservationsViewModel(
            scope.get<ReservationRepository>(),
            scope.get<StationRepository>(),
            scope.get<AppPreferences>(),
        )
}
