package uz.clubtime.presentation.feature.settings

/**
 * Which smart-control page is open from the settings screen.
 */
internal enum class SmartSub { NONE, PRINTER, TELEGRAM }
