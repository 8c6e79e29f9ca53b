package uz.clubtime.presentation.feature.stations

// Ошибка добавления станции.
enum class AddError { EMPTY_NAME, DUPLICATE_NAME, INVALID_RATE }
