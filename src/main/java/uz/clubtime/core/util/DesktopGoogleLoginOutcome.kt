package uz.clubtime.core.util

import kotlinx.coroutines.CoroutineScope

/** Runs the browser login flow and returns its result. */
internal suspend fun DesktopGoogleLogin.awaitOutcome(scope: CoroutineScope): String = runFlow()
