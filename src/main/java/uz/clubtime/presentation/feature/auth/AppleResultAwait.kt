/*
 * Suspends until native Apple sign-in yields one credential result.
 */
package uz.clubtime.presentation.feature.auth

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import uz.clubtime.core.util.AppleCredential

private class AppleResultAwait(private val viewModel: AuthViewModel) {
    /**
     * start runs only after subscribing, so a result emitted quickly still reaches first.
     */
    suspend fun await(): Result<AppleCredential> =
        viewModel.nativeApple.results
            .onSubscription { viewModel.nativeApple.start() }
            .first()
}
