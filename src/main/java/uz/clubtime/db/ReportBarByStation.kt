/*
 * Holds a bar report row that pairs a name with a nullable amount.
 */
package uz.clubtime.db

data class ReportBarByStation(
  val name: String,
  val amount: Long?,
)
