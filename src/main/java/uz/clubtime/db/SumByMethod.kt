/*
 * Pairs a payMethod with a summed total that may be null.
 */
package uz.clubtime.db

public data class SumByMethod(
  public val payMethod: String,
  public val total: Long?,
)
