/*
 * Supplies a Koin factory function that builds the contact settings view model from the API client
 * and the app preferences.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.feature.settings.ContactViewModel

internal class ContactViewModelCreator : (Scope, ParametersHolder) -> ContactViewModel {
    /**
     * Any parameters passed at injection time are ignored, and both arguments come from the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ContactViewModel =
        ContactViewModel(
            scope.get<TimeClubApi>(),
            scope.get<AppPreferences>(),
        )
}
