package uz.clubtime.presentation.feature.bar

/**
 * Orderings for the bar stock list; visible only inside this file.
 */
private enum class StockSort { GROUPED, LOW, HIGH, ALPHA }
