/*
 * One PendingOp row, fields in selectAll's column order.
 */
package uz.clubtime.db

public data class PendingOp(
  public val id: Long,
  public val type: String,
  public val payload: String,
  public val createdAt: Long,
  public val uid: String,
  public val attempts: Long,
)
