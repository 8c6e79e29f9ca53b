package uz.clubtime.data.tuya.lan

/** True if this byte array begins with the bytes of [s]. */
internal fun ByteArray.startsWithAscii(s: String): Boolean {
    // Compares raw UTF-8 bytes, so non-ASCII text matches by its encoded bytes.
    val p = s.encodeToByteArray()
    if (this.size < p.size) return false
    for (i in p.indices) if (this[i] != p[i]) return false
    return true
}
