package uz.clubtime.presentation.feature.stations

/** Window modes: time, money and VIP. */
internal enum class WindowMode { TIME, MONEY, VIP }
