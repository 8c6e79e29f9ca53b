package uz.clubtime.presentation.feature.settings

/**
 * Private to this file, so nothing outside SmartSub.kt can reference these three values.
 */
private enum class SmartSub { NONE, PRINTER, TELEGRAM }
