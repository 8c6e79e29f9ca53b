/*
 * Keeps a ledger of debtors and their debt and payment entries. Each change is written to the
 * local data source, then a serialized copy is queued in the outbox for sync. Reads pass straight
 * through to the local source, either as flows or as one-shot queries. Creates and updates go
 * through writeDebtor or writeEntry, which upsert locally before enqueuing. Deletes remove the
 * records locally and enqueue the removed copies with deleted set to true.
 */
package uz.clubtime.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.DebtLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.remote.dto.DebtEntryDto
import uz.clubtime.data.remote.dto.DebtorDto
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.encode
import uz.clubtime.data.sync.outboxJson
import uz.clubtime.domain.model.DebtEntry
import uz.clubtime.domain.model.DebtFlow
import uz.clubtime.domain.model.DebtKind
import uz.clubtime.domain.model.Debtor
import uz.clubtime.domain.model.DebtorBalance
import uz.clubtime.domain.model.PayMethod

/**
 * Book of debts: debtor accounts and dated debt / payment entries.
 * Every write goes to the local store and is queued in the outbox for sync.
 */
class DebtRepository(
    private val local: DebtLocalDataSource,
    private val outbox: OutboxDataSource,
) {
    /**
     * The read methods delegate directly to the local source, so they reflect local writes whether
     * or not the outbox has been sent.
     */
    fun observeBalances(): Flow<List<DebtorBalance>> = local.observeBalances()

    fun observeEntries(debtorId: String): Flow<List<DebtEntry>> =
        local.observeEntries(debtorId)

    fun observeFlow(start: Instant, end: Instant): Flow<DebtFlow> =
        local.observeFlow(start, end)

    /**
     * One-shot counterpart of observeFlow over the same start and end range.
     */
    suspend fun flow(start: Instant, end: Instant): DebtFlow =
        local.flow(start, end)

    /**
     * Resolves the debtor by [debtorId] or, when it doesn't resolve, creates
     * a new one from [name]/[phone], then writes a DEBT entry dated [at].
     */
    suspend fun addDebt(
        debtorId: String?,
        name: String,
        phone: String,
        amount: Long,
        payMethod: PayMethod,
        note: String,
        refId: String = "",
        shiftId: String = "",
        at: Instant = ServerClock.now(),
    ): AppResult<Debtor> {
        // Zero or negative amounts are rejected before any debtor is resolved or created, so a bad
        // amount leaves no new debtor behind.
        if (amount <= 0) return AppResult.Error("bad_amount")
        // Null means debtorId did not resolve and name was blank. Any new or phone-updated debtor
        // has already been written and queued here, before its entry.
        val debtor = resolveDebtor(debtorId, name, phone, at)
            ?: return AppResult.Error("bad_name")
        // The debtor is written before this entry, so the entry's debtorId points to a stored
        // debtor.
        writeEntry(
            DebtEntry(
                id = newId(),
                debtorId = debtor.id,
                at = at,
                kind = DebtKind.DEBT,
                amount = amount,
                payMethod = payMethod,
                note = note.trim(),
                refId = refId,
                shiftId = shiftId,
            )
        )
        return AppResult.Success(debtor)
    }

    /** Records a payment that lowers the debtor's balance. */
    suspend fun addPayment(
        debtorId: String,
        amount: Long,
        payMethod: PayMethod,
        note: String = "",
        shiftId: String = "",
        at: Instant = ServerClock.now(),
    ): AppResult<Unit> {
        if (amount <= 0) return AppResult.Error("bad_amount")
        // This only checks that the debtor exists; unlike addDebt, a payment never creates a
        // debtor.
        local.debtor(debtorId) ?: return AppResult.Error("no_debtor")
        writeEntry(
            DebtEntry(
                id = newId(),
                debtorId = debtorId,
                at = at,
                kind = DebtKind.PAYMENT,
                amount = amount,
                payMethod = payMethod,
                note = note.trim(),
                shiftId = shiftId,
            )
        )
        return AppResult.Success(Unit)
    }

    suspend fun updateDebtor(id: String, name: String, phone: String): AppResult<Unit> {
        // Existence is checked before the name, so an unknown id reports no_debtor even when the
        // name is blank.
        val cur = local.debtor(id) ?: return AppResult.Error("no_debtor")
        if (name.isBlank()) return AppResult.Error("bad_name")
        // The copy keeps note, createdAt and createdBy from the stored record.
        writeDebtor(cur.copy(name = name.trim(), phone = phone.trim()))
        return AppResult.Success(Unit)
    }

    /** Removes one ledger entry and queues it for sync as deleted. */
    suspend fun deleteEntry(id: String): AppResult<Unit> {
        // Deleting a missing entry returns Success without queuing anything, so a repeated delete
        // is a no-op.
        val cur = local.entry(id) ?: return AppResult.Success(Unit)
        local.deleteEntry(id)
        enqueueEntry(cur, deleted = true)
        return AppResult.Success(Unit)
    }

    /** Removes a debtor with all its entries and queues them for sync as deleted. */
    suspend fun deleteDebtor(id: String): AppResult<Unit> {
        val cur = local.debtor(id) ?: return AppResult.Success(Unit)
        // Entries are read before local.deleteDebtor so they can still be queued as deleted
        // afterwards. They are enqueued ahead of the debtor itself.
        val entries = local.entriesOf(id)
        local.deleteDebtor(id)
        entries.forEach { enqueueEntry(it, deleted = true) }
        enqueueDebtor(cur, deleted = true)
        return AppResult.Success(Unit)
    }

    /** By [debtorId] if known; else creates a new debtor (null for a blank name).
     *  Updates the phone when the existing one was empty. */
    private suspend fun resolveDebtor(
        debtorId: String?, name: String, phone: String, at: Instant,
    ): Debtor? {
        // A null debtorId and an id not found locally are treated the same: a new debtor gets a
        // fresh id.
        val existing = debtorId?.let { local.debtor(it) }
        if (existing == null) {
            if (name.isBlank()) return null
            return Debtor(id = newId(), name = name.trim(), phone = phone.trim(), createdAt = at)
                .also { writeDebtor(it) }
        }
        val newPhone = phone.trim()
        // The phone only fills an empty slot. For example, stored "" with phone " 123 " becomes
        // "123", while a stored "555" stays "555" whatever is passed.
        if (newPhone.isEmpty() || existing.phone.isNotBlank()) return existing
        val updated = existing.copy(phone = newPhone)
        writeDebtor(updated)
        return updated
    }

    /**
     * The local upsert runs first, then the outbox enqueue; every debtor create and update follows
     * this order.
     */
    private suspend fun writeDebtor(d: Debtor) {
        local.upsertDebtor(d)
        enqueueDebtor(d, deleted = false)
    }

    private suspend fun writeEntry(e: DebtEntry) {
        local.upsertEntry(e)
        enqueueEntry(e, deleted = false)
    }

    private suspend fun enqueueDebtor(d: Debtor, deleted: Boolean) {
        // Blank text fields become null in the payload. createdAt is sent as whole epoch seconds,
        // which drops sub-second precision.
        val dto = DebtorDto(
            id = d.id,
            name = d.name,
            phone = d.phone.ifBlank { null },
            note = d.note.ifBlank { null },
            createdAt = d.createdAt.epochSeconds,
            deleted = deleted,
            createdBy = d.createdBy.ifBlank { null },
        )
        // The DTO's JSON is nested as a string in the payload's debt field. The enqueue time comes
        // from the device clock, not ServerClock.
        outbox.enqueue(
            "UPSERT_DEBTOR",
            encode(
                OutboxPayload(
                    debt = outboxJson.encodeToString(DebtorDto.serializer(), dto)
                )
            ),
            Clock.System.now().toEpochMilliseconds(),
        )
    }

    private suspend fun enqueueEntry(e: DebtEntry, deleted: Boolean) {
        // Enum fields are sent by their names, and at is truncated to epoch seconds.
        val dto = DebtEntryDto(
            id = e.id,
            debtorId = e.debtorId,
            at = e.at.epochSeconds,
            kind = e.kind.name,
            amount = e.amount,
            payMethod = e.payMethod.name,
            note = e.note.ifBlank { null },
            refId = e.refId.ifBlank { null },
            shiftId = e.shiftId.ifBlank { null },
            deleted = deleted,
            createdBy = e.createdBy.ifBlank { null },
        )
        // This uses the same envelope as debtors, tagged UPSERT_DEBT_ENTRY. Deletions use this
        // same tag with deleted set to true.
        outbox.enqueue(
            "UPSERT_DEBT_ENTRY",
            encode(
                OutboxPayload(
                    debt = outboxJson.encodeToString(DebtEntryDto.serializer(), dto)
                )
            ),
            Clock.System.now().toEpochMilliseconds(),
        )
    }
}
