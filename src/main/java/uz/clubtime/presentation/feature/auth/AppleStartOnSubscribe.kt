/*
 * Triggers native Apple sign-in through the view model and returns nothing.
 */
package uz.clubtime.presentation.feature.auth

private class AppleStartOnSubscribe(private val viewModel: AuthViewModel) {
    suspend fun invoke() {
        viewModel.nativeApple.start()
    }
}
