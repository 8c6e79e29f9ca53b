/*
 * Holds one station type's name, hourly rate, sort order and identifiers.
 */
package uz.clubtime.db

public data class StationTypeEntity(
  public val name: String,
  public val type: String,
  public val rateHourly: Long,
  public val sort: Long,
  public val id: String,
  public val designId: String,
)
