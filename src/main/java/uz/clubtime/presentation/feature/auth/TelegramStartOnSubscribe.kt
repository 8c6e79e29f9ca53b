/*
 * A suspend callback used as an onSubscription action that ignores its collector and only calls
 * nativeTelegram.start, after subscription.
 */
package uz.clubtime.presentation.feature.auth

import kotlinx.coroutines.flow.FlowCollector

internal class TelegramStartOnSubscribe(
    private val viewModel: AuthViewModel,
) : suspend (FlowCollector<Result<String>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Result<String>>) {
        viewModel.nativeTelegram.start()
    }
}
