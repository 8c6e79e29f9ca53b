package uz.clubtime.data.local

/**
 * Svodka bo'yicha yuqori darajadagi yig'ma: game / bar / kassa /
 * vs oldingi davr.
 */
data class SalesAggregate(
    val gameAmount: Long,
    val gameCount: Int,
    val barAmount: Long,
    val barQty: Int,
    val barCost: Long,
    val barWalkIn: Long,
    val hourly: LongArray,                       // soatlar bo'yicha
    val gameByStation: List<StationAgg>,         // PC bo'yicha o'yin bo'limi
    val barByStationName: Map<String, Long>,     // bekat nomi bo'yicha bar daromadi
    val barByProduct: List<ProductAgg>,
    val barSlices: Map<String, List<SliceAgg>>,
    val prevTotal: Long,                         // oldingi davr jami
    val cash: Long = 0,
    val card: Long = 0,
    val transfer: Long = 0,
    val rentAmount: Long = 0,
    val rentQty: Int = 0,
)
