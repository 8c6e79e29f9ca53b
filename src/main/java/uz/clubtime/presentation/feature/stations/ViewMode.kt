package uz.clubtime.presentation.feature.stations

/** View mode: tiles or Fokus. */
enum class ViewMode { TILES, FOKUS }
