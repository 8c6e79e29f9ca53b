/*
 * Supplies a Koin factory function that builds the rental items view model from the rental and
 * station repositories.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.repository.RentalRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.rentals.RentalItemsViewModel

internal class RentalItemsViewModelCreator : (Scope, ParametersHolder) -> RentalItemsViewModel {
    /**
     * Neither injection parameter is read, and both arguments are resolved from the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): RentalItemsViewModel =
        RentalItemsViewModel(
            scope.get<RentalRepository>(),
            scope.get<StationRepository>(),
        )
}
