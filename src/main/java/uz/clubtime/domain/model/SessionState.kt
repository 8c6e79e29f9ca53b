package uz.clubtime.domain.model

/**
 * Live state of a station, stored by name (StationEntity.state, the snapshot blob).
 * APPROACHING: the cap is near; OVER: the cap is reached.
 */
enum class SessionState { FREE, RUNNING, APPROACHING, OVER, PAUSED }
