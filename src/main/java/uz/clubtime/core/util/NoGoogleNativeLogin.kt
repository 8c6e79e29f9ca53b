package uz.clubtime.core.util

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * No Google native login: `isAvailable=false`, [start] ничего не делает, [results] —
 * НИКОГДА не эмитит.
 */
object NoGoogleNativeLogin : GoogleNativeLogin {
    override val isAvailable = false
    override fun start() = Unit
    /**
     * With no emitter, collecting this flow suspends indefinitely.
     */
    override val results = MutableSharedFlow<Result<String>>()
}
