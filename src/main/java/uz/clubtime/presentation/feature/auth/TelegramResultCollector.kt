package uz.clubtime.presentation.feature.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Starts the Telegram SDK once the result flow is subscribed and waits for its first result.
 */
internal class TelegramResultCollector(
    private val viewModel: AuthViewModel,
) : suspend (CoroutineScope) -> Result<String> {
    override suspend fun invoke(scope: CoroutineScope): Result<String> {
        // onSubscription runs the start before any value is collected, so an early result is not
        // missed; first() then suspends until one result arrives.
        return viewModel.nativeTelegram.results
            .onSubscription { TelegramStartOnSubscribe(viewModel)(this) }
            .first()
    }
}
