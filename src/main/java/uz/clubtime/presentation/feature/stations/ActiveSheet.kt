package uz.clubtime.presentation.feature.stations

// Какой лист сейчас открыт и для какой станции.
data class ActiveSheet(
    val stationId: String,
    val kind: SheetKind,
)
