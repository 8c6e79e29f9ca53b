/*
 * Stores sales in the local SQLDelight database, turns them into domain objects and report
 * aggregates, and queues each sale made through record for the server. Callers either observe
 * flows, which re-run their queries whenever the sale table changes, or call suspend functions,
 * which do the database work on Dispatchers.Default. Rows from the server go in through
 * upsertFromServer and are not sent back to the outbox. Shift totals are handed to
 * computeShiftSummary through the internal query handle.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.data.remote.dto.SaleDto
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.encode
import uz.clubtime.data.sync.outboxJson
import uz.clubtime.db.SaleEntity
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Sale
import uz.clubtime.domain.model.SaleKind

/**
 * Holds no state of its own: sales live in db, and sales created through record are also queued in
 * outbox.
 */
class SaleLocalDataSource(
    private val db: TimeClubDb,
    private val outbox: OutboxDataSource,
) {
    /**
     * Internal so that computeShiftSummary, an extension in the same package, can run the sale
     * queries.
     */
    internal val q get() = db.saleEntityQueries

    fun observe(): Flow<List<Sale>> =
        q.selectAll().asFlow().mapToList(Dispatchers.Default).map { rows -> rows.map { it.toDomain() } }

    /** Bar-only sales im Zeitraum [start, endExclusive), höchstens [limit] Stück. */
    fun observeBarBetween(start: Instant, endExclusive: Instant, limit: Long): Flow<List<Sale>> =
        q.selectBarBetween(start.epochSeconds, endExclusive.epochSeconds, limit)
            .asFlow().mapToList(Dispatchers.Default).map { r -> r.map { it.toDomain() } }

    /**
     * Aggregiert den ganzen [start, end)-Zeitraum im SQL statt alle Rows ins RAM zu ziehen.
     */
    fun observeReport(start: Instant, endExclusive: Instant, prevStart: Instant): Flow<SalesAggregate> =
        q.reportSumByKind(start.epochSeconds, endExclusive.epochSeconds)
            .asFlow()
            .map {
                // The rows emitted by reportSumByKind are ignored here. The query only serves as a
                // change signal, after which the whole aggregate is rebuilt from fresh queries,
                // and flowOn keeps that work on Dispatchers.Default.
                buildAggregate(start, endExclusive, prevStart)
            }
            .flowOn(Dispatchers.Default)

    /**
     * Most report queries get the half-open range [s, e) of epoch seconds. Absent kinds and null
     * sums become zero, so an empty period yields an aggregate of zeros rather than nulls.
     */
    internal fun buildAggregate(start: Instant, endExclusive: Instant, prevStart: Instant): SalesAggregate {
        val s = start.epochSeconds
        val e = endExclusive.epochSeconds
        val kinds = q.reportSumByKind(s, e).executeAsList()
        val game = kinds.find { it.kind == "GAME" }
        val bar = kinds.find { it.kind == "BAR" }
        val rent = kinds.find { it.kind == "RENT" }
        val hourly = LongArray(24)
        q.reportHourly(s, e).executeAsList().forEach {
            val h = it.hour.toInt()
            // Hours outside 0..23 are dropped, so an odd hour value cannot index past the 24
            // slots.
            if (h in 0..23) hourly[h] = it.amount ?: 0L
        }
        val byStation = q.reportGameByStation(s, e).executeAsList().map {
            StationAgg(
                refId = it.refId,
                name = it.name,
                category = it.stationCategory,
                count = it.cnt.toInt(),
                amount = it.amount ?: 0L,
            )
        }
        // Keyed by station name; if two rows share a name, associate keeps the later one.
        val barByStation = q.reportBarByStation(s, e).executeAsList()
            .associate { it.name to (it.amount ?: 0L) }
        val byProduct = q.reportBarByProduct(s, e).executeAsList().map {
            ProductAgg(
                refId = it.refId,
                name = it.productName,
                qty = (it.qty ?: 0L).toInt(),
                amount = it.amount ?: 0L,
                cost = it.cost ?: 0L,
            )
        }
        // Grouped by refId, so each product's slice rows can be looked up together.
        val slices = q.reportBarSlices(s, e).executeAsList()
            .groupBy { it.refId }
            .mapValues { (_, rows) ->
                rows.map {
                    SliceAgg(
                        qty = (it.qty ?: 0L).toInt(),
                        unit = it.unit,
                        amount = it.amount ?: 0L,
                        cost = it.cost ?: 0L,
                    )
                }
            }
        // shiftByPay erwartet ein inklusives Ende
        val byMethod = q.shiftByPay(s, e - 1).executeAsList()
            .associate { (it.payMethod ?: "") to (it.amount ?: 0L) }
        // With endExclusive at second 3600, shiftByPay gets 3599, which covers the same span as
        // [s, e). Sales with a null pay method are keyed under an unrecognised name, which
        // paySplit adds to cash.
        val split = paySplit(byMethod)
        // prevTotal sums the range from prevStart up to s, the start of this period.
        return SalesAggregate(
            gameAmount = game?.amount ?: 0L,
            gameCount = (game?.cnt ?: 0L).toInt(),
            barAmount = bar?.amount ?: 0L,
            barQty = (bar?.qty ?: 0L).toInt(),
            barCost = bar?.cost ?: 0L,
            barWalkIn = q.reportBarWalkIn(s, e).executeAsOne(),
            hourly = hourly,
            gameByStation = byStation,
            barByStationName = barByStation,
            barByProduct = byProduct,
            barSlices = slices,
            prevTotal = q.reportTotal(prevStart.epochSeconds, s).executeAsOne(),
            cash = split.cash,
            card = split.card,
            transfer = split.transfer,
            rentAmount = rent?.amount ?: 0L,
            rentQty = (rent?.qty ?: 0L).toInt(),
        )
    }

    /**
     * The row is written first, and the CREATE_SALE outbox entry is queued only afterwards, so a
     * failing insert queues nothing. The outbox stamp is in milliseconds, while the sale row
     * stores seconds.
     */
    suspend fun record(sale: Sale) {
        withContext(Dispatchers.Default) {
            q.insertSale(
                id = sale.id, ts = sale.ts.epochSeconds, kind = sale.kind.name,
                refId = sale.refId, name = sale.name, amount = sale.amount, qty = sale.qty.toLong(),
                cost = sale.cost, payMethod = sale.payMethod?.name, receiptId = sale.receiptId,
                productName = sale.productName, stationCategory = sale.stationCategory,
            )
        }
        val payload = outboxJson.encodeToString(SaleDto.serializer(), sale.toDto())
        outbox.enqueue("CREATE_SALE", OutboxPayload(sale = payload).encode(), Clock.System.now().toEpochMilliseconds())
    }

    /**
     * All rows go in one transaction, so a failure part-way writes none of the batch. Unlike
     * record, nothing is enqueued.
     */
    suspend fun upsertFromServer(rows: List<Sale>) {
        withContext(Dispatchers.Default) {
            db.transaction {
                rows.forEach { s ->
                    q.upsertSale(
                        id = s.id, ts = s.ts.epochSeconds, kind = s.kind.name,
                        refId = s.refId, name = s.name, amount = s.amount, qty = s.qty.toLong(),
                        cost = s.cost, payMethod = s.payMethod?.name, receiptId = s.receiptId,
                        productName = s.productName, stationCategory = s.stationCategory,
                    )
                }
            }
        }
    }

    suspend fun shiftSummary(start: Instant, end: Instant): ShiftSummary =
        withContext(Dispatchers.Default) {
            // The end is passed unchanged here, so it counts as inclusive, unlike observeReport.
            // The totals per kind and method come from computeShiftSummary, so the closed shift
            // carries its times and totals, not only the payment split.
            computeShiftSummary(start, end)
        }

    /** Remappt refId der Verkäufe von [oldId] auf [newId]. */
    suspend fun remapRef(oldId: String, newId: String) {
        // The query takes the new id before the old one.
        withContext(Dispatchers.Default) { q.remapRefId(newId, oldId) }
    }

    /**
     * Only the sale queries are used; the outbox is not called here.
     */
    suspend fun clearAll() {
        withContext(Dispatchers.Default) { q.clearAll() }
    }
}

/** Unknown kinds fall back to BAR; unknown pay methods become null. */
internal fun SaleEntity.toDomain() = Sale(
    id = id, ts = Instant.fromEpochSeconds(ts),
    kind = runCatching { SaleKind.valueOf(kind) }.getOrDefault(SaleKind.BAR),
    refId = refId, name = name, amount = amount, qty = qty.toInt(), cost = cost,
    payMethod = payMethod?.let { runCatching { PayMethod.valueOf(it) }.getOrNull() },
    receiptId = receiptId,
    productName = productName,
    stationCategory = stationCategory,
)

/** Amounts under unrecognised pay methods are counted as cash. */
fun paySplit(rows: Map<String, Long>): PaySplit {
    // For example, {"CASH": 500, "CARD": 300, "VOUCHER": 200} gives cash 700, card 300 and
    // transfer 0.
    val known = setOf("CASH", "CARD", "TRANSFER")
    val unknown = rows.filterKeys { it !in known }.values.sum()
    return PaySplit(
        cash = (rows["CASH"] ?: 0L) + unknown,
        card = rows["CARD"] ?: 0L,
        transfer = rows["TRANSFER"] ?: 0L,
    )
}

/**
 * The timestamp is sent as epoch seconds, the same unit the sale table stores.
 */
fun Sale.toDto() = SaleDto(id, ts.epochSeconds, kind.name, refId, name, amount, qty, cost,
    payMethod = payMethod?.name, receiptId = receiptId,
    productName = productName, stationCategory = stationCategory)
