package uz.clubtime.domain.usecase

/**
 * Yozish amallari uchun joriy holat: shift, abonement va stansiyalar soni.
 *
 * @param shiftOpen shift ochiqmi.
 * @param subscriptionActive abonement faolmi.
 * @param stationCount hozirgi jami stansiya soni.
 * @param maxStations stansiyalar chegarasi.
 */
data class WriteContext(
    val shiftOpen: Boolean,
    val subscriptionActive: Boolean,
    val stationCount: Int = 0,
    val maxStations: Int = 0
)
