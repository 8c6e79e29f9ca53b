/*
 * Formats durations and times of day as zero-padded text.
 */
@file:JvmName("TimeFormatKt")

package uz.clubtime.core.util

import kotlin.ranges.coerceAtLeast
import kotlinx.datetime.LocalTime

fun formatElapsed(totalSeconds: Long): String {
    // Negative input clamps to zero; 3725 seconds gives 01:02:05, and hours are not capped at 24.
    val s = totalSeconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return "${h.pad2()}:${m.pad2()}:${sec.pad2()}"
}

fun formatClock(time: LocalTime): String =
    "${time.hour.toLong().pad2()}:${time.minute.toLong().pad2()}"

private fun Long.pad2(): String = if (this < 10) "0$this" else "$this"
