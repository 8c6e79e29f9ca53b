package uz.clubtime.presentation.feature.settings

/** Which modal (if any) is currently open. */
internal enum class SettingsSheet { NONE, LANGUAGE, THEME, REMINDER, MONEY }
