package uz.clubtime.data.tuya.lan

/** A complete parsed wire frame (header + payload). */
class LanFrame(
    val seq: Int,
    val cmd: Int,
    val retcode: Int,
    val payload: ByteArray,
    val prefix: UInt,
    val ok: Boolean,
)
