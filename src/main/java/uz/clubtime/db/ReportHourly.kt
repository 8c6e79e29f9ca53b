/*
 * Holds one row pairing an hour with an amount that may be null.
 */
package uz.clubtime.db

data class ReportHourly(val hour: Long, val amount: Long?)
