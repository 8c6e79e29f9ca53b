package uz.clubtime.core.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.feature.settings.ContactViewModel

/**
 * Builds ContactViewModel; parameters is unused, and the API and preferences are looked up on
 * every invoke.
 */
internal class ContactViewModelCreator : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Order must stay API first, then preferences, matching the constructor.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel =
        ContactViewModel(
            scope.get<TimeClubApi>(),
            scope.get<AppPreferences>(),
        )
}
