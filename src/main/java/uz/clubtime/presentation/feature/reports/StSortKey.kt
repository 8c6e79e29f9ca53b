/*
 * Declares three sort keys as a plain enum with no attached behavior.
 */
package uz.clubtime.presentation.feature.reports

enum class StSortKey { AMOUNT, SESSIONS, ALPHA }
