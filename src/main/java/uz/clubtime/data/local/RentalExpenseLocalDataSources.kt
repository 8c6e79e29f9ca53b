/*
 * Maps stored rental-item and expense rows to domain models. Enum names that are stored as text
 * are parsed leniently, so an unknown value becomes a default instead of an exception.
 */
package uz.clubtime.data.local

import kotlinx.datetime.Instant
import uz.clubtime.db.ExpenseEntity
import uz.clubtime.db.RentalItemEntity
import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.RentalKind

internal fun RentalItemEntity.toDomain(): RentalItem {
    // valueOf throws on an unmatched name; runCatching turns that into OTHER.
    val kind = runCatching { RentalKind.valueOf(this.kind) }.getOrDefault(RentalKind.OTHER)
    return RentalItem(
        id = id, name = name, kind = kind,
        rateHourly = rateHourly, quantity = quantity.toInt(), isActive = isActive != 0L
    )
}

internal fun ExpenseEntity.toDomain(): Expense {
    val category = runCatching { ExpenseCategory.valueOf(this.category) }
        .getOrDefault(ExpenseCategory.OTHER)
    // An unrecognised payment method name is read as CASH.
    val method = runCatching { PayMethod.valueOf(payMethod) }
        .getOrDefault(PayMethod.CASH)
    return Expense(
        id = id,
        at = Instant.fromEpochSeconds(ts),
        amount = amount,
        category = category,
        payMethod = method,
        note = note,
        shiftId = shiftId,
        createdBy = createdBy,
    )
}
