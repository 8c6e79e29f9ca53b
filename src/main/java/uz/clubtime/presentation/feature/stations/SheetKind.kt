package uz.clubtime.presentation.feature.stations

/** Which bottom sheet is open. */
enum class SheetKind { START, BAR, REMINDER, CHECKOUT, SESSION_CONTROLS, DISCOUNT, PLAN, POWER, PAUSE, EXTEND, RENT, TRANSFER }
