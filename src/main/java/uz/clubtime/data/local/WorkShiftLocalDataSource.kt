package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import uz.clubtime.db.TimeClubDb
import uz.clubtime.db.WorkShiftEntity
import uz.clubtime.domain.model.WorkShift

class WorkShiftLocalDataSource(private val db: TimeClubDb) {

    /**
     * This is a getter, so db.workShiftEntityQueries is read again on each access instead of being
     * held in a field.
     */
    private val q get() = db.workShiftEntityQueries

    /**
     * Each change notification re-runs selectAll and emits a fresh, fully mapped list.
     */
    fun observe(): Flow<List<WorkShift>> =
        q.selectAll().asFlow().mapToList(Dispatchers.Default).map { rows -> rows.map(WorkShiftEntity::toDomain) }

    /**
     * Maps rows the same way as observe; limit goes unchanged to selectRecent.
     */
    fun observeRecent(limit: Long): Flow<List<WorkShift>> =
        q.selectRecent(limit).asFlow().mapToList(Dispatchers.Default).map { rows -> rows.map(WorkShiftEntity::toDomain) }

    /**
     * Instants are stored as epochSeconds, so any sub-second part is lost on a round trip. The
     * sessions count is widened to Long to fit the column.
     */
    suspend fun upsert(shift: WorkShift): Unit = withContext(Dispatchers.Default) {
        q.upsert(
            id = shift.id,
            startedAt = shift.startedAt.epochSeconds,
            endedAt = shift.endedAt.epochSeconds,
            gameTotal = shift.gameTotal,
            barTotal = shift.barTotal,
            total = shift.total,
            sessions = shift.sessions.toLong(),
            cash = shift.cash,
            card = shift.card,
            transfer = shift.transfer,
            expenseTotal = shift.expenseTotal,
            expenseCash = shift.expenseCash,
            expenseCard = shift.expenseCard,
            expenseTransfer = shift.expenseTransfer,
            rentalTotal = shift.rentalTotal,
            debtGivenCash = shift.debtGivenCash,
            debtGivenCashless = shift.debtGivenCashless,
            debtRepaidCash = shift.debtRepaidCash,
            debtRepaidCashless = shift.debtRepaidCashless,
        )
        // The explicit Unit makes the block return Unit, whatever q.upsert itself returns.
        Unit
    }

    suspend fun upsertFromServer(rows: List<WorkShift>): Unit = withContext(Dispatchers.Default) {
        // All rows are written in one transaction, so an exception from any upsert rolls back the
        // whole batch. An empty list commits nothing.
        db.transaction {
            // The field mapping here must stay in step with the single-shift upsert above.
            rows.forEach { s ->
                q.upsert(
                    id = s.id,
                    startedAt = s.startedAt.epochSeconds,
                    endedAt = s.endedAt.epochSeconds,
                    gameTotal = s.gameTotal,
                    barTotal = s.barTotal,
                    total = s.total,
                    sessions = s.sessions.toLong(),
                    cash = s.cash,
                    card = s.card,
                    transfer = s.transfer,
                    expenseTotal = s.expenseTotal,
                    expenseCash = s.expenseCash,
                    expenseCard = s.expenseCard,
                    expenseTransfer = s.expenseTransfer,
                    rentalTotal = s.rentalTotal,
                    debtGivenCash = s.debtGivenCash,
                    debtGivenCashless = s.debtGivenCashless,
                    debtRepaidCash = s.debtRepaidCash,
                    debtRepaidCashless = s.debtRepaidCashless,
                )
            }
        }
    }
}
