/*
 * Converts an HTTP date string to UTC epoch milliseconds; any malformed or missing part makes it
 * return null.
 */
@file:JvmName("ServerClockKt")

package uz.clubtime.core.util

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * HTTP sana sarlavhasini epoch-ms ga o'giradi. Namunalar:
 *   "Sun, 11 Jul 2026 10:15:30 GMT" | "Sun, 11 Jul 2026 10:15:30".
 * Boshqa shakllar qo'llab-quvvatlanmaydi -> null.
 */
fun parseHttpDateMillis(raw: String): Long? = runCatching {
    // Splitting on spaces and commas leaves weekday, day, month, year and time tokens; the weekday
    // is never read.
    val tokens = raw.trim().removeSuffix("GMT").trim().split(" ", ",").filter { it.isNotBlank() }
    val day = tokens[1].toInt()
    val month = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    ).indexOf(tokens[2]) + 1
    val year = tokens[3].toInt()
    val (hh, mm, ss) = tokens[4].split(":").map { it.toInt() }
    // indexOf returns -1 for an unknown name, so month 0 means no match.
    if (month == 0) return null
    LocalDateTime(year, month, day, hh, mm, ss).toInstant(TimeZone.UTC).toEpochMilliseconds()
}.getOrNull()
