/*
 * Extensions on the TimeClubDb class object give callers the generated schema and a database built
 * on a supplied driver.
 */
package uz.clubtime.db.composeApp

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import uz.clubtime.db.TimeClubDb
import kotlin.reflect.KClass

public val KClass<TimeClubDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = TimeClubDbImpl.Schema

/**
 * Each call wraps the given driver in a new TimeClubDbImpl.
 */
public fun KClass<TimeClubDb>.newInstance(driver: SqlDriver): TimeClubDb =
    TimeClubDbImpl(driver)
