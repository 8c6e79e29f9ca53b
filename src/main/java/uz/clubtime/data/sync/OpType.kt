/*
 * Holds the operation-type names as string constants, each value spelled the same as its constant
 * name. They are grouped by the data they touch: stations and sessions, products and restocks,
 * categories, sales, batches, session logs, notifications, shifts, station types, rental items,
 * session transfers, expenses and debts.
 */
package uz.clubtime.data.sync

/**
 * const val members are inlined at compile time, so each use site holds the string itself.
 */
object OpType {
    // Станции / сессии
    const val CREATE_STATION = "CREATE_STATION"
    const val UPDATE_STATION = "UPDATE_STATION"
    const val DELETE_STATION = "DELETE_STATION"
    const val START_SESSION = "START_SESSION"
    const val VOID_SESSION = "VOID_SESSION"
    const val MANUAL_SESSION = "MANUAL_SESSION"
    const val STOP_SESSION = "STOP_SESSION"
    const val PAUSE = "PAUSE"
    const val RESUME = "RESUME"
    const val SET_CAP = "SET_CAP"
    const val ADD_BAR = "ADD_BAR"
    const val CHANGE_PLAN = "CHANGE_PLAN"

    // Товары
    const val CREATE_PRODUCT = "CREATE_PRODUCT"
    const val UPDATE_PRODUCT = "UPDATE_PRODUCT"
    const val DELETE_PRODUCT = "DELETE_PRODUCT"
    const val RESTOCK = "RESTOCK"

    // Категории + продажи (+смены)
    const val UPSERT_CATEGORY = "UPSERT_CATEGORY"
    const val DELETE_CATEGORY = "DELETE_CATEGORY"
    const val CREATE_SALE = "CREATE_SALE"
    const val UPSERT_BATCH = "UPSERT_BATCH"
    const val DELETE_BATCH = "DELETE_BATCH"
    const val CREATE_SESSION_LOG = "CREATE_SESSION_LOG"
    const val NOTIFY_EVENT = "NOTIFY_EVENT"
    const val UPSERT_SHIFT = "UPSERT_SHIFT"
    const val SHIFT_STATE = "SHIFT_STATE"

    // StationType + RentalItem
    const val UPSERT_STATION_TYPE = "UPSERT_STATION_TYPE"
    const val DELETE_STATION_TYPE = "DELETE_STATION_TYPE"
    /**
     * The BY_ID forms are separate operations alongside UPSERT_STATION_TYPE and
     * DELETE_STATION_TYPE, with distinct values.
     */
    const val UPSERT_STATION_TYPE_BY_ID = "UPSERT_STATION_TYPE_BY_ID"
    const val DELETE_STATION_TYPE_BY_ID = "DELETE_STATION_TYPE_BY_ID"
    const val UPSERT_RENTAL_ITEM = "UPSERT_RENTAL_ITEM"
    const val DELETE_RENTAL_ITEM = "DELETE_RENTAL_ITEM"
    // Перенос сессии между станциями
    const val TRANSFER_SESSION = "TRANSFER_SESSION"

    // Расходы + должники с журналом долгов
    const val UPSERT_EXPENSE = "UPSERT_EXPENSE"
    const val UPSERT_DEBTOR = "UPSERT_DEBTOR"
    const val UPSERT_DEBT_ENTRY = "UPSERT_DEBT_ENTRY"
}
