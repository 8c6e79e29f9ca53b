package uz.clubtime.data.tuya.lan

/** A Tuya device addressed over the LAN. */
data class LanTarget(val ip: String, val deviceId: String, val localKey: String, val version: String)
