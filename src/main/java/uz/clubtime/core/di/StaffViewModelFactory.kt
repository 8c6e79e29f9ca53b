package uz.clubtime.core.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.feature.settings.StaffViewModel

/**
 * Builds StaffViewModel with only the API client; parameters is ignored.
 */
internal class StaffViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * The single argument is positional.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel = StaffViewModel(
        scope.get<TimeClubApi>(),
    )
}
