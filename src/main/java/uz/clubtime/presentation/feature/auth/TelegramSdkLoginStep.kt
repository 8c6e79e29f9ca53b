/*
 * Logs in by passing the token to the view model's auth loginWithTelegramSdk.
 */
package uz.clubtime.presentation.feature.auth

import uz.clubtime.core.util.AppResult

private class TelegramSdkLoginStep(private val viewModel: AuthViewModel, private val idToken: String) {
    suspend fun invoke(): AppResult<Unit> = viewModel.auth.loginWithTelegramSdk(idToken)
}
