package uz.clubtime.domain.usecase

/** Stol va o'yin toifasi bo'yicha summa ulushi. */
data class GameShare(val stationId: String, val stationName: String, val category: String, val amount: Long)
