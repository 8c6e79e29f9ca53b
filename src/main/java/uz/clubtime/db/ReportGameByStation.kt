/*
 * Holds a game report row where cnt is never null, while name, category and amount may be.
 */
package uz.clubtime.db

data class ReportGameByStation(
  val refId: String,
  val name: String?,
  val stationCategory: String?,
  val cnt: Long,
  val amount: Long?,
)
