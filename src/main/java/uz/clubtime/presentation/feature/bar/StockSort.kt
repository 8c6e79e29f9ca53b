package uz.clubtime.presentation.feature.bar

/**
 * Orderings for the bar stock list; the entry name is what a route passes (e.g. "LOW" from the
 * dashboard).
 */
internal enum class StockSort { GROUPED, LOW, HIGH, ALPHA }
