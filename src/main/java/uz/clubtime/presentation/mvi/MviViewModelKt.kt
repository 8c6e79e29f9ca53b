/*
 * Flags errors caused by observer mode, so the notify helpers stay silent for them.
 */
@file:JvmName("MviViewModelKt")

package uz.clubtime.presentation.mvi

import uz.clubtime.core.util.AppResult

/**
 * True only for an Error whose message is exactly "not_controller".
 */
fun AppResult<*>.isBlockedByObserverMode(): Boolean =
    this is AppResult.Error && message == "not_controller"
