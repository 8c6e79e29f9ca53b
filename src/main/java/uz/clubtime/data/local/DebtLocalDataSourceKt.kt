/*
 * Extension mappers from database rows to domain models, exposed to Java under the class name
 * DebtLocalDataSourceKt; stored timestamps are epoch seconds and become Instant values.
 */
@file:JvmName("DebtLocalDataSourceKt")

package uz.clubtime.data.local

import kotlinx.datetime.Instant
import uz.clubtime.db.DebtEntryEntity
import uz.clubtime.db.DebtorEntity
import uz.clubtime.db.SelectWithBalance
import uz.clubtime.domain.model.DebtEntry
import uz.clubtime.domain.model.DebtKind
import uz.clubtime.domain.model.Debtor
import uz.clubtime.domain.model.PayMethod

/** A balance row's debtor part; the row carries no author. */
internal fun SelectWithBalance.toDebtorModel() = Debtor(id, name, phone, note, Instant.fromEpochSeconds(ts))

/**
 * Unlike the balance-row mapper above, this one passes the stored author through as createdBy.
 */
internal fun DebtorEntity.toDomain() = Debtor(id, name, phone, note, Instant.fromEpochSeconds(ts), createdBy)

/**
 * kind becomes PAYMENT only for the exact text PAYMENT; any other stored value, unknown ones
 * included, becomes DEBT.
 */
internal fun DebtEntryEntity.toDomain() = DebtEntry(
    id = id,
    debtorId = debtorId,
    at = Instant.fromEpochSeconds(ts),
    kind = if (kind == "PAYMENT") DebtKind.PAYMENT else DebtKind.DEBT,
    amount = amount,
    // Unknown stored pay methods fall back to CASH.
    payMethod = runCatching { PayMethod.valueOf(payMethod) }.getOrDefault(PayMethod.CASH),
    note = note,
    refId = refId,
    shiftId = shiftId,
    createdBy = createdBy,
)
