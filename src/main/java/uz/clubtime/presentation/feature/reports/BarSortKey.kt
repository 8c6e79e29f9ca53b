package uz.clubtime.presentation.feature.reports

/** Bar sortlash rejimi. */
enum class BarSortKey { QTY, PROFIT, PRICE, ALPHA }
