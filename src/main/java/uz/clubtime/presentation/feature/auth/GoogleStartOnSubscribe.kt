/*
 * Triggers native Google sign-in through the view model and returns nothing.
 */
package uz.clubtime.presentation.feature.auth

private class GoogleStartOnSubscribe(private val viewModel: AuthViewModel) {
    suspend fun invoke() {
        viewModel.nativeGoogle.start()
    }
}
