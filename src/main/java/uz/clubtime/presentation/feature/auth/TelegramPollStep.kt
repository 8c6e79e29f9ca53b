/*
 * Polls the view model's auth for Telegram login using the nonce from an earlier start result.
 */
package uz.clubtime.presentation.feature.auth

import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.TelegramStart

private class TelegramPollStep(
    private val viewModel: AuthViewModel,
    private val start: AppResult<TelegramStart>,
) {
    suspend fun invoke(): Boolean {
        // start must be an AppResult.Success; any other result makes this cast throw.
        val nonce = (start as AppResult.Success).data.nonce
        return viewModel.auth.telegramPoll(nonce)
    }
}
