package uz.clubtime.core.util

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Sign-in-with-Apple недоступен: `isAvailable=false`, [start] ничего не делает, [results]
 * никогда не эмитит.
 */
object NoAppleNativeLogin : AppleNativeLogin {
    override val isAvailable = false
    override fun start() = Unit
    /**
     * Nothing ever emits, so collectors of this flow simply suspend.
     */
    override val results = MutableSharedFlow<Result<AppleCredential>>()
}
