/*
 * Pairs a category name with a summed total that may be null.
 */
package uz.clubtime.db

public data class SumByCategory(
  public val category: String,
  public val total: Long?,
)
