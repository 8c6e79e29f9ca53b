/*
 * Runs the SQL for the RentalItemEntity table through a SQLDelight driver. The two reads,
 * selectAll and count, return Query objects tied to the table name. The three writes execute at
 * once and then call notifyQueries with that same name, so any Query listening on the table runs
 * again after each change.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class RentalItemEntityQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Rows come back sorted by name. Each column is read by its position, 0 to 5, in SELECT order
     * and passed to mapper, and the !! on each read throws if the cursor gives null.
     */
    public fun <T : Any> selectAll(mapper: (
      id: String,
      name: String,
      kind: String,
      rateHourly: Long,
      quantity: Long,
      isActive: Long,
    ) -> T): Query<T> = Query(-1605163229, arrayOf("RentalItemEntity"), driver, "RentalItemEntity.sq",
            "selectAll",
            "SELECT RentalItemEntity.id, RentalItemEntity.name, RentalItemEntity.kind, RentalItemEntity.rateHourly, RentalItemEntity.quantity, RentalItemEntity.isActive FROM RentalItemEntity ORDER BY name ASC"
            ) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getLong(3)!!,
        cursor.getLong(4)!!,
        cursor.getLong(5)!!
      )
    }

    public fun selectAll(): Query<RentalItemEntity> = selectAll { id, name, kind, rateHourly,
        quantity, isActive ->
      RentalItemEntity(
        id,
        name,
        kind,
        rateHourly,
        quantity,
        isActive
      )
    }

    public fun count(): Query<Long> = Query(949574701, arrayOf("RentalItemEntity"), driver,
            "RentalItemEntity.sq", "count", "SELECT count(*) FROM RentalItemEntity") { cursor ->
      cursor.getLong(0)!!
    }

    /**
     * Because of INSERT OR REPLACE, a row that breaks a uniqueness constraint is deleted and this
     * one is inserted in its place, instead of the statement failing.
     */
    public fun upsert(
      id: String,
      name: String,
      kind: String,
      rateHourly: Long,
      quantity: Long,
      isActive: Long,
    ) {
      driver.execute(-111775279, """
          |INSERT OR REPLACE INTO RentalItemEntity(id, name, kind, rateHourly, quantity, isActive)
          |VALUES (?, ?, ?, ?, ?, ?)
          """.trimMargin(), 6) {
            // Bind indexes start at 0 and must follow the order of the column list and
            // placeholders above.
            bindString(0, id)
            bindString(1, name)
            bindString(2, kind)
            bindLong(3, rateHourly)
            bindLong(4, quantity)
            bindLong(5, isActive)
          }
      notifyQueries(-111775279) { emit ->
        emit("RentalItemEntity")
      }
    }

    public fun deleteById(id: String) {
      driver.execute(905166783, """DELETE FROM RentalItemEntity WHERE id = ?""", 1) {
            bindString(0, id)
          }
      notifyQueries(905166783) { emit ->
        emit("RentalItemEntity")
      }
    }

    public fun clearAll() {
      driver.execute(-1007270858, """DELETE FROM RentalItemEntity""", 0)
      notifyQueries(-1007270858) { emit ->
        emit("RentalItemEntity")
      }
    }
}
