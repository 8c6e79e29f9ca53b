/*
 * Immutable data class for one expense row; amount is a whole-number Long.
 */
package uz.clubtime.db

public data class ExpenseEntity(
  public val id: String,
  public val ts: Long,
  public val amount: Long,
  public val category: String,
  public val payMethod: String,
  public val note: String,
  public val shiftId: String,
  public val createdBy: String,
)
