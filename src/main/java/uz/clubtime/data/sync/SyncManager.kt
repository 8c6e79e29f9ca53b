/*
 * Keeps the local database and the backend in step for the signed-in club. Triggers from the
 * outbox count, connectivity and a fixed poll all end in syncNow. syncNow holds a mutex while it
 * pushes queued ops, sends live session snapshots when this device is the controller, and pulls
 * the server's rows into the local data sources. Whether the outbox is empty decides if the pull
 * may prune rows the server lacks, so local edits are not lost before they are sent. wipe takes
 * the same mutex, so a club switch cannot interleave with a running sync.
 */
package uz.clubtime.data.sync

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.CategoryLocalDataSource
import uz.clubtime.data.local.DebtLocalDataSource
import uz.clubtime.data.local.ExpenseLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.RejectedOpDataSource
import uz.clubtime.data.local.RentalItemLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.mapper.toDomain
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.StationDto
import uz.clubtime.data.remote.dto.SyncOpDto
import uz.clubtime.data.remote.dto.SyncPullDto
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeDef
import uz.clubtime.domain.model.TariffRule
import uz.clubtime.domain.usecase.ComputeBillUseCase

/**
 * Sends the outbox to the backend and mirrors the server's state into the local db.
 * Push: queued ops in order; an op the server refuses moves to the rejected list. The controller
 * then sends the live session of each running station. Pull: everything the server holds for the
 * club, applied per table; rows the server no longer has are pruned while nothing is queued.
 */
class SyncManager(
    private val api: TimeClubApi,
    private val db: TimeClubDb,
    private val outbox: OutboxDataSource,
    private val rejected: RejectedOpDataSource,
    private val status: SyncStatus,
    private val control: ControlManager,
    private val prefs: AppPreferences,
    private val tokens: TokenStore,
    private val aliases: IdAliasStore,
    private val connectivity: ConnectivityMonitor,
    private val stations: StationLocalDataSource,
    private val types: StationTypeLocalDataSource,
    private val products: ProductLocalDataSource,
    private val categories: CategoryLocalDataSource,
    private val sales: SaleLocalDataSource,
    private val sessionLogs: SessionLogLocalDataSource,
    private val expenses: ExpenseLocalDataSource,
    private val debts: DebtLocalDataSource,
    private val shifts: WorkShiftLocalDataSource,
    private val rentalItems: RentalItemLocalDataSource,
) {
    /**
     * Serialises syncNow and wipe, so a poll, a connectivity trigger and a manual retry never push
     * or pull at the same time.
     */
    private val mutex = Mutex()
    /**
     * Jobs launched by start; a non-empty list marks the manager as started, and stop empties it
     * again.
     */
    private val jobs = mutableListOf<Job>()
    /**
     * Computes the current bill of a running session for the snapshot sent in pushOps.
     */
    private val bill = ComputeBillUseCase()

    /**
     * Syncs one second after the outbox fills, whenever the machine comes online, and every
     * [POLL_MS] so an observer sees the controller's changes.
     */
    fun start(scope: CoroutineScope, reservations: ReservationRepository? = null) {
        // A second call while started would duplicate every trigger, so it returns without
        // launching anything.
        if (jobs.isNotEmpty()) return
        // The pending-count flow drives the outbox-fill sync; the collector gets the scope and
        // this manager.
        jobs += scope.launch { PendingMapFlow(outbox.observeCount()).collect(SyncPendingCollector(scope, this@SyncManager)) }
        val online = SyncStartOnlineHandler(scope, this)
        // Each connectivity emission goes to the online handler, which decides whether to sync.
        jobs += scope.launch { connectivity.observe().collect { online(it) } }
        jobs += scope.launch {
            // runCatching keeps one failed round from ending the loop. Cancellation still stops
            // it: delay throws it outside runCatching, and if it lands inside syncNow, isActive
            // turns false.
            while (isActive) {
                delay(POLL_MS)
                runCatching { syncNow() }
            }
        }
        reservations?.start()
    }

    /**
     * Cancels every trigger and empties the list, so a later start can launch them again.
     */
    fun stop() {
        jobs.forEach { it.cancel() }
        jobs.clear()
    }

    /**
     * Push then pull. Does nothing while signed out. A revoked session clears the token; a plan
     * that no longer allows writing (402) is signalled through [SyncStatus].
     */
    suspend fun syncNow() {
        // Without a token the round is skipped silently, and the syncing flag is never touched.
        if (tokens.current() == null) return
        // The lock is held for the whole round; a caller arriving meanwhile waits, then runs its
        // own full round.
        mutex.withLock {
            status.setSyncing(true)
            try {
                push()
                pull()
                // The time is stamped only after both push and pull finish; any exception skips
                // lastSyncAt and markSynced.
                val now = Clock.System.now().toEpochMilliseconds()
                prefs.lastSyncAt = now
                status.markSynced(now)
            } catch (e: ClientRequestException) {
                // The body is read once here and used by both status branches.
                val detail = serverDetail(e.response.bodyAsText())
                when (e.response.status.value) {
                    401 -> {
                        // Only a revoked session drops the token. Any other 401 keeps it but still
                        // raises ReauthNeeded to the caller.
                        if (detail == SESSION_REVOKED) tokens.clear()
                        throw ReauthNeeded()
                    }
                    // 402 is not rethrown: the round ends without marking a sync, and finally
                    // still resets the syncing flag.
                    402 -> status.notifySubscriptionBlocked()
                    else -> throw e
                }
            } finally {
                // Runs on every exit, including ReauthNeeded and rethrown errors, so the syncing
                // state never sticks.
                status.setSyncing(false)
            }
        }
    }

    /** Another device took the lock: the ops stay queued, this device turns observer. */
    private suspend fun push() = try {
        pushOps()
    } catch (e: ClientRequestException) {
        // A 409 with CONTROL_LOST stops pushOps part-way. Batches already answered stay removed
        // from the outbox, and snapshots are skipped. syncNow then still goes on to pull.
        if (e.response.status.value != 409 || serverDetail(e.response.bodyAsText()) != CONTROL_LOST) throw e
        control.lost()
    }

    private suspend fun pushOps() {
        // The queue is read once; ops enqueued during the push wait for the next round.
        val ops = outbox.all()
        if (ops.isNotEmpty()) {
            var done = 0
            status.setProgress(0, ops.size)
            // With BATCH 100, 250 queued ops go out as requests of 100, 100 and 50, and progress
            // reads 100/250, 200/250 and 250/250.
            for (batch in ops.chunked(BATCH)) {
                // Results are matched by op id, so their order in the answer does not matter.
                val answer = api.pushOps(batch.map { SyncOpDto(it.id, it.type, it.payload, it.createdAt, it.uid) })
                val results = answer.results.associateBy { it.id }
                for (op in batch) {
                    // An op the server did not answer stays queued for the next round.
                    val r = results[op.id]
                    if (r == null) {
                        outbox.bumpAttempts(op.id)
                        continue
                    }
                    // A refused op is copied to the rejected list with its original time and uid.
                    // It carries the server's error text, or "rejected" when there is none, and
                    // then leaves the outbox like an accepted op.
                    if (!r.ok) {
                        rejected.add(op.type, op.payload, op.createdAt, Clock.System.now().toEpochMilliseconds(),
                            r.error ?: "rejected", null, op.uid)
                    }
                    outbox.delete(op.id)
                }
                // Unanswered ops count toward progress even though they stay queued.
                done += batch.size
                status.setProgress(done, ops.size)
            }
        }
        // Only the controller sends live sessions; this step also runs when the outbox was empty.
        if (!control.state.value.isController) return
        // One server-aligned instant prices every station in this pass.
        val now = ServerClock.now()
        for (st in stations.getAll()) {
            val s = st.session ?: continue
            // A failed snapshot does not stop the other stations or the pull. Cancellation is
            // rethrown so the coroutine still stops.
            runCatching { api.putSessionSnapshot(st.id, st.toSnapshot(bill(st, s, now))) }
                .onFailure { if (it is CancellationException) throw it }
        }
    }

    private suspend fun pull() {
        val dto = api.pull()
        // Control is applied first, so applyStations and the shift rule below read the updated
        // controller flag.
        dto.control?.let(control::apply)
        // Rows are pruned only when nothing local is still waiting to be sent.
        val quiet = outbox.count() == 0L
        applyStations(dto, quiet)
        val remoteTypes = dto.stationTypes.map { it.toDef() }
        remoteTypes.forEach { types.upsert(it) }
        // Station types are pruned by name, categories by id.
        if (quiet) staleKeys(remoteTypes, types.getAll()) { it.name }.forEach { types.delete(it) }
        // When quiet, the product table is replaced wholesale. Otherwise products are only
        // upserted, so local ones survive until their ops are sent.
        if (quiet) products.replaceAll(dto.products.map { it.toDomain() })
        else dto.products.forEach { products.upsert(it.toDomain()) }
        val remoteCats = dto.categories.map { it.toDomain() }
        remoteCats.forEach { categories.upsert(it) }
        if (quiet) staleKeys(remoteCats, categories.getAll()) { it.id }.forEach { categories.delete(it) }
        // Sales, session logs and shifts are merged, never pruned here.
        sales.upsertFromServer(dto.sales.map { it.toDomain() })
        sessionLogs.upsertFromServer(dto.sessionLogs.map { it.toDomain() })
        // Expenses flagged deleted on the server are removed locally; the rest are upserted.
        expenses.upsertFromServer(dto.expenses.filterNot { it.deleted }.map { it.toDomain() })
        dto.expenses.filter { it.deleted }.forEach { expenses.delete(it.id) }
        // Debtors and debt entries go in one call, as live rows plus ids to delete. Entries whose
        // mapping returns null are dropped.
        debts.applyFromServer(
            dto.debtors.filterNot { it.deleted }.map { it.toDomain() }, dto.debtors.filter { it.deleted }.map { it.id },
            dto.debtEntries.filterNot { it.deleted }.mapNotNull { it.toDomain() }, dto.debtEntries.filter { it.deleted }.map { it.id },
        )
        shifts.upsertFromServer(dto.shifts.map { it.toDomain() })
        // Rental items are replaced whether or not the outbox is quiet; items whose mapping
        // returns null are left out.
        rentalItems.replaceAll(dto.rentalItems.mapNotNull { it.toDomain() })
        // An observer follows the controller's shift; so does a device that has just changed club.
        if (!control.state.value.isController || status.adoptShift) {
            // A missing server shift start is stored as 0L, and adoptShift is cleared after one
            // use.
            prefs.workShiftStartedAt = dto.shiftStartedAt ?: 0L
            status.adoptShift = false
        }
        status.notifyPulled()
    }

    /**
     * Station meta always follows the server. The live session follows it on an observer, for a
     * row this device lacks, and for a quiet row it can adopt; otherwise the local session stays.
     */
    private suspend fun applyStations(dto: SyncPullDto, quiet: Boolean) {
        // Read after control was applied from this pull.
        val observer = !control.state.value.isController
        val local = stations.getAll().associateBy { it.id }
        for (row in dto.stations) {
            val mine = local[row.id]
            // The server session paired with its state, or null when the row has no snapshot.
            val server = row.snapshot?.toSession(row.id)
            // adoptPending is always false here. snapshotFresh needs a server session that started
            // later than the local one. foreignOpenSession can veto adoption, based on both uids
            // and quiet.
            val adopting = adoptQuietRow(
                adoptPending = false, quiet = quiet, hasLocalSession = mine?.session != null,
                snapshotFresh = server != null && mine?.session != null && server.first.startedAt > mine.session.startedAt,
            ) && !foreignOpenSession(mine?.session?.uid, server?.first?.uid, quiet)
            // Meta is merged onto the local row, so the local session is carried along unless it
            // is replaced below.
            val meta = row.toStation(mine)
            val next = if (applyServerSession(observer, mine != null, adopting)) {
                // Taking the server side when there is no snapshot clears the session and sets the
                // state to FREE.
                meta.copy(session = server?.first, state = server?.second ?: SessionState.FREE)
            } else meta
            stations.upsert(next)
        }
        // Every server station was upserted above; local stations missing from the server are
        // deleted only when quiet.
        if (quiet) {
            staleKeys(dto.stations.map { it.id }, local.keys.toList()) { it }.forEach { stations.delete(it) }
        }
    }

    /**
     * Server values win, and null falls back to the local row, then to defaults. A type string
     * matching no StationType name keeps the local type, or BILLIARD for a new row. rateVip and
     * tuyaDeviceId are copied even when null. Tariff JSON that is absent or fails to decode keeps
     * the local tariffs.
     */
    private fun StationDto.toStation(mine: Station?): Station = (mine ?: Station(
        id = id, name = name, type = StationType.BILLIARD, rateHourly = 0,
    )).copy(
        name = name,
        type = type?.let { t -> StationType.entries.firstOrNull { it.name == t } } ?: mine?.type ?: StationType.BILLIARD,
        rateHourly = rateHourly ?: mine?.rateHourly ?: 0,
        rateVip = rateVip,
        category = category.orEmpty(),
        categoryId = categoryId.orEmpty(),
        tuyaDeviceId = tuyaDeviceId,
        tariffs = tariffs?.let { runCatching { outboxJson.decodeFromString(ListSerializer(TariffRule.serializer()), it) }.getOrNull() }
            ?: mine?.tariffs.orEmpty(),
    )

    /**
     * Unlike stations, an unknown kind goes straight to BILLIARD. A missing id takes the name, so
     * a type named "VIP" with no id gets the id "VIP".
     */
    private fun uz.clubtime.data.remote.dto.StationTypeDto.toDef() = StationTypeDef(
        name = name,
        type = kind?.let { k -> StationType.entries.firstOrNull { it.name == k } } ?: StationType.BILLIARD,
        rateHourly = rateHourly ?: 0,
        sort = sort ?: 0,
        id = id ?: name,
        designId = designId.orEmpty(),
    )

    /** Drops every club-bound row, the queue and the aliases (club switch). */
    suspend fun wipe() {
        mutex.withLock {
            // One transaction: either every table is emptied or none is.
            db.transaction {
                db.pendingOpQueries.clearAll()
                db.rejectedOpQueries.clearAll()
                db.stationEntityQueries.clearAll()
                db.stationTypeEntityQueries.clearAll()
                db.productEntityQueries.clearAll()
                db.barCategoryEntityQueries.clearAll()
                db.saleEntityQueries.clearAll()
                db.sessionLogEntityQueries.clearAll()
                db.expenseEntityQueries.clearAll()
                db.debtEntryEntityQueries.clearAll()
                db.debtorEntityQueries.clearAll()
                db.workShiftEntityQueries.clearAll()
                db.rentalItemEntityQueries.clearAll()
                db.stockBatchEntityQueries.clearAll()
            }
            // Reset after the transaction, still under the mutex.
            aliases.clear()
            prefs.lastSyncAt = 0L
        }
    }

    /** Puts a rejected op back in the queue (same uid and time) and syncs. */
    suspend fun retryRejected(id: Long) {
        // An unknown id returns without queuing anything or syncing.
        val op = rejected.all().firstOrNull { it.id == id } ?: return
        // A blank uid gets a fresh id. The op is queued before it is deleted, so it is never
        // missing from both lists.
        outbox.enqueue(op.type, op.payload, op.createdAt, op.uid.ifBlank { uz.clubtime.core.util.newId() })
        rejected.delete(id)
        // Sync errors are swallowed, and the op stays queued for a later round; cancellation is
        // rethrown.
        runCatching { syncNow() }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun discardRejected(id: Long) = rejected.delete(id)

    /** Re-queues every rejected op, oldest first, then syncs once. */
    suspend fun retryAllRejected() {
        // Every row is re-queued before the single sync, so they go out together in batches.
        rejected.all().sortedWith(RetryAllRejectedComparator()).forEach { op ->
            outbox.enqueue(op.type, op.payload, op.createdAt, op.uid.ifBlank { uz.clubtime.core.util.newId() })
            rejected.delete(op.id)
        }
        runCatching { syncNow() }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun discardAllRejected() = rejected.clear()

    private companion object {
        // Ops per push request.
        const val BATCH = 100
        // Poll period: 60 seconds.
        const val POLL_MS = 60_000L
    }
}
