/*
 * Passes the credential's ID token and full name to the view model's auth for an Apple login,
 * returning its result.
 */
package uz.clubtime.presentation.feature.auth

import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.AppleCredential

private class AppleLoginStep(
    private val viewModel: AuthViewModel,
    private val cred: AppleCredential,
) {
    suspend fun invoke(): AppResult<Unit> =
        viewModel.auth.loginWithApple(cred.idToken, cred.fullName)
}
