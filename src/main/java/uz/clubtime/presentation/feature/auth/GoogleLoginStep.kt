/*
 * Logs in through the view model's auth using a Google ID token.
 */
package uz.clubtime.presentation.feature.auth

import uz.clubtime.core.util.AppResult

private class GoogleLoginStep(private val viewModel: AuthViewModel, private val idToken: String) {
    suspend fun invoke(): AppResult<Unit> = viewModel.auth.loginWithGmail(idToken)
}
