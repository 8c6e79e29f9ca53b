@file:JvmName("TickerKt")

package uz.clubtime.core.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay
import kotlinx.datetime.Instant

/**
 * Har [periodMillis] da [ServerClock.now] qiymatini chiqaradigan holat —
 * vaqt qurilma soatidan emas, [ServerClock] dan olinadi.
 */
@Composable
fun rememberNow(periodMillis: Long = 1000L): State<Instant> =
    produceState(initialValue = ServerClock.now()) {
        // Runs until produceState cancels it when the composable leaves composition; each tick
        // reads ServerClock, so a changed device clock does not affect the value.
        while (true) {
            value = ServerClock.now()
            delay(periodMillis)
        }
    }
