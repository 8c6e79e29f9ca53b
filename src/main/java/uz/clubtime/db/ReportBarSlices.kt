/*
 * Holds a bar report row for a refId and unit, where qty, amount and cost may be null.
 */
package uz.clubtime.db

data class ReportBarSlices(
  val refId: String,
  val unit: Long,
  val qty: Long?,
  val amount: Long?,
  val cost: Long?,
)
