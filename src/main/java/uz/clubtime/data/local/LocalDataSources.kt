/*
 * Converts a stored work shift row into the domain WorkShift model.
 */
package uz.clubtime.data.local

import kotlinx.datetime.Instant
import uz.clubtime.db.WorkShiftEntity
import uz.clubtime.domain.model.WorkShift

/**
 * Start and end are read as whole seconds since the epoch, sessions is narrowed with toInt, and
 * every other field is copied unchanged by name.
 */
internal fun WorkShiftEntity.toDomain() = WorkShift(
    id = id,
    startedAt = Instant.fromEpochSeconds(startedAt),
    endedAt = Instant.fromEpochSeconds(endedAt),
    gameTotal = this.gameTotal,
    barTotal = this.barTotal,
    total = this.total,
    sessions = sessions.toInt(),
    cash = this.cash,
    card = this.card,
    transfer = this.transfer,
    expenseTotal = this.expenseTotal,
    expenseCash = this.expenseCash,
    expenseCard = this.expenseCard,
    expenseTransfer = this.expenseTransfer,
    rentalTotal = this.rentalTotal,
    debtGivenCash = this.debtGivenCash,
    debtGivenCashless = this.debtGivenCashless,
    debtRepaidCash = this.debtRepaidCash,
    debtRepaidCashless = this.debtRepaidCashless,
)
