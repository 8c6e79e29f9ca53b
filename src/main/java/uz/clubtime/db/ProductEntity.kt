/*
 * One product row, with prices and stock as Long and unitValue as Double.
 */
package uz.clubtime.db

public data class ProductEntity(
  public val id: String,
  public val name: String,
  public val category: String,
  public val sellPrice: Long,
  public val costPrice: Long,
  public val unit: String,
  public val unitValue: Double,
  public val stock: Long,
)
