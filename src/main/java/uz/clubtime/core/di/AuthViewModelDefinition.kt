/*
 * Builds an AuthViewModel for Koin by resolving seven collaborators from the calling scope and
 * passing them to its constructor. Koin runs this each time it needs the model. The
 * ParametersHolder is not read, so callers cannot inject values at creation time.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppForegrounder
import uz.clubtime.core.util.AppleNativeLogin
import uz.clubtime.core.util.GoogleNativeLogin
import uz.clubtime.core.util.TelegramNativeLogin
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.presentation.feature.auth.AuthViewModel

internal class AuthViewModelDefinition : Function2<Scope, ParametersHolder, AuthViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AuthViewModel {
        // Arguments are passed by position, so their order must match the AuthViewModel
        // constructor; a null qualifier selects each type's default binding.
        return AuthViewModel(
          scope.get<AuthRepository>(null, null),
          scope.get<UrlOpener>(null, null),
          scope.get<AppForegrounder>(null, null),
          scope.get<AppPreferences>(null, null),
          scope.get<TelegramNativeLogin>(null, null),
          scope.get<AppleNativeLogin>(null, null),
          scope.get<GoogleNativeLogin>(null, null),
        )
    }
}
