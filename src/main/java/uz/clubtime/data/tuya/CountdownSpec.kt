/*
 * Stores a discovered countdown code, DP number and maximum, and converts it to and from a
 * pipe-joined string.
 */
package uz.clubtime.data.tuya

/**
 * The discovered off-countdown DP. Encoded as "code|dp|max".
 */
data class CountdownSpec(val code: String, val dp: Int, val max: Int) {
    fun encode(): String = "$code|$dp|$max"
    companion object {
        const val NONE = "-"
        fun decode(s: String): CountdownSpec? {
            val p = s.split('|')
            // A code containing a pipe splits into more parts and is rejected.
            if (p.size != 3) return null
            // For example, "countdown_2|9|86400" decodes to code countdown_2, dp 9 and max 86400.
            return CountdownSpec(p[0], p[1].toIntOrNull() ?: return null, p[2].toIntOrNull() ?: return null)
        }
    }
}
