@file:JvmName("StationKt")

package uz.clubtime.domain.model

// Day bitmasks: weekdays = 0b0011111 (31), weekend = 0b1100000 (96)
const val TARIFF_WEEKDAYS = 31
/**
 * Bits run from the lowest for the first weekday, so weekdays are bits 0-4 and weekend bits 5-6.
 */
const val TARIFF_WEEKEND = 96
