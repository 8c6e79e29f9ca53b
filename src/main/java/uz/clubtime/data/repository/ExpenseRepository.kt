/*
 * Keeps expenses in the local store and mirrors each change into the sync outbox. Queries pass
 * straight to the local source. Add, update and delete first write or remove the local row and
 * then hand the expense to the private enqueue step, which turns it into a transfer object and
 * queues it with a millisecond timestamp. A delete goes through that same queued operation, with a
 * deleted flag set to true.
 */
package uz.clubtime.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.ExpenseLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.remote.dto.ExpenseDto
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.encode
import uz.clubtime.data.sync.outboxJson
import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod

/** Expense store. Reads come from the local source; every write is also queued in the outbox as UPSERT_EXPENSE. */
class ExpenseRepository(
    private val local: ExpenseLocalDataSource,
    private val outbox: OutboxDataSource,
) {
    fun observeAll(): Flow<List<Expense>> = local.observe()
    fun observeRange(start: Instant, end: Instant): Flow<List<Expense>> = local.observeRange(start, end)
    suspend fun page(limit: Long, offset: Long): List<Expense> = local.page(limit, offset)
    suspend fun byMethod(start: Instant, end: Instant): Map<PayMethod, Long> = local.byMethod(start, end)
    suspend fun byCategory(start: Instant, end: Instant): Map<ExpenseCategory, Long> = local.byCategory(start, end)
    suspend fun total(start: Instant, end: Instant): Long = local.total(start, end)

    suspend fun add(
        amount: Long,
        category: ExpenseCategory,
        payMethod: PayMethod,
        note: String,
        at: Instant,
        shiftId: String = "",
    ): AppResult<Expense> {
        // Zero and negative amounts are rejected before anything is stored, so amount 0 returns
        // bad_amount and leaves no local row and no outbox entry.
        if (amount <= 0) return AppResult.Error("bad_amount")
        val expense = Expense(newId(), at, amount, category, payMethod, note.trim(), shiftId)
        local.upsert(expense)
        enqueue(expense, deleted = false)
        return AppResult.Success(expense)
    }

    suspend fun update(e: Expense): AppResult<Unit> {
        if (e.amount <= 0) return AppResult.Error("bad_amount")
        local.upsert(e)
        enqueue(e, deleted = false)
        return AppResult.Success(Unit)
    }

    suspend fun delete(id: String): AppResult<Unit> {
        // Deleting an unknown id succeeds without doing anything. The stored copy is read first
        // because the outbox entry carries the full expense with deleted set to true.
        val existing = local.get(id) ?: return AppResult.Success(Unit)
        local.delete(id)
        enqueue(existing, deleted = true)
        return AppResult.Success(Unit)
    }

    private suspend fun enqueue(e: Expense, deleted: Boolean) {
        // The instant is sent as epoch seconds and the enums by their names. A blank shiftId or
        // createdBy is sent as null rather than as an empty string.
        val dto = ExpenseDto(
            id = e.id, at = e.at.epochSeconds, amount = e.amount,
            category = e.category.name, payMethod = e.payMethod.name, note = e.note,
            shiftId = e.shiftId.ifBlank { null }, deleted = deleted,
            createdBy = e.createdBy.ifBlank { null },
        )
        // The DTO is serialized to JSON and nested as expenseJson, and then the whole payload is
        // encoded again for the outbox.
        outbox.enqueue(
            type = "UPSERT_EXPENSE",
            payload = encode(OutboxPayload(expenseJson = outboxJson.encodeToString(ExpenseDto.serializer(), dto))),
            now = Clock.System.now().toEpochMilliseconds(),
        )
    }
}
