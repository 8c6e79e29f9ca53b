/*
 * String constants naming failure codes; each value is its name without the ERR_ prefix, in
 * lowercase, so renaming a value breaks any comparison made against the old text.
 */
package uz.clubtime.domain.repository

/** Error codes shared by the repositories. */

const val ERR_PRODUCT_IN_USE = "product_in_use"

const val ERR_PRODUCT_HAS_STOCK = "product_has_stock"

const val ERR_STATION_BUSY = "station_busy"

const val ERR_NOT_CONTROLLER = "not_controller"

const val ERR_VOID_HAS_BAR = "void_has_bar"

const val ERR_VOID_EDITED = "void_edited"

const val ERR_TOO_OLD = "too_old"

const val ERR_NO_INTERNET = "no_internet"

const val ERR_NO_SESSION = "no_session"

const val ERR_SAME_STATION = "same_station"

const val ERR_RENTAL_UNAVAILABLE = "rental_unavailable"
