package uz.clubtime.core.util

import kotlinx.coroutines.flow.SharedFlow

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
}
