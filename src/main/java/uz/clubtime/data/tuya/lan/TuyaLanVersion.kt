package uz.clubtime.data.tuya.lan

/**
 * Tuya LAN protocol version with its 15-byte header: the version label
 * (`3.3` / `3.4` / `3.5`) followed by 12 NULs.
 */
enum class TuyaLanVersion(val label: String, val header: ByteArray) {
    /**
     * The header is always 15 bytes: the 3-byte label then 12 zero bytes, matching the 15 stripped
     * when decoding.
     */
    V33("3.3", "3.3".encodeToByteArray() + ByteArray(12)),
    V34("3.4", "3.4".encodeToByteArray() + ByteArray(12)),
    V35("3.5", "3.5".encodeToByteArray() + ByteArray(12)),
    ;

    val usesHmac: Boolean get() = this != V33
    val usesGcm: Boolean get() = this == V35

    companion object {
        /**
         * Input is trimmed first; null or any other label gives null.
         */
        fun parse(v: String?): TuyaLanVersion? = when (v?.trim()) {
            "3.3" -> V33; "3.4" -> V34; "3.5" -> V35; else -> null
        }
    }
}
