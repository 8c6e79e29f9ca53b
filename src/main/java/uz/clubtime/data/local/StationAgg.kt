/*
 * Carries one station's aggregate: reference id, optional name and category, count, amount.
 */
package uz.clubtime.data.local

public data class StationAgg(val refId: String, val name: String?, val category: String?, val count: Int, val amount: Long)
