package uz.clubtime.core.print

/**
 * Чекка чиқадиган маълумотлар. Суммалар formatMoney орқали форматланади.
 */
data class ReceiptData(
    val stationName: String,
    val startClock: String,         // «18:20»
    val endClock: String,           // «20:05»
    val durationText: String,
    val gameCost: Long,
    val barTotal: Long,             // 0 — қатор чиқмайди
    val discount: Long,             // 0 — қатор чиқмайди
    val total: Long,
    val payLabel: String,
    val dateText: String,
    val rentalTotal: Long = 0L,     // 0 — қатор чиқмайди
    val rentalLines: List<String> = emptyList(),
    val lapLines: List<String> = emptyList(),
    val segmentLines: List<String> = emptyList()
)
