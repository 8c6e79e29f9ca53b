package uz.clubtime.desktop

/** Overlay sheet currently open, or [NONE]. */
private enum class DeskSheet { NONE, LANGUAGE, THEME, REMINDER, MONEY }
