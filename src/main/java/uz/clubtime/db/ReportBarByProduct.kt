/*
 * Holds a bar report row keyed by refId, where every other field may be null.
 */
package uz.clubtime.db

data class ReportBarByProduct(
  val refId: String,
  val productName: String?,
  val qty: Long?,
  val amount: Long?,
  val cost: Long?,
)
