package uz.clubtime.presentation.feature.sync

/** Секции экрана синхронизации. */
private enum class SyncSection { STATIONS, BAR, REPORTS }
