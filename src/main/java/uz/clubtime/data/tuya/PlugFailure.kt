package uz.clubtime.data.tuya

/** A plug toggle failure reported to the UI for a station. */
data class PlugFailure(val stationName: String, val on: Boolean, val message: String)
