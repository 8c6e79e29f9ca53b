package uz.clubtime.presentation.feature.auth

import kotlinx.coroutines.CoroutineScope

/** Runs the block from within a scope lambda; the scope itself is not passed on. */
private class BoundedBlock<T>(private val block: suspend () -> T) {
    /**
     * The scope parameter is ignored; the block runs in the caller's coroutine context.
     */
    suspend fun invoke(scope: CoroutineScope): T = block()
}
