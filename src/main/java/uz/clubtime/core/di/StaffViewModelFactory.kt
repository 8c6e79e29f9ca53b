/*
 * Gives Koin a StaffViewModel built around the TimeClubApi resolved from the requesting scope; a
 * missing API definition makes invoke throw.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.feature.settings.StaffViewModel

internal class StaffViewModelFactory : Function2<Scope, ParametersHolder, StaffViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): StaffViewModel = StaffViewModel(
        scope.get<TimeClubApi>(),
    )
}
