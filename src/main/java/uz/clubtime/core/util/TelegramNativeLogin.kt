package uz.clubtime.core.util

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Telegram orqali kirish.
 */
interface TelegramNativeLogin {

    /** Telegram orqali kirish mavjudmi. */
    fun isAvailable(): Boolean

    /** Kirish jarayonini boshlaydi. */
    fun start()

    /** Kirish natijalari. */
    val results: SharedFlow<Result<String>>

    /** Starts on subscription so an immediate result is not lost. */
    suspend fun login(): Result<String> = results.onSubscription { start() }.first()
}
