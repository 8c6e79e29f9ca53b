/*
 * Selects whether TimeClubTheme uses dark colours, light colours or the system setting.
 */
package uz.clubtime.core.theme

enum class ThemeMode { DARK, LIGHT, SYSTEM }
