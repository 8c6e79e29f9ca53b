package uz.clubtime.data.tuya.lan

/** Parsed Tuya LAN header. */
class LanHeader(
    val prefix: UInt,
    val seq: Int,
    val cmd: Int,
    val length: Int,
    val headerLen: Int,
) {
    // Frames with the 0x6699 prefix carry 4 extra trailing bytes.
    val totalLength: Int get() = if (prefix == 0x6699u) headerLen + length + 4 else headerLen + length
}
