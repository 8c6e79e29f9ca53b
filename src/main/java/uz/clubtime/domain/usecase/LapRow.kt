package uz.clubtime.domain.usecase

/**
 * Один ранее снятый круг: номер, длительность в секундах и начисление [charge].
 */
data class LapRow(val index: Int, val seconds: Long, val charge: Long)
