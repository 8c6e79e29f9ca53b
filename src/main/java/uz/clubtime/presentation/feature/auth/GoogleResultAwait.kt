/*
 * Suspends until native Google sign-in yields one token result.
 */
package uz.clubtime.presentation.feature.auth

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

private class GoogleResultAwait(private val viewModel: AuthViewModel) {
    /**
     * start runs only after subscribing, so an early result is not lost.
     */
    suspend fun await(): Result<String> =
        viewModel.nativeGoogle.results
            .onSubscription { viewModel.nativeGoogle.start() }
            .first()
}
