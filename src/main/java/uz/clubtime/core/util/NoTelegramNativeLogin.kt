package uz.clubtime.core.util

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Нативного Telegram-логина нет: `isAvailable=false`, [start] ничего не делает, [results]
 * никогда не эмитит.
 */
object NoTelegramNativeLogin : TelegramNativeLogin {
    override fun isAvailable() = false
    override fun start() = Unit
    /**
     * Collectors of this flow suspend and never receive a result.
     */
    override val results = MutableSharedFlow<Result<String>>()
}
