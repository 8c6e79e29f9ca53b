/*
 * Asks the view model's auth to begin a Telegram login, returning the TelegramStart whose nonce
 * TelegramPollStep reads.
 */
package uz.clubtime.presentation.feature.auth

import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.TelegramStart

private class TelegramStartStep(private val viewModel: AuthViewModel) {
    suspend fun invoke(): AppResult<TelegramStart> =
        viewModel.auth.telegramStart()
}
