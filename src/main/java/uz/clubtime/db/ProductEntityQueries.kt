/*
 * Reads and writes the ProductEntity table through a SqlDriver. The two selects return Query
 * objects that map each cursor row, by column position, into either caller-built values or
 * ProductEntity. The three writers run their statement directly and then call notifyQueries with
 * the table name, so live Query results over ProductEntity are told to re-run.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class ProductEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0–7 follow the SELECT column order, so reordering the SQL requires reordering
   * these reads. A NULL in any column throws on the !! assertion. Rows come sorted by category,
   * then by name within each category.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    category: String,
    sellPrice: Long,
    costPrice: Long,
    unit: String,
    unitValue: Double,
    stock: Long,
  ) -> T): Query<T> = Query(-1_115_188_353, arrayOf("ProductEntity"), driver, "ProductEntity.sq",
      "selectAll", """
  |SELECT ProductEntity.id, ProductEntity.name, ProductEntity.category, ProductEntity.sellPrice, ProductEntity.costPrice, ProductEntity.unit, ProductEntity.unitValue, ProductEntity.stock FROM ProductEntity ORDER BY category, name
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectAll(): Query<ProductEntity> = selectAll { id, name, category, sellPrice,
      costPrice, unit, unitValue, stock ->
    ProductEntity(
      id,
      name,
      category,
      sellPrice,
      costPrice,
      unit,
      unitValue,
      stock
    )
  }

  public fun count(): Query<Long> = Query(-1_513_466_231, arrayOf("ProductEntity"), driver,
      "ProductEntity.sq", "count", "SELECT count(*) FROM ProductEntity") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    id: String,
    name: String,
    category: String,
    sellPrice: Long,
    costPrice: Long,
    unit: String,
    unitValue: Double,
    stock: Long,
  ) {
    // With INSERT OR REPLACE, a row that conflicts on a unique key is deleted and this one
    // inserted, so all eight columns are replaced rather than merged. Bind positions 0–7 match the
    // column list.
    driver.execute(843367157, """
        |INSERT OR REPLACE INTO ProductEntity(
        |    id, name, category, sellPrice, costPrice, unit, unitValue, stock
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, category)
          bindLong(3, sellPrice)
          bindLong(4, costPrice)
          bindString(5, unit)
          bindDouble(6, unitValue)
          bindLong(7, stock)
        }
    notifyQueries(843367157) { emit ->
      emit("ProductEntity")
    }
  }

  public fun deleteById(id: String) {
    driver.execute(-1085481245, """DELETE FROM ProductEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1085481245) { emit ->
      emit("ProductEntity")
    }
  }

  public fun clearAll() {
    // Deletes every row without parameters, and listeners are notified even when the table was
    // already empty.
    driver.execute(2056576090, """DELETE FROM ProductEntity""", 0)
    notifyQueries(2056576090) { emit ->
      emit("ProductEntity")
    }
  }
}
