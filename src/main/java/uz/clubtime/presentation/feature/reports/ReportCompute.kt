/*
 * Builds the time windows that reports are queried over, and merges stored sales aggregates with
 * the live state of occupied stations into one ReportData. The reportWindow overload that takes
 * dates wraps them in a ReportSpan and hands off to the span-based overload. For CUSTOM ranges
 * with a time window, the span-based overload converts hours to instants through
 * ReportSpan.bounds. Callers pass the window's includesNow flag into computeReport, which decides
 * whether live sessions are billed and added. sumByPayMethod produces the expenses map that
 * computeReport reads for its per-method expense fields.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.data.local.SalesAggregate
import uz.clubtime.data.local.VoidedAgg
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.usecase.ComputeBillUseCase

/**
 * Oraliqning boshlanish va tugash lahzalari. [ReportSpan.endHour] 24 yoki undan katta bo'lsa,
 * oxiri — keyingi kunning boshi.
 */
fun ReportSpan.bounds(tz: TimeZone): Pair<Instant, Instant> {
    // The start hour is clamped into 0..23, so a startHour of 25 becomes 23:00 on the start day.
    val from = LocalDateTime(start, LocalTime(startHour.coerceIn(0, 23), 0)).toInstant(tz)
    // An end hour of 24 or more always means midnight after the end day, not the hour itself. For
    // example, endHour 26 on day D yields the start of D+1, so any overflow past 24 is discarded.
    val to = if (endHour >= 24) end.plus(DatePeriod(days = 1)).atStartOfDayIn(tz)
    else LocalDateTime(end, LocalTime(endHour.coerceAtLeast(0), 0)).toInstant(tz)
    // The pair is (inclusive start, exclusive end) and is not checked for order here.
    return from to to
}

/** Tanlangan interval uchun so'rov oynasi. */
fun reportWindow(
    range: ReportRange,
    customStart: LocalDate? = null,
    customEnd: LocalDate? = null,
    tz: TimeZone = TimeZone.currentSystemDefault(),
    now: Instant = Clock.System.now(),
): ReportWindow {
    // A missing custom date falls back to today's date in the given zone.
    val today = now.toLocalDateTime(tz).date
    return reportWindow(
        range,
        ReportSpan(customStart ?: today, customEnd ?: today),
        tz,
        now,
    )
}

/**
 * Interval + ixtiyoriy vaqt oynasidan so'rov oynasini yasaydi. Vaqtli oynada oldingisi xuddi shu
 * uzunlikdagi oldingi oyna; kalendar kunlari uchun shuncha kunlik oldingi oraliq.
 */
fun reportWindow(
    range: ReportRange,
    custom: ReportSpan?,
    tz: TimeZone = TimeZone.currentSystemDefault(),
    now: Instant = Clock.System.now(),
): ReportWindow {
    // "today" is derived from now in tz, so callers can pin both for repeatable windows.
    val today = now.toLocalDateTime(tz).date
    return when (range) {
        // ALL starts at the epoch with an open end, and prevStart equals start.
        ReportRange.ALL -> ReportWindow(
            start = Instant.fromEpochSeconds(0),
            endExclusive = Instant.DISTANT_FUTURE,
            prevStart = Instant.fromEpochSeconds(0),
            includesNow = true,
        )

        ReportRange.WEEK -> {
            // isoDayNumber runs from Monday = 1 to Sunday = 7. On a Wednesday (3), two days are
            // subtracted to reach Monday, and on a Monday nothing is subtracted.
            val monday = today.minus(DatePeriod(days = today.dayOfWeek.isoDayNumber - 1))
            ReportWindow(
                start = monday.atStartOfDayIn(tz),
                endExclusive = Instant.DISTANT_FUTURE,
                prevStart = monday.minus(DatePeriod(days = 7)).atStartOfDayIn(tz),
                includesNow = true,
            )
        }

        // The month window starts on the 1st, and prevStart is the 1st of the previous month, so
        // the previous period is a whole calendar month.
        ReportRange.MONTH -> {
            val first = LocalDate(today.year, today.month, 1)
            ReportWindow(
                start = first.atStartOfDayIn(tz),
                endExclusive = Instant.DISTANT_FUTURE,
                prevStart = first.minus(DatePeriod(months = 1)).atStartOfDayIn(tz),
                includesNow = true,
            )
        }

        ReportRange.CUSTOM -> {
            // A null span falls back to a single day, today.
            val span = (custom ?: ReportSpan(today, today)).normalized()
            val (cs, ce) = span
            if (span.wholeDays) {
                // The day count is inclusive: a span from cs to cs+2 gives len 3. prevStart then
                // lands three days before cs, so the previous period is adjacent and equally long.
                val len = (ce.toEpochDays() - cs.toEpochDays() + 1).toInt()
                ReportWindow(
                    start = cs.atStartOfDayIn(tz),
                    endExclusive = ce.plus(DatePeriod(days = 1)).atStartOfDayIn(tz),
                    prevStart = cs.minus(DatePeriod(days = len)).atStartOfDayIn(tz),
                    includesNow = ce >= today,
                )
            } else {
                // Vaqtli oynada oldingisi — xuddi shu uzunlikdagi oldingi oyna.
                val (from, to) = span.bounds(tz)
                // len is a Duration between two instants. A span from 18:00 to 02:00 the next day
                // gives 8 hours, so prevStart is 10:00 on the first day.
                val len = to - from
                ReportWindow(
                    start = from,
                    endExclusive = to,
                    prevStart = from - len,
                    includesNow = to > now,
                )
            }
        }

        else -> ReportWindow(
            start = today.atStartOfDayIn(tz),
            endExclusive = Instant.DISTANT_FUTURE,
            prevStart = today.minus(DatePeriod(days = 1)).atStartOfDayIn(tz),
            includesNow = true,
        )
    }
}

/**
 * Hisobot ma'lumotlarini yig'adi: saqlangan agregatlar, [includesNow] bo'lsa esa band stollardagi
 * jonli (tugallanmagan) seanslarning o'yin vaqti, bar va ijara summalari ham qo'shiladi.
 */
fun computeReport(
    agg: SalesAggregate,
    products: List<Product>,
    stations: List<Station>,
    barCategories: List<BarCategory>,
    includesNow: Boolean,
    voided: List<VoidedAgg> = emptyList(),
    manual: List<VoidedAgg> = emptyList(),
    expenses: Map<PayMethod, Long> = emptyMap(),
    now: Instant = Clock.System.now(),
    tz: TimeZone = TimeZone.currentSystemDefault(),
): ReportData {
    // The current local hour is the hourly bucket that receives the whole live total.
    val nowHour = now.toLocalDateTime(tz).hour

    // Local types that hold per-station live figures before they are merged into the
    // aggregate-based rankings.
    data class LiveGame(val stationId: String, val name: String, val amount: Long)
    data class LiveBar(val productId: String, val stationName: String, val qty: Int, val amount: Long, val cost: Long)

    val liveGames = mutableListOf<LiveGame>()
    val liveBars = mutableListOf<LiveBar>()
    // Live data is gathered only when the window reaches now. Stations that are not FREE but have
    // no session are skipped.
    if (includesNow) {
        val computeBill = ComputeBillUseCase()
        stations.filter { it.state != SessionState.FREE }.forEach { st ->
            val sess = st.session ?: return@forEach
            val bill = computeBill(st, sess, now)
            // A live session counts as a game, and raises the session count, only when its time
            // charge is positive.
            if (bill.timeCharge > 0L) {
                liveGames += LiveGame(st.id, st.name, bill.timeCharge)
            }
            // Live bar amount is qty × unitPrice, while cost comes from the tab line's own
            // costTotal.
            sess.barTab.forEach { line ->
                liveBars += LiveBar(line.productId, st.name, line.qty, line.qty * line.unitPrice, line.costTotal)
            }
        }
    }
    val liveGameTotal = liveGames.sumOf { it.amount }
    val liveBarTotal = liveBars.sumOf { it.amount }
    // Rental is taken from a second billing pass over the same occupied stations. It uses the same
    // now, so both passes bill at the same moment.
    val liveRentalTotal = if (includesNow) {
        val computeBill = ComputeBillUseCase()
        stations.filter { it.state != SessionState.FREE }.sumOf { st ->
            st.session?.let { computeBill(st, it, now).rentalTotal } ?: 0L
        }
    } else {
        0L
    }

    val gameTotal = agg.gameAmount + liveGameTotal
    val barTotal = agg.barAmount + liveBarTotal
    val rentalTotal = agg.rentAmount + liveRentalTotal
    val total = gameTotal + barTotal + rentalTotal
    val recordedTotal = agg.gameAmount + agg.barAmount + agg.rentAmount
    val liveTotal = liveGameTotal + liveBarTotal + liveRentalTotal

    // Stansiya bo'yicha yozilgan tushum: o'yin + bar (bar stansiya nomi orqali id ga bog'lanadi).
    val recordedByStation = run {
        // Bar revenue is stored by station name, so it is mapped back to ids. With duplicate names
        // the last station wins, and names with no current station are dropped from
        // recordedByStation.
        val nameToId = stations.associate { it.name to it.id }
        val acc = mutableMapOf<String, Long>()
        agg.gameByStation.forEach { acc[it.refId] = (acc[it.refId] ?: 0L) + it.amount }
        agg.barByStationName.forEach { (nm, amt) ->
            nameToId[nm]?.let { acc[it] = (acc[it] ?: 0L) + amt }
        }
        acc
    }

    // Average check divides the grand total, including bar and rental, by game sessions using
    // integer division.
    val sessions = agg.gameCount + liveGames.size
    val avgCheck = if (sessions > 0) total / sessions else 0L
    val prevTotal = agg.prevTotal
    // Percent change is truncated. For example, prev 200 and total 250 give 25. A zero previous
    // total with positive revenue reports 100.
    val deltaPct = if (prevTotal > 0L) ((total - prevTotal) * 100 / prevTotal).toInt()
        else if (total > 0L) 100 else 0

    // Jonli summa joriy soat ustuniga qo'shiladi.
    val hourly = agg.hourly.copyOf()
    if (nowHour in 0 until 24) hourly[nowHour] += liveTotal
    val peakVal = hourly.maxOrNull() ?: 0L
    // The earliest hour holding the maximum wins ties. -1 means no hour has positive revenue.
    val peakHour = if (peakVal > 0L) hourly.indexOfFirst { it == peakVal } else -1

    val barCost = agg.barCost + liveBars.sumOf { it.cost }
    val barQty = agg.barQty + liveBars.sumOf { it.qty }
    val barWalkIn = agg.barWalkIn

    // Mahsulot bo'yicha yig'ilish: [qty, amount, cost]
    val prodAgg = LinkedHashMap<String, LongArray>()
    val soldName = HashMap<String, String>()
    agg.barByProduct.forEach {
        prodAgg[it.refId] = longArrayOf(it.qty.toLong(), it.amount, it.cost)
        // The name recorded at sale time is kept as a fallback for products no longer in the
        // catalog.
        it.name?.let { n -> soldName[it.refId] = n }
    }
    // refId → {unit: [qty, amount, cost]} narx bo'yicha
    val slicesById = HashMap<String, LinkedHashMap<Long, LongArray>>()
    // Price slices are keyed by unit price so that sales at different prices stay separate.
    agg.barSlices.forEach { (id, list) ->
        val m = LinkedHashMap<Long, LongArray>()
        list.forEach { m[it.unit] = longArrayOf(it.qty.toLong(), it.amount, it.cost) }
        slicesById[id] = m
    }
    liveBars.forEach { lb ->
        val a = prodAgg.getOrPut(lb.productId) { longArrayOf(0L, 0L, 0L) }
        a[0] += lb.qty
        a[1] += lb.amount
        a[2] += lb.cost
        // The unit price is derived with integer division, so qty 3 and amount 30000 give 10000.
        // That slice then merges with any stored slice at the same price. Zero qty uses the amount
        // itself.
        val unit = if (lb.qty > 0) lb.amount / lb.qty else lb.amount
        val sm = slicesById.getOrPut(lb.productId) { LinkedHashMap() }
        val sa = sm.getOrPut(unit) { longArrayOf(0L, 0L, 0L) }
        sa[0] += lb.qty
        sa[1] += lb.amount
        sa[2] += lb.cost
    }
    // Each product is matched to the catalog by linear search, and its icon comes from the
    // product's category.
    val topProducts = prodAgg.map { (id, a) ->
        val product = products.firstOrNull { it.id == id }
        val iconKey = product?.let { p -> barCategories.firstOrNull { it.id == p.categoryId }?.icon }
        val slices = (slicesById[id] ?: emptyMap<Long, LongArray>()).map { (unit, sa) ->
            PriceSlice(sa[0].toInt(), unit, sa[1], sa[2])
        }.sortedByDescending { it.amount }
        ProductRank(
            id,
            // Katalogda yo'q bo'lsa — sotuvdagi nom, u ham bo'lmasa chiziqcha.
            product?.name ?: soldName[id] ?: "—",
            iconKey,
            a[0].toInt(), a[1], a[2], slices,
        )
    }.sortedByDescending { it.amount }

    // Bar toifalari bo'yicha: mahsulotlar categoryId bo'yicha guruhlanadi.
    val barCatRanks = topProducts.groupBy { pr ->
        products.firstOrNull { it.id == pr.id }?.categoryId
    }.map { (catId, prs) ->
        val c = barCategories.firstOrNull { it.id == catId }
        BarCategoryRank(
            c?.name ?: "—",
            c?.icon,
            prs.sumOf { it.qty },
            prs.sumOf { it.amount },
            prs.sumOf { it.cost },
            prs,
        )
    }.sortedByDescending { it.amount }

    // Stansiya bo'yicha o'yin: [count, amount]
    val gameStationAgg = LinkedHashMap<String, LongArray>()
    val stationNameById = HashMap<String, String>()
    val stationCatById = HashMap<String, String>()
    agg.gameByStation.forEach { g ->
        gameStationAgg[g.refId] = longArrayOf(g.count.toLong(), g.amount)
        g.name?.let { stationNameById[g.refId] = it }
        g.category?.takeIf { it.isNotBlank() }?.let { stationCatById[g.refId] = it }
    }
    // Each live game adds one session and its time charge to its station, and the live station
    // name overrides the stored name.
    liveGames.forEach { lg ->
        val a = gameStationAgg.getOrPut(lg.stationId) { longArrayOf(0L, 0L) }
        a[0] += 1L
        a[1] += lg.amount
        stationNameById[lg.stationId] = lg.name
    }
    // Voided stations get a zero entry so that they appear in the rankings even without revenue.
    // Their name and category fill gaps only and never override stored values.
    voided.forEach { v ->
        gameStationAgg.getOrPut(v.stationId) { longArrayOf(0L, 0L) }
        if (!stationNameById.containsKey(v.stationId)) {
            stationNameById[v.stationId] = v.stationName
        }
        if (v.category.isNotBlank() && !stationCatById.containsKey(v.stationId)) {
            stationCatById[v.stationId] = v.category
        }
    }
    // The display name comes from the current station first, then the stored name, then a dash.
    val topStations = gameStationAgg.map { (id, a) ->
        val station = stations.firstOrNull { it.id == id }
        StationRank(id, station?.name ?: stationNameById[id] ?: "—", station?.type, a[0].toInt(), a[1])
    }.sortedByDescending { it.amount }

    // Kategoriyalar: bo'sh kategoriyali stansiyalar birinchi stansiya nomi bilan guruhlanadi.
    val byCat = LinkedHashMap<String, MutableList<StationRank>>()
    val catType = HashMap<String, StationType?>()
    val catCount = HashMap<String, Int>()
    // A blank category becomes a key equal to the first station's name in that group. Type is
    // taken from the first group seen for a key, and catCount counts only current stations.
    stations.groupBy { it.category }.forEach { (cat, sts) ->
        val key = cat.ifBlank { sts.firstOrNull()?.name ?: "—" }
        val list = byCat.getOrPut(key) { mutableListOf() }
        sts.forEach { st ->
            val a = gameStationAgg[st.id]
            list.add(StationRank(st.id, st.name, st.type, (a?.get(0) ?: 0L).toInt(), a?.get(1) ?: 0L))
        }
        catType[key] = catType[key] ?: sts.firstOrNull()?.type
        catCount[key] = (catCount[key] ?: 0) + sts.size
    }
    // Hozirgi ro'yxatda yo'q stansiyalar saqlangan kategoriya yoki nomi bo'yicha qo'shiladi.
    val currentIds = stations.mapTo(HashSet()) { it.id }
    // Stations absent from the current list are filed under their stored category, else their
    // stored name. If their key matches no current category, the station count falls back to the
    // number of ranks.
    gameStationAgg.forEach { (id, a) ->
        if (id !in currentIds) {
            val key = stationCatById[id] ?: stationNameById[id] ?: "—"
            byCat.getOrPut(key) { mutableListOf() }
                .add(StationRank(id, stationNameById[id] ?: "—", null, a[0].toInt(), a[1]))
        }
    }
    val categories = byCat.map { (cat, ranks) ->
        CategoryRank(
            cat,
            catType[cat],
            catCount[cat] ?: ranks.size,
            ranks.sumOf { it.count },
            ranks.sumOf { it.amount },
            ranks.sortedByDescending { it.amount },
        )
    }.sortedByDescending { it.amount }

    val activeCount = stations.count { it.state != SessionState.FREE }
    // Occupancy is an integer percent, so 3 busy out of 8 gives 37.
    val occupancyPct = if (stations.isNotEmpty()) activeCount * 100 / stations.size else 0
    // Both shares are truncated and rental has no share of its own, so gamePct + barPct can be
    // below 100.
    val gamePct = if (total > 0L) (gameTotal * 100 / total).toInt() else 0
    val barPct = if (total > 0L) (barTotal * 100 / total).toInt() else 0

    // Arguments are positional and must follow ReportData's constructor order. Walk-in bar revenue
    // is subtracted to give station-linked bar revenue, and voided and manual counts are summed
    // both overall and per station.
    return ReportData(
        total,
        gameTotal,
        barTotal,
        rentalTotal,
        recordedTotal,
        liveTotal,
        recordedByStation,
        gamePct,
        barPct,
        sessions,
        avgCheck,
        occupancyPct,
        hourly.toList(),
        peakHour,
        prevTotal,
        deltaPct,
        topProducts,
        topStations,
        categories,
        barCost,
        barQty,
        barWalkIn,
        barTotal - barWalkIn,
        barCatRanks,
        voided.sumOf { it.count },
        voided.groupingBy { it.stationId }.fold(0) { acc, v -> acc + v.count },
        manual.sumOf { it.count },
        manual.groupingBy { it.stationId }.fold(0) { acc, v -> acc + v.count },
        agg.cash,
        agg.card,
        agg.transfer,
        expenses[PayMethod.CASH] ?: 0L,
        expenses[PayMethod.CARD] ?: 0L,
        expenses[PayMethod.TRANSFER] ?: 0L,
    )
}

/** Xarajatlarni to'lov usuli bo'yicha jamlaydi. */
fun List<Expense>.sumByPayMethod(): Map<PayMethod, Long> =
    groupingBy { it.payMethod }.fold(0L) { acc, e -> acc + e.amount }
