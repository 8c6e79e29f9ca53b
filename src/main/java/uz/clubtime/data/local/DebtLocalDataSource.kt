/*
 * Keeps debts in the local database and exposes them only as domain models. Live queries become
 * Flows that re-emit on table changes, and one-shot reads and writes are suspend calls run on
 * Dispatchers.Default. Balance rows and per-method sums are turned into domain objects here. The
 * private List.toFlow helper builds the given/repaid split for the live query, the one-shot query
 * and the in-memory rows alike. Debtor deletions always remove the debtor's entries first, inside
 * one transaction.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import uz.clubtime.db.DebtEntryEntity
import uz.clubtime.db.SumByKindMethod
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.DebtEntry
import uz.clubtime.domain.model.DebtFlow
import uz.clubtime.domain.model.Debtor
import uz.clubtime.domain.model.DebtorBalance
import uz.clubtime.domain.model.PayMethod

/**
 * Хранилище долгов поверх SQLDelight. Наружу — только доменные модели.
 */
class DebtLocalDataSource(private val db: TimeClubDb) {
    /**
     * These getters read the query objects from db on every access rather than caching them.
     */
    private val debtors get() = db.debtorEntityQueries
    private val entries get() = db.debtEntryEntityQueries

    fun observeBalances(): Flow<List<DebtorBalance>> =
        debtors.selectWithBalance().asFlow().mapToList(Dispatchers.Default).map { rows ->
            rows
                .map {
                    // Each row's balance is narrowed to Long and lastTs is read as epoch seconds.
                    // Sorting by balance descending puts the largest balance first, so balances
                    // 500, -100 and 2000 come out as 2000, 500, -100.
                    DebtorBalance(
                        it.toDebtorModel(),
                        it.balance.toLong(),
                        Instant.fromEpochSeconds(it.lastTs),
                    )
                }
                .sortedByDescending { it.balance }
        }

    fun observeEntries(debtorId: String): Flow<List<DebtEntry>> =
        entries.byDebtor(debtorId).asFlow().mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toDomain() } }

    /** Выдано и возвращено (PAYMENT) за период по способу оплаты. */
    fun observeFlow(start: Instant, end: Instant): Flow<DebtFlow> =
        entries.sumByKindMethod(start.epochSeconds, end.epochSeconds).asFlow()
            .mapToList(Dispatchers.Default)
            .map { it.toFlow() }

    /** Разовый срез выданного/возвращённого по способам оплаты за период. */
    suspend fun flow(start: Instant, end: Instant): DebtFlow = withContext(Dispatchers.Default) {
        // The period is passed as epoch seconds, so sub-second precision of start and end is
        // dropped. The query runs once and returns a snapshot, unlike observeFlow.
        entries.sumByKindMethod(start.epochSeconds, end.epochSeconds).executeAsList().toFlow()
    }

    /** The same split as [flow], over entry rows already loaded. */
    internal fun toFlow(rows: List<DebtEntryEntity>): DebtFlow =
        rows.groupBy { it.kind to it.payMethod }.map { (k, v) -> SumByKindMethod(k.first, k.second, v.sumOf { it.amount }) }.toFlow()

    // Неизвестный способ оплаты считается наличными.
    private fun List<SumByKindMethod>.toFlow(): DebtFlow {
        val given = mutableMapOf<PayMethod, Long>()
        val repaid = mutableMapOf<PayMethod, Long>()
        for (r in this) {
            // valueOf throws for a name that is not a PayMethod constant, and runCatching turns
            // that into the fallback.
            val m = runCatching { PayMethod.valueOf(r.payMethod) }.getOrDefault(PayMethod.CASH)
            // A null sum counts as zero.
            val amount = r.total ?: 0
            // Any kind other than "PAYMENT" is counted as given. For example, rows (PAYMENT, CARD,
            // 300) and (another kind, CARD, 500) give given[CARD] = 500 and repaid[CARD] = 300.
            if (r.kind == "PAYMENT") repaid[m] = (repaid[m] ?: 0) + amount
            else given[m] = (given[m] ?: 0) + amount
        }
        // A method that never appears is missing from the map rather than mapped to zero.
        return DebtFlow(given, repaid)
    }

    suspend fun debtor(id: String): Debtor? = withContext(Dispatchers.Default) {
        // Returns null when no debtor has this id.
        debtors.byId(id).executeAsOneOrNull()?.toDomain()
    }

    suspend fun entry(id: String): DebtEntry? = withContext(Dispatchers.Default) {
        entries.byId(id).executeAsOneOrNull()?.toDomain()
    }

    suspend fun entriesOf(debtorId: String): List<DebtEntry> = withContext(Dispatchers.Default) {
        entries.byDebtor(debtorId).executeAsList().map { it.toDomain() }
    }

    suspend fun upsertDebtor(d: Debtor) = withContext(Dispatchers.Default) {
        debtors.upsert(d.id, d.name, d.phone, d.note, d.createdAt.epochSeconds, d.createdBy)
    }

    suspend fun upsertEntry(e: DebtEntry) = withContext(Dispatchers.Default) {
        entries.upsert(
            e.id, e.debtorId, e.at.epochSeconds, e.kind.name, e.amount, e.payMethod.name,
            e.note, e.refId, e.shiftId, e.createdBy,
        )
    }

    suspend fun deleteEntry(id: String) = withContext(Dispatchers.Default) {
        entries.deleteById(id)
    }

    suspend fun deleteDebtor(id: String) = withContext(Dispatchers.Default) {
        // Both deletes commit together or not at all, so no entries are left without their debtor.
        db.transaction {
            entries.deleteByDebtor(id) // операции удаляем каскадно локально
            debtors.deleteById(id)
        }
    }

    /** Зеркалим в кеш строки и удаления, которые прислал сервер. */
    suspend fun applyFromServer(
        debtorRows: List<Debtor>,
        deadDebtors: List<String>,
        entryRows: List<DebtEntry>,
        deadEntries: List<String>,
    ) = withContext(Dispatchers.Default) {
        // Upserts run before deletions. A row that is both sent and listed as dead therefore ends
        // up deleted.
        db.transaction {
            debtorRows.forEach {
                debtors.upsert(it.id, it.name, it.phone, it.note, it.createdAt.epochSeconds, it.createdBy)
            }
            entryRows.forEach {
                entries.upsert(
                    it.id, it.debtorId, it.at.epochSeconds, it.kind.name, it.amount,
                    it.payMethod.name, it.note, it.refId, it.shiftId, it.createdBy,
                )
            }
            deadEntries.forEach { entries.deleteById(it) }
            // A debtor deleted on the server loses its entries too, matching deleteDebtor.
            deadDebtors.forEach { id ->
                entries.deleteByDebtor(id); debtors.deleteById(id)
            }
        }
    }
}
