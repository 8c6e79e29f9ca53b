/*
 * Supplies a Koin factory function that assembles the branches settings view model from seven
 * container-held services, with one scope lookup per constructor argument.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.data.local.RejectedOpDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.presentation.feature.settings.BranchesViewModel
import uz.clubtime.presentation.feature.shift.ShiftManager

/** Builds [BranchesViewModel] from the Koin scope, resolving each dependency in constructor order. */
internal class BranchesViewModelCreator : (Scope, ParametersHolder) -> BranchesViewModel {
    /**
     * The arguments are passed by position, so the lookups must stay in the view model's
     * constructor order. The parameters holder is never read, and Koin throws here if any of the
     * seven types has no binding.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): BranchesViewModel =
        BranchesViewModel(
            scope.get<TimeClubApi>(),
            scope.get<AuthRepository>(),
            scope.get<SyncManager>(),
            scope.get<RejectedOpDataSource>(),
            scope.get<ControlManager>(),
            scope.get<ShiftManager>(),
            scope.get<ClubSwitch>(),
        )
}
