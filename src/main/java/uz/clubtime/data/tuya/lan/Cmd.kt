/*
 * Holds the LAN command byte values as Int constants, the same type as the cmd fields of LanHeader
 * and LanFrame, so parsed commands compare directly against them.
 */
package uz.clubtime.data.tuya.lan

/** Tuya LAN-protocol command byte values. */
object Cmd {
    const val SESS_KEY_NEG_START = 0x03
    const val SESS_KEY_NEG_RESP = 0x04
    const val SESS_KEY_NEG_FINISH = 0x05
    const val CONTROL = 0x07
    const val STATUS = 0x08
    const val HEART_BEAT = 0x09
    const val DP_QUERY = 0x0A
    const val CONTROL_NEW = 0x0D
    const val DP_QUERY_NEW = 0x10
    const val UPDATEDPS = 0x12
    const val UDP_NEW = 0x13
    const val LAN_EXT_STREAM = 0x40
}
