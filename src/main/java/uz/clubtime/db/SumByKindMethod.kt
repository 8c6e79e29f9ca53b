/*
 * Pairs a kind and payMethod with a summed total that may be null.
 */
package uz.clubtime.db

public data class SumByKindMethod(
  public val kind: String,
  public val payMethod: String,
  public val total: Long?,
)
