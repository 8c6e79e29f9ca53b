package uz.clubtime.presentation.feature.stations

// Уже пройденный сегмент сессии: имя станции, длительность в секундах и начисленная сумма.
data class PriorSegment(val stationName: String, val seconds: Long, val charge: Long)
