package uz.clubtime.presentation.feature.stations

/** Window modes: time, money and VIP. */
private enum class WindowMode { TIME, MONEY, VIP }
